/*
 * Wraps a Runnable so that any RuntimeException it throws is logged and swallowed, and the thread
 * or executor running it never sees it. An Error still propagates.
 */
package unnamed;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Runs a command, logging its failure.
 */
public class CommandRunnable implements Runnable {
    private static final Logger LOGGER = LogManager.getLogger(CommandRunnable.class);

    private final Runnable command;

    public CommandRunnable(Runnable command) {
        this.command = command;
    }

    @Override
    public void run() {
        try {
            command.run();
        } catch (RuntimeException ex) {
            LOGGER.error("Command failed", ex);
        }
    }
}
