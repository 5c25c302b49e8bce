/*
 * Runs as a periodic thread. Whenever its folder has remotely deleted items and no unknown
 * changes, it submits one DeleteLocalFileTask per item to a shared executor, waits for them all,
 * then clears the list and its flag. ChecksumSyncEngine fills that list and does not run while the
 * flag is set, so the list does not change during a pass.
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

public class DeleteLocalEngine extends SyncEngine {

	private static final Logger LOGGER = LogManager.getLogger(DeleteLocalEngine.class);
	/**
	 * Static, so every instance of this engine shares one worker thread, and deletions run one at
	 * a time in submission order.
	 */
	private static final ExecutorService deleteExecutor = 
			Executors.newSingleThreadExecutor(new ThreadUtils.NamedThreadFactory("SyncLocalDelete"));
	
    public DeleteLocalEngine(SyncFolder syncFolder) {
		super(syncFolder, AppInfo.Intervals.DELETE_LOCAL_ENGINE);
		setName("SyncDeleteLocalEngine");
	}
    
    @Override
    protected Logger getLogger() {
    	return LOGGER;
    }

	@Override
	protected boolean shouldRunIteration() {
    	return getSyncFolder().isActive()
    			&& getSyncFolder().isRemotelyDeleted()
    			&& !getSyncFolder().isUnknownChanges();
	}

	@Override
	protected void performAction() {
		LOGGER.trace("Started Delete Local Engine Action");
		
		// Submit delete-tasks.
        getSyncFolder().checkActive();
        final List<Future<Void>> deleteTasks = getSyncFolder().getRemotelyDeletedItems()
				.stream()
				.map(deletedItem -> deleteExecutor.submit(new DeleteLocalFileTask(getSyncFolder(), deletedItem)))
				.collect(Collectors.toList());
        
        // Wait for all delete-tasks to complete.
        deleteTasks.forEach(future -> {
        	// Every task is awaited. A failed one is logged, and the remaining tasks are still
        	// waited for; an interrupt stays set, so the remaining waits end at once.
        	try {
        		future.get();
        	}
			catch (InterruptedException | ExecutionException ex) {
				LOGGER.warn("Failed to delete a file", ex);
				if (ex instanceof InterruptedException) {
					Thread.currentThread().interrupt();
				}
			}
        });
        // Runs even when some tasks failed, so failed deletions are dropped from the list rather
        // than retried from it.
        cleanup();
	}
	
	private void cleanup() {		
		getSyncFolder().getRemotelyDeletedItems().clear();        
		getSyncFolder().setRemotelyDeleted(false);
		LOGGER.trace("Finished Delete Local Engine Action");
	}
	
}
