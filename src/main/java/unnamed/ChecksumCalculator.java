/*
 * Keeps the last known local and remote checksums of a sync folder as state of the single enum
 * instance. On each updateChecksums call it compares freshly computed values against them and sets
 * the folder's local, remote and unknown change flags. The local checksum comes from rescanning
 * disk into the database and hashing the stored item list. The remote one is parsed from two files
 * named "ifolder.check" and "ifolder2.check", downloaded from the server, user and remote root
 * held in AccountSettings. ensureRemoteChecksums builds those two files from the database's remote
 * item list when either download returns null.
 */
package unnamed;

import com.ralvotec.sync.SyncFolder;

import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public enum ChecksumCalculator {
	
	INSTANCE;

	private static final Logger LOGGER = LogManager.getLogger(ChecksumCalculator.class);
	
	/**
	 * Last local checksum seen; null until the first update, and shared by every caller because
	 * the enum has one instance.
	 */
	private Checksum localChecksum;
	private Checksum remoteChecksum;
	
	/**
	 * Local and remote state are refreshed first so that checkUnknownChanges compares the two
	 * just-updated values, and the validator is built from the remote checksum as it stands after
	 * this call. synchronized stops concurrent callers from interleaving updates of the two shared
	 * fields.
	 */
	public synchronized void updateChecksums(SyncFolder syncFolder) {
		syncFolder.setLocalChanges(updateLocalChecksumState(syncFolder));
		syncFolder.setRemoteChanges(updateRemoteChecksumState(syncFolder));
		syncFolder.setUnknownChanges(checkUnknownChanges(syncFolder));
		syncFolder.setRemoteChecksumValidator(new ChecksumValidator(remoteChecksum));
	}
	
	private boolean updateLocalChecksumState(SyncFolder syncFolder) {
		final Checksum newLocalChecksum = computeLocalChecksum(syncFolder);
		// On the first call the stored value is seeded with the new one, so the comparison below
		// is false and the first run never reports local changes.
		if (localChecksum == null) {
			localChecksum = newLocalChecksum;
		}
		// True only when the checksum differs from the one stored last time; storing the new value
		// means one change is reported once, not on every later call.
		if (!newLocalChecksum.equals(localChecksum)) {
			LOGGER.trace("Detected local changes. currentLocalChecksum = {}, newLocalChecksum = {}", localChecksum, newLocalChecksum);
			localChecksum = newLocalChecksum;
			return true;
		}
		return false;
	}
	
	private boolean updateRemoteChecksumState(SyncFolder syncFolder) {
		final Checksum newRemoteChecksum = computeRemoteChecksum(syncFolder);
		// Same first-call seeding as the local side, so no remote change is reported on the
		// initial run.
		if (remoteChecksum == null) {
			remoteChecksum = newRemoteChecksum;
		}
		if (!newRemoteChecksum.equals(remoteChecksum)) {
			LOGGER.trace("Detected remote changes. currentRemoteChecksum = {}, newRemoteChecksum = {}", remoteChecksum, newRemoteChecksum);
			remoteChecksum = newRemoteChecksum;
			return true;
		}
		return false;
	}
	
	/**
	 * True whenever the stored local and remote checksums differ, whether or not either of them
	 * changed during this call.
	 */
	private boolean checkUnknownChanges(SyncFolder syncFolder) {
		syncFolder.checkActive();
		if (!localChecksum.equals(remoteChecksum)) {
			LOGGER.trace("Detected unknown changes. currentLocalChecksum = {}, currentRemoteChecksum = {}", localChecksum, remoteChecksum);
			return true;
		}
		return false;
	}
	
	/**
	 * Rescans disk into the database, reads the stored item list back and hashes it.
	 * getLocalFilesystemItems returns null on SQLException, and that aborts with
	 * IllegalStateException so a later engine iteration can retry.
	 */
	private Checksum computeLocalChecksum(SyncFolder syncFolder) {
		
		// Update local filesystem from disk.
		syncFolder.checkActive();
		LocalFilesystemSync.INSTANCE.resetLocalFilesystem(syncFolder);
		
		// Get local filesystem from database.
		syncFolder.checkActive();
		final List<LocalFilesystemItem> localFilesystem = SyncDatabaseManager.INSTANCE.getLocalFilesystemItems();
		if (localFilesystem == null) {
			throw new IllegalStateException("Could not retrieve local filesystem from DB. Will retry later.");
		}
		
		// Calculate checksum to determine whether there were local changes.
		syncFolder.checkActive();
		return Checksums.fromLocalFilesystem(localFilesystem);
	}
	
	public Checksum computeRemoteChecksum(SyncFolder syncFolder) {
		syncFolder.checkActive();
        // One download per check file, each using the server URL, username and remote root from
        // AccountSettings.
        final String ifolderCheck = new ChecksumRequest().download(
            		AccountSettings.INSTANCE.getServerUrl().getValue(), 
            		AccountSettings.INSTANCE.getUsername().getValue(),  
            		AccountSettings.INSTANCE.getRemoteRoot().getValue(),
            		"ifolder.check");
        syncFolder.checkActive();
        final String ifolder2Check = new ChecksumRequest().download(
	        		AccountSettings.INSTANCE.getServerUrl().getValue(), 
	    			AccountSettings.INSTANCE.getUsername().getValue(),  
	        		AccountSettings.INSTANCE.getRemoteRoot().getValue(),
	        		"ifolder2.check");
        
        LOGGER.trace("ifolder.check={};ifolder2.check={}", ifolderCheck, ifolder2Check);
        // A null ifolder2.check result raises IllegalStateException; when this runs inside an
        // engine's performAction, SyncEngine.run logs it and the next iteration tries again.
        if (ifolder2Check == null) {
    		throw new IllegalStateException("Could not retrieve new remote checksum. Will retry later.");
        }
        
        return Checksums.parse(ifolderCheck, ifolder2Check);
	}
	
	/**
	 * Downloads both check files. If either is missing, it computes a checksum from the database's
	 * remote item list and uploads it in two forms: fileHashOf to ifolder.check and encode to
	 * ifolder2.check. Returns false only when an upload fails; when both files already exist,
	 * nothing is uploaded and it returns true.
	 */
	public boolean ensureRemoteChecksums() {		
		String ifolderCheck = new ChecksumRequest().download(
        		AccountSettings.INSTANCE.getServerUrl().getValue(), 
        		AccountSettings.INSTANCE.getUsername().getValue(),  
        		AccountSettings.INSTANCE.getRemoteRoot().getValue(),
        		"ifolder.check");    	
	 	String ifolder2Check = new ChecksumRequest().download(
	    		AccountSettings.INSTANCE.getServerUrl().getValue(), 
	        	AccountSettings.INSTANCE.getUsername().getValue(),  
	        	AccountSettings.INSTANCE.getRemoteRoot().getValue(),
	        	"ifolder2.check");
	 	
		if (ifolderCheck == null || ifolder2Check == null) {
			final List<RemoteFilesystemItem> remoteFilesystem = SyncDatabaseManager.INSTANCE.getRemoteFilesystemItems();			
			final Checksum checksum = Checksums.fromRemoteFilesystem(remoteFilesystem);
						
			boolean uploadSuccessful = new ChecksumRequest().upload(
	        		AccountSettings.INSTANCE.getServerUrl().getValue(), 
	    			AccountSettings.INSTANCE.getUsername().getValue(),  
	    			AccountSettings.INSTANCE.getPassword().getValue(),
	        		AccountSettings.INSTANCE.getRemoteRoot().getValue(),
	        		"ifolder.check", 
	        		Checksums.fileHashOf(checksum));
			
			// The && short-circuits, so ifolder2.check is not uploaded when the first upload
			// failed.
			uploadSuccessful = uploadSuccessful && new ChecksumRequest().upload(
	        		AccountSettings.INSTANCE.getServerUrl().getValue(), 
	    			AccountSettings.INSTANCE.getUsername().getValue(),  
	    			AccountSettings.INSTANCE.getPassword().getValue(),
	        		AccountSettings.INSTANCE.getRemoteRoot().getValue(),
	        		"ifolder2.check", 
	        		Checksums.encode(checksum));
			
			if (!uploadSuccessful) {
				LOGGER.warn("Could not initialize remote checksum.");
				return false;
			}
		}
		
		return true;
	}
}
