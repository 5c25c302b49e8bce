/*
 * Removes one local file named by a deleted-list entry, logs the outcome as an event, then updates
 * the sync database and prunes emptied parent folders. If the file is still present after
 * deletion, the task stops before touching the database. A failed reference delete stops it before
 * marking the entry processed and before pruning. It returns null on every path, so outcomes reach
 * the caller only through logs and events.
 */
package unnamed;

import com.ralvotec.model.LogRecord;
import com.ralvotec.sync.SyncFolder;

import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.Callable;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class DeleteLocalFileTask implements Callable<Void> {
    
    private static final Logger LOGGER = LogManager.getLogger(DeleteLocalFileTask.class);
    
    public static final String TASK_NAME = "SyncDeleteLocalFileTask";
    
    private final DeletedFilesystemItem deletedItem;
    private final SyncFolder syncFolder;

    public DeleteLocalFileTask(SyncFolder syncFolder, DeletedFilesystemItem deletedFilesystemItem) {
        this.deletedItem = deletedFilesystemItem;
        this.syncFolder = syncFolder;
    }

    @Override
    public Void call() throws Exception {
        if (!syncFolder.isActive()) {
            return null;
        }
        
        Path deletedFile = FileItemMapper.resolveFileHopperPath(deletedItem.getPath());
        // The size is read before deletion so the event carries the original length. File.length
        // gives 0 for a missing path.
        long fileSize = deletedFile.toFile().length();
        
        // Only a regular file is deleted. A directory or a missing path skips this step and falls
        // through to the success branch below.
        if (deletedFile.toFile().exists() && deletedFile.toFile().isFile()) {
            deletedFile.toFile().delete();
        }
        
        // Re-checks the path instead of using delete()'s return value. Any path that is gone or is
        // not a regular file counts as success.
        if (deletedFile.toFile().exists() && deletedFile.toFile().isFile()) {
            // File not removed
            LOGGER.warn("{} could not be deleted locally.", deletedItem.toString());
            EventLogger.INSTANCE.log(new LogRecord(
                System.currentTimeMillis(), 
                EventTypes.Operation.DELETE_LOCAL.getCode(), 
                deletedFile.getFileName().toString(), 
                FileItemMapper.resolveFileHopperPath(deletedItem.getPath()).toString(), 
                fileSize, 
                LogRecord.Status.FAILED_LOCALLY.getCode()));
            return null;
        } else {
            EventLogger.INSTANCE.log(new LogRecord(
                    System.currentTimeMillis(), 
                    EventTypes.Operation.DELETE_LOCAL.getCode(), 
                    deletedFile.getFileName().toString(), 
                    FileItemMapper.resolveFileHopperPath(deletedItem.getPath()).toString(),
                    fileSize, 
                    LogRecord.Status.SUCCESS.getCode()));
        }
        
        // Reached only after a success event. A failure here leaves the entry unmarked and skips
        // folder pruning.
        if (!SyncDatabaseManager.INSTANCE.deleteReferenceItem(deletedItem)) {
            LOGGER.warn("{} could not be deleted from the reference filesystem.", deletedItem.toString());
            return null;
        }
        
        if (!SyncDatabaseManager.INSTANCE.markDeletedItemProcessed(deletedItem)) {
            LOGGER.warn("{} could not be marked as processed.", deletedItem.toString());
        }
        
        // Remove parent folders that became empty, up to the sync root directory.
        try {
            // Folders that no longer exist are skipped and the walk continues upward. The sync
            // root itself is never removed. Example: after deleting root/a/b/f.txt, b is removed
            // if empty, then a if empty, and the walk stops at root.
            Path parent = deletedFile.getParent(); 
            while (!parent.equals(FileItemMapper.getFileHopperDirectory())) {
                if (Files.exists(parent)) {
                    boolean shouldBeDeleted = false;
                    try (DirectoryStream<Path> directoryStream = Files.newDirectoryStream(parent)) {
                        // A listing error leaves shouldBeDeleted false, which ends the walk at
                        // that folder.
                        shouldBeDeleted = !directoryStream.iterator().hasNext();    // Folder has no children.
                    } catch (IOException ex) {
                        LOGGER.warn("Could not process hierarchy of deleted file. Some empty folders may remain behind.", ex);
                    }
                    // Returns at the first non-empty folder, since every ancestor contains it and
                    // cannot be empty.
                    if (!shouldBeDeleted) {
                        return null;
                    }
                    
                    Files.delete(parent);
                }
                parent = parent.getParent();
            }
        } catch (IOException ex) {
            LOGGER.warn("Could not process hierarchy of deleted file. Some empty folders may remain behind.", ex);
        }
        
        return null;
    }
}
