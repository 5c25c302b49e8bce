/*
 * Moves the sync root directory from one parent folder to another while syncing is off. It returns
 * false when syncing is enabled, the target is not an existing directory, or the move fails. It
 * returns true both after a move and when there is nothing to move.
 */
package unnamed;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.Callable;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class MoveSyncFolderTask implements Callable<Boolean> {

    private static final Logger LOGGER = LogManager.getLogger(MoveSyncFolderTask.class);

    public static final String TASK_NAME = "Move Sync Folder Task";

    private final Path oldPath;
    private final Path newPath;

    /**
     * Both strings name parent folders; call appends the fixed root folder name to each.
     */
    public MoveSyncFolderTask(String oldPathString, String newPathString) {
        this.oldPath = Paths.get(oldPathString);
        this.newPath = Paths.get(newPathString);
    }

    @Override
    public Boolean call() throws Exception {

        if (!checkTargetFolder()) {
            LOGGER.warn("Prerequisites not met. Sync folder could not be moved from {} to {}.", oldPath, newPath);
            return false;
        }

        Path newRootPath = newPath.resolve("FileHopper");
        Path oldRootPath = oldPath.resolve("FileHopper");
        // A missing source root or equal parent paths is not treated as an error: the task logs
        // and reports success without moving anything.
        if (!oldRootPath.toFile().exists() || !oldRootPath.toFile().isDirectory() || newPath.equals(oldPath)) {
            LOGGER.warn("Sync Folder Could note be moved from {} to {}. No contents found in source folder or source & target folders are the same.", oldPath, newPath);
            return true;
        }

        LOGGER.trace("Moving Sync Folder from {} to {}...", oldRootPath.toString(), newRootPath.toString());
        // For parents /a and /b, the root folder under /a moves to the same name under /b.
        if (!FileUtils.moveDirectory(oldRootPath, newRootPath)) {
            LOGGER.warn("Could not move Sync Folder.");
            return false;
        }
        LOGGER.trace("Sync Folder Moved from {} to {}", oldPath, newPath);
        return true;
    }

    private boolean checkTargetFolder() {
        if (AppContext.instance.getSyncFolderController().isEnabled()) {
            LOGGER.warn("Sync Folder is enabled");
            return false;
        }
        if (!newPath.toFile().exists() || !newPath.toFile().isDirectory()) {
            LOGGER.warn("Target location does not exist or is not a directory: " + newPath);
            return false;
        }
        return true;
    }
}
