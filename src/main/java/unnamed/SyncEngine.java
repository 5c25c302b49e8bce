/*
 * Base thread for the sync engines. While the folder is active, it calls shouldRunIteration, runs
 * performAction when that returns true, logs any Exception thrown, and then sleeps for
 * iterationInterval. stopAndJoin interrupts the thread and waits for it to end.
 */
package unnamed;

import com.ralvotec.sync.SyncFolder;

import org.apache.logging.log4j.Logger;

public abstract class SyncEngine extends Thread {

	private final SyncFolder syncFolder;
	private final long iterationInterval;

	public SyncEngine(SyncFolder syncFolder, long iterationInterval) {
		this.syncFolder = syncFolder;
		this.iterationInterval = iterationInterval;
		setUncaughtExceptionHandler(new SyncExceptionHandler());
	}

	public SyncFolder getSyncFolder() {
		return syncFolder;
	}
	
	protected abstract boolean shouldRunIteration();
	protected abstract void performAction() ;
	protected abstract Logger getLogger();
	
	@Override
	public void run() {
		// checkActive and the sleep run outside the try, so anything they throw leaves run and
		// reaches the SyncExceptionHandler set in the constructor.
		while (syncFolder.isActive()) {
			if (shouldRunIteration()) {				
				try {
					performAction();
				} catch (Exception ex) {
					getLogger().warn("Exception while perform engine action.", ex);
				}
			}
			syncFolder.checkActive();
			ThreadUtils.sleep(iterationInterval);
		}
	}
	
	public void stopAndJoin() {
		try {
			interrupt();			
			join();
		} catch (InterruptedException ex) {
			getLogger().warn("Interrupted while waiting for completion.", ex);
		}			
	}
}
