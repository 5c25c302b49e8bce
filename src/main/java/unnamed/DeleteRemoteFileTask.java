/*
 * Deletes one file on the remote side and, on success, records the deletion locally. It logs an
 * event, removes the item from the reference filesystem, and appends it to the deleted list while
 * bumping the folder's deleted-list size. The returned item lets the caller find folders to
 * remove. Null means the folder was inactive or the remote delete failed.
 */
package unnamed;

import com.ralvotec.model.LogRecord;
import com.ralvotec.sync.SyncFolder;

import java.util.concurrent.Callable;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Deletes a file from the remote filesystem.
 */
public class DeleteRemoteFileTask implements Callable<DeletedFilesystemItem> {
    
    private static final Logger LOGGER = LogManager.getLogger(DeleteRemoteFileTask.class);
    
    public static final String TASK_NAME = "SyncDeleteRemoteFileTask";
    
    private final RemoteFilesystemItem remoteItem;
    private final SyncFolder syncFolder;
    
    /**
     * Create a new instance for deleting a file from the remote filesystem.
     * @param syncFolder The sync folder that contains the item in question. 
     * @param remoteFilesystemItem The remote filesystem item that represents the file that will be deleted.
     */
    public DeleteRemoteFileTask(SyncFolder syncFolder, RemoteFilesystemItem remoteFilesystemItem) {
        this.syncFolder = syncFolder;
        this.remoteItem = remoteFilesystemItem;
    }

    /**
     * Returns null without any remote call when the sync folder is inactive.
     */
    public DeletedFilesystemItem deleteRemoteFile() throws Exception {
        if (!syncFolder.isActive()) {
            return null;
        }
        // Only a true result from the remote client counts as success. Anything else logs a
        // failure event and returns null.
        if (new RemoteClient().deleteItem(AccountSettings.INSTANCE.getUsername().getValue(), 
            AccountSettings.INSTANCE.getRemoteRoot().getValue(), 
            AccountSettings.INSTANCE.getMachineIdentifier().getValue(), 
            AccountSettings.INSTANCE.getRemoteRoot().getValue(), 
            FileItemMapper.remoteSourceFileName(remoteItem), FileItemMapper.remoteParentDirectory(remoteItem), "", "", false)) {
            
            // The current deleted-list size is handed in before the increment further down.
            DeletedFilesystemItem deletedFilesystemItem = FileItemMapper.createDeletedItem(syncFolder.getDeletedListSize(), remoteItem);
                    
                    
            // Long.parseLong throws NumberFormatException for a null or non-numeric size, and that
            // exception escapes from call().
            EventLogger.INSTANCE.log(new LogRecord(
                    System.currentTimeMillis(), 
                    EventTypes.Operation.DELETE_REMOTE.getCode(), 
                    FileItemMapper.resolveFileHopperPath(remoteItem.getPath()).getFileName().toString(), 
                    FileItemMapper.resolveFileHopperPath(remoteItem.getPath()).toString(),
                    Long.parseLong(remoteItem.getSize()), 
                    LogRecord.Status.SUCCESS.getCode()));

            // A failure here is only logged; the item is still added to the deleted list.
            if (!SyncDatabaseManager.INSTANCE.deleteReferenceItem(deletedFilesystemItem)) {
                LOGGER.warn("{} deleted remotely but could not remove from reference filesytem", 
                        remoteItem.toString());
            }

            if (!SyncDatabaseManager.INSTANCE.addDeletedFilesystemItem(deletedFilesystemItem)) {
                LOGGER.warn("{} deleted remotely but could not be added to the deleted list.", 
                        remoteItem.toString());
            } else {
                // The counter grows only when the database insert succeeds, so it counts only
                // successful inserts.
                syncFolder.setDeletedListSize(syncFolder.getDeletedListSize() + 1);
            }
            
            return deletedFilesystemItem;
        } else {
            EventLogger.INSTANCE.log(new LogRecord(
                System.currentTimeMillis(), 
                EventTypes.Operation.DELETE_REMOTE.getCode(), 
                FileItemMapper.resolveFileHopperPath(remoteItem.getPath()).getFileName().toString(), 
                FileItemMapper.resolveFileHopperPath(remoteItem.getPath()).toString(),
                Long.parseLong(remoteItem.getSize()), 
                LogRecord.Status.FAILED_REMOTELY.getCode()));
        }
        return null;
    }

    @Override
    public DeletedFilesystemItem call() throws Exception {
        return deleteRemoteFile();
    }
}
