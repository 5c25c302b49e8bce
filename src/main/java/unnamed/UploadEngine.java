/*
 * Periodic engine that uploads locally modified items for one sync folder, one at a time, under
 * the upload lock. An iteration runs only while the folder is active, has local modifications and
 * has no local deletions or unknown changes. An upload that fails with UploadException suspends
 * the engine for a configured interval. The rest of that batch is skipped, and later iterations
 * discard their pending items until the time passes. After the batch it uploads the remote
 * checksum and clears the pending state.
 */
package unnamed;

import com.ralvotec.settings.model.SettingName;
import com.ralvotec.sync.SyncFolder;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class UploadEngine extends SyncEngine {
    
    private static final Logger LOGGER = LogManager.getLogger(UploadEngine.class);
    /**
     * Read once when the class loads, so later changes to the setting are not seen here.
     */
    private static final long suspendIntervalMs = AppContext.instance.getSettings().getSetting(SettingName.UPLOAD_SUSPEND_INTERVAL_MS).getLongValue();
    
    private static final ExecutorService uploadExecutor = Executors.newSingleThreadExecutor(new ThreadUtils.NamedThreadFactory("SyncUpload"));
    
    private final UploadMonitor monitor = new UploadMonitor();
    /**
     * Wall-clock end of the current suspension. The starting value 0 means not suspended, since
     * any current time exceeds it.
     */
    private long suspendUntil = 0;
    
    public UploadEngine(SyncFolder syncFolder) {
        super(syncFolder, AppInfo.Intervals.ENGINE_INTERVAL);
        setName("SyncUploadEngine");
    }

    @Override
    protected Logger getLogger() {
        return LOGGER;
    }

    @Override
    protected boolean shouldRunIteration() {
        return getSyncFolder().isActive() && getSyncFolder().isLocallyModified() 
                && !getSyncFolder().isLocallyDeleted() && !getSyncFolder().isUnknownChanges();
    }

    @Override
    protected void performAction() {
        LOGGER.trace("Started Upload Engine Action");
        getSyncFolder().checkActive();
        // While suspended, pending items are dropped rather than kept, and no lock is taken.
        if (isSuspended()) {
            getSyncFolder().getLocallyModifiedItems().clear();
            getSyncFolder().setLocallyModified(false);
            LOGGER.trace("Upload Engine is Suspended");
            return;
        }
        
        // When the lock cannot be taken, the pending items are kept for the next iteration.
        if (!SyncLock.UPLOAD_LOCK.acquire("")) {
            LOGGER.trace("Could not ackquire upload lock.");
            return;
        }
        
        // On this path, cleanup also releases the upload lock.
        if (!getSyncFolder().getRemoteChecksumValidator().checkUpToDate(getSyncFolder())) {
            LOGGER.trace("Changes have been perfomed on the remote filelist since the last checksum check. "
                    + "Quit & redo the opperation list.");
            cleanup();
            return;
        }
        
        getSyncFolder()
                .getLocallyModifiedItems()
                .forEach(modifiedItem -> {
                    try {
                        // Each upload is awaited before the next is submitted, so a suspension set
                        // by one failure stops the rest of this batch.
                        if (!isSuspended()) {
                            uploadExecutor.submit(new SyncUploadFileTask(getSyncFolder(), modifiedItem)).get();
                        }
                    } catch (InterruptedException | ExecutionException ex) {
                        LOGGER.warn("Failed to upload a file", ex);
                        // Only an UploadException cause triggers suspension; other failures are
                        // logged and the batch continues. Example: with a setting of 60000, a
                        // failure at time T keeps isSuspended true until T+60000.
                        if (ex.getCause() instanceof UploadException) {
                            suspend(suspendIntervalMs);
                        }
                    }
                });
        
        // Uploaded even when some or all items failed or were skipped by suspension.
        RemoteFilesystemSync.INSTANCE.uploadChecksum();
        
        cleanup();                    
    }
    
    
    private void suspend(long interval) {
        // Overwrites any earlier deadline instead of extending it.
        suspendUntil = System.currentTimeMillis() + interval;
    }
    
    private boolean isSuspended() {
        return System.currentTimeMillis() < suspendUntil;
    }
    
    private void cleanup() {
        getSyncFolder().getLocallyModifiedItems().clear();
        getSyncFolder().setLocallyModified(false);
        SyncLock.UPLOAD_LOCK.release("");        
        LOGGER.trace("Finished Upload Engine Action");            
    }
    
    /**
     * Cancel token whose flag starts false and is never set in this class. Byte counts passed to
     * it are ignored.
     */
    private class UploadMonitor implements CancelToken {
        
        private volatile boolean cancelled = false;
        
        public void onBytesTransferred(int additionalBytes) {
            // Transferred bytes are not tracked.
        }

        @Override
        public boolean isCancelled() {
            return cancelled;
        }
    }
}
