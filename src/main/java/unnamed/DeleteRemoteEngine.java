/*
 * Periodic engine that pushes local deletions to the remote side for one sync folder. An iteration
 * runs only while the folder is active, has local deletions and has no unknown changes. It takes
 * the global lock, confirms the remote checksum is unchanged and deletes each item through a
 * single-thread executor. It then deletes remote folders that no longer exist locally and uploads
 * the deleted list and checksum. Cleanup clears the pending deletions and the flag whether or not
 * the work finished.
 */
package unnamed;

import com.ralvotec.sync.SyncFolder;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class DeleteRemoteEngine extends SyncEngine {
    
    private static final Logger LOGGER = LogManager.getLogger(DeleteRemoteEngine.class);
    
    /**
     * Static, so all instances share one worker thread and remote deletes run one at a time across
     * sync folders.
     */
    private static final ExecutorService deleteExecutor = Executors.newSingleThreadExecutor(new ThreadUtils.NamedThreadFactory("SyncRemoteDelete"));
    
    public DeleteRemoteEngine(SyncFolder syncFolder) {
        super(syncFolder, AppInfo.Intervals.ENGINE_INTERVAL);
        setName("SyncDeleteRemoteEngine");
    }

    @Override
    protected Logger getLogger() {
        return LOGGER;
    }

    @Override
    protected boolean shouldRunIteration() {
        return getSyncFolder().isActive() && getSyncFolder().isLocallyDeleted() && !getSyncFolder().isUnknownChanges();
    }

    @Override
    protected void performAction() {
        LOGGER.trace("Started Delete Remote Engine Action");
        getSyncFolder().checkActive();
        // An empty path means the lock is not tied to a file. When acquisition fails, this returns
        // before cleanup, so the pending deletions stay queued for a later iteration.
        if (!SyncLock.GLOBAL_LOCK.acquire("")) {
            LOGGER.trace("Could not ackquire global lock.");
            return;
        }
        
        // The finally releases the global lock on every exit, also when the folder is disabled or
        // a remote delete throws midway.
        try {
            // A changed or uncomputable remote checksum aborts the run, and the pending items are
            // dropped.
            if (!getSyncFolder().getRemoteChecksumValidator().checkUpToDate(getSyncFolder())) {
                return;
            }
        
            List<Future<DeletedFilesystemItem>> deleteTasks = getSyncFolder()
                    .getLocallyDeletedItems()
                    .stream()
                    .map(deletedItem -> deleteExecutor.submit(new DeleteRemoteFileTask(getSyncFolder(), deletedItem)))
                    .collect(Collectors.toList());
        
            // A set drops duplicates, so a folder shared by several deleted files is deleted
            // remotely once.
            Set<PathComponent> deletedFolders = new HashSet<PathComponent>();
            deleteTasks.forEach(future -> {
                try {
                    DeletedFilesystemItem deletedFileSystemItem = future.get();
                    // Null means the task skipped or failed the remote delete, so that item's
                    // folders are not considered.
                    if (deletedFileSystemItem != null) {
                        // Keeps only the item's path components that no longer exist locally, so
                        // folders still holding files are not deleted remotely.
                        deletedFolders.addAll(FileItemMapper.splitDeletedPathComponents(deletedFileSystemItem)
                                .stream()
                                .filter(remoteFolder -> !FileItemMapper.resolvePathComponent(remoteFolder).toFile().exists())
                                .collect(Collectors.toSet()));
                    }
                } catch (InterruptedException | ExecutionException ex) {
                    // A failed task is logged and skipped, and the remaining futures are still
                    // awaited.
                    LOGGER.warn("Exception while waiting for a file deletion", ex);
                }
            });
        
            deletedFolders.forEach(deletedFolder -> {
                // Re-checks the folder's active state before each remote folder delete.
                getSyncFolder().checkActive();
                new RemoteClient().deleteFolder(AccountSettings.INSTANCE.getUsername().getValue(), 
                    AccountSettings.INSTANCE.getRemoteRoot().getValue(), 
                    AccountSettings.INSTANCE.getMachineIdentifier().getValue(),
                    FileItemMapper.pathComponentToRelative(deletedFolder));
            });
        
            // Runs only after every folder delete, so the uploaded list and checksum reflect them.
            RemoteFilesystemSync.INSTANCE.uploadDeletedList();
            RemoteFilesystemSync.INSTANCE.uploadChecksum();
        } finally {
            cleanup();
        }
    }
    
    /**
     * Releases the global lock last, after the pending state is cleared.
     */
    private void cleanup() {
        getSyncFolder().getLocallyDeletedItems().clear();
        getSyncFolder().setLocallyDeleted(false);
        SyncLock.GLOBAL_LOCK.release("");
        LOGGER.trace("Finished Delete Remote Engine Action");
    }
    
}
