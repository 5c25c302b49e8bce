/*
 * Set as the handler on the folder-watcher thread and on threads from
 * ThreadUtils.NamedThreadFactory; the short message goes to WARN, the stack trace only to DEBUG.
 */
package unnamed;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Logs an exception that ended a sync thread.
 */
public class SyncExceptionHandler implements Thread.UncaughtExceptionHandler {
    private static final Logger LOGGER = LogManager.getLogger(SyncExceptionHandler.class);

    @Override
    public void uncaughtException(Thread thread, Throwable throwable) {
        LOGGER.warn("Thread {} ended: {}", thread.getName(), throwable.toString());
        LOGGER.debug("Stack trace", throwable);
    }
}
