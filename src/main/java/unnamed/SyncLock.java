/*
 * Named locks shared between machines through a remote lock service, one instance per lock kind.
 * acquire marks the lock taken locally, asks the service for it and, on success, starts a daemon
 * thread that renews the remote lock every refresh interval until release. release clears the
 * local flag, stops the renewer, unlocks remotely and then waits for the renewer to end. Each
 * successful acquire must be paired with one release that passes the same file path.
 */
package unnamed;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public enum SyncLock {
    
    FILE_LOCK("flk"),
    
    DOWNLOAD_LOCK("dlk"),
    
    UPLOAD_LOCK("ulk"),
    
    GLOBAL_LOCK("glk");
    
    private static final Logger LOGGER = LogManager.getLogger(SyncLock.class);
    
    /**
     * A single client shared by all four locks.
     */
    private static final RemoteLockService remoteLock = new RemoteClient();
    
    private final String lockType;
    /**
     * True while nothing on this machine holds the lock. The renewer reads it outside the monitor,
     * hence volatile.
     */
    private volatile boolean releasedLocally = true;
    /**
     * Guards the local flag, the maintainer field and the remote calls, so a renewal never
     * overlaps an acquire or a release.
     */
    private final Object localMonitor = new Object();
    private Thread maintainerThread;
    
    SyncLock(String lockType) {
        this.lockType = lockType;
    }
    
    /**
     * A second acquire while the lock is held returns false at once. If the remote service
     * refuses, the flag is reset and the caller sleeps one refresh interval before getting false.
     * Because the method is synchronized, other acquire calls on this lock are held off during
     * that sleep.
     */
    public synchronized boolean acquire(String lockedFilePath) {
        synchronized (localMonitor) {
            if (!releasedLocally) {
                LOGGER.warn("{} lock is already ackquired locally", lockType);
                return false;
            } else {
                // Set before the remote call, so the renewer loop started below sees the lock as
                // held.
                releasedLocally = false;
            }
            
            if (remoteLock.lockRemotely(AccountSettings.INSTANCE.getUsername().getValue(), 
                    AccountSettings.INSTANCE.getRemoteRoot().getValue(), 
                    AccountSettings.INSTANCE.getMachineIdentifier().getValue(), 
                    AccountSettings.INSTANCE.getMachineIdentifier().getValue(), 
                    lockType, lockedFilePath)) {
                startMaintainer(lockedFilePath);
                LOGGER.trace("{} lock ackquired", lockType);
                return true;
            } else {
                releasedLocally = true;
            }
        }
        
        LOGGER.warn("{} lock is already ackquired remotely. Waiting for some time before allowing other requests.", lockType);
        ThreadUtils.sleep(AppInfo.Intervals.LOCK_REFRESH_INTERVAL);
        return false;
    }
    
    public void release(String lockedFilePath) {        
        Thread maintainer;
        synchronized (localMonitor) {
            maintainer = maintainerThread;
            releasedLocally = true;
            // After the interrupt, the renewer finds the flag true, skips renewing and leaves its
            // loop.
            maintainerThread.interrupt();

            remoteLock.unlockRemotely(
                    AccountSettings.INSTANCE.getUsername().getValue(), 
                    AccountSettings.INSTANCE.getRemoteRoot().getValue(), 
                    AccountSettings.INSTANCE.getMachineIdentifier().getValue(), 
                    AccountSettings.INSTANCE.getMachineIdentifier().getValue(), 
                    lockType, 
                    lockedFilePath);
            LOGGER.trace("{} released", lockType);
        }
        
        try {
            // The join happens outside localMonitor because the maintainer needs that monitor to
            // finish its last iteration. It joins the maintainer read under the monitor, not one
            // that a later acquire has started since.
            maintainer.join();
        } catch (InterruptedException ex) {
            LOGGER.error("Interrupted while waiting for the lock maintainer thread to finish", ex);
        }
    }
    
    private void startMaintainer(String lockedFilePath) {
        // The renewer sleeps first, so the first renewal comes one interval after acquire. It
        // rechecks the flag under the monitor so it does not renew after a release made during its
        // sleep. A failed renewal is only logged, and the loop keeps trying.
        maintainerThread = new Thread(() -> {
            while (!releasedLocally) {
                ThreadUtils.sleep(AppInfo.Intervals.LOCK_REFRESH_INTERVAL);
                synchronized (localMonitor) {
                    if (!releasedLocally) {
                        if (!remoteLock.lockRemotely(
                            AccountSettings.INSTANCE.getUsername().getValue(), 
                            AccountSettings.INSTANCE.getRemoteRoot().getValue(), 
                            AccountSettings.INSTANCE.getMachineIdentifier().getValue(),
                            AccountSettings.INSTANCE.getMachineIdentifier().getValue(), lockType, lockedFilePath)) {                
                                LOGGER.warn("Could not maintain lock {} on file {}.", lockType, lockedFilePath);
                        } else {
                            LOGGER.trace("{} lock maintained", lockType);
                        }
                    }
                }
            }
        }, "MaintainLock" + lockType + "onFile" + lockedFilePath);
        // Daemon, so a renewer that is still running does not keep the JVM alive.
        maintainerThread.setDaemon(true);
        maintainerThread.setUncaughtExceptionHandler(new SyncExceptionHandler());
        maintainerThread.start();
    }
}
