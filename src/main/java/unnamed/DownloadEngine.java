/*
 * Periodic engine that downloads remotely modified items for one sync folder. An iteration runs
 * only when the folder is active, has remote modifications and has no remote deletions or unknown
 * changes. It checks the remote checksum, submits one download task per item to a shared
 * single-thread executor and waits for each. Cleanup clears the pending items and the flag even
 * when the checksum check fails, so those items are dropped, not retried.
 */
package unnamed;

import com.ralvotec.sync.SyncFolder;

import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class DownloadEngine extends SyncEngine {
    
    private static final Logger LOGGER = LogManager.getLogger(DownloadEngine.class);
    
    /**
     * Static, so downloads from every instance queue on one thread.
     */
    private static final ExecutorService downloadExecutor = Executors.newSingleThreadExecutor(new ThreadUtils.NamedThreadFactory("SyncDownload"));
    
    public DownloadEngine(SyncFolder syncFolder) {
        super(syncFolder, AppInfo.Intervals.ENGINE_INTERVAL);
        setName("SyncDownloadEngine");
    }
    
    @Override
    protected Logger getLogger() {
        return LOGGER;
    }

    @Override
    protected boolean shouldRunIteration() {
        return getSyncFolder().isActive() && getSyncFolder().isRemotelyModified() 
                && !getSyncFolder().isRemotelyDeleted() && !getSyncFolder().isUnknownChanges();
    }

    @Override
    protected void performAction() {
        LOGGER.trace("Started Download Engine Action");
        getSyncFolder().checkActive();
        // A changed or uncomputable remote checksum ends the run and discards the pending list.
        if (!getSyncFolder().getRemoteChecksumValidator().checkUpToDate(getSyncFolder())) {
            cleanup();
            return;
        }
        
        List<Future<Void>> downloadTasks = getSyncFolder()
                .getRemotelyModifiedItems()
                .stream()
                .map(modifiedItem -> downloadExecutor.submit(new SyncDownloadFileTask(getSyncFolder(), modifiedItem)))
                .collect(Collectors.toList());
        
        // Waits for each task in submission order. A failure is logged and the loop moves on to
        // the next.
        downloadTasks.forEach(future -> {
            try {
                future.get();
            } catch (InterruptedException | ExecutionException ex) {
                LOGGER.warn("Failed to download a file", ex);
                // Restores the interrupt status that Future.get cleared when it threw, so the
                // engine thread can still see the interruption.
                if (ex instanceof InterruptedException) {
                    Thread.currentThread().interrupt();
                }
            }
        });
        
        cleanup();
    }
    
    private void cleanup() {
        getSyncFolder().getRemotelyModifiedItems().clear();
        getSyncFolder().setRemotelyModified(false);
        LOGGER.trace("Finished Download Engine Action");        
    }
    
}
