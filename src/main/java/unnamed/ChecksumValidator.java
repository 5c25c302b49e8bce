/*
 * Compares a stored remote checksum against a freshly computed one and remembers once a difference
 * or a failure has been seen. The engines call checkUpToDate before acting; once the flag is set,
 * later calls return false without recomputing.
 */
package unnamed;

import com.ralvotec.sync.SyncFolder;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Keeps track of the checksum of the remote filelist and verifies on demand whether it has changed.
 */
public class ChecksumValidator {

    private static final Logger LOGGER = LogManager.getLogger(ChecksumValidator.class);
    
    private final Checksum remoteChecksum;
    /**
     * Sticky flag that only checkUpToDate sets and nothing in this class clears. It is volatile so
     * isChecksumChanged can read it without taking the monitor.
     */
    private volatile boolean checksumChanged;

    public ChecksumValidator(Checksum initialRemoteChecksum) {
        this.remoteChecksum = initialRemoteChecksum;
    }
    
    public boolean isChecksumChanged() {
        return checksumChanged;
    }
    
    /**
     * Synchronized, so two callers never compute the remote checksum at once. A computation error
     * counts as a change, so callers stop instead of acting on a list that could not be checked.
     */
    public synchronized boolean checkUpToDate(SyncFolder syncFolder) {
        if (!checksumChanged) {
            try {                
                Checksum currentRemoteChecksum = ChecksumCalculator.INSTANCE.computeRemoteChecksum(syncFolder);
                checksumChanged = !remoteChecksum.equals(currentRemoteChecksum);
            } catch (Exception ex) {
                LOGGER.warn("Refresh fail. Could not compute remote checksum.", ex);
                checksumChanged = true;
            }
        }
        return !checksumChanged;
    }
}
