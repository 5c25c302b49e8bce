/*
 * Static file-system helpers: moving files and folders, creating folders, deleting quietly,
 * spotting folder names the operating system reserves, detecting Windows from os.name, and asking
 * the shell overlay to refresh a folder over the application's message bus. Most failures are
 * logged and returned as false.
 */
package unnamed;

import com.ralvotec.sync.messaging.RefreshOverlayMessage;

import java.io.File;
import java.io.IOException;
import java.nio.file.DirectoryNotEmptyException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.stream.Stream;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public final class FileUtils {
    private static final Logger LOGGER = LogManager.getLogger(FileUtils.class);

    /** Names the operating system keeps in a folder for itself, in lower case. */
    private static final List<String> SYSTEM_FILE_NAMES = Arrays.asList(
            "$recycle.bin", "system volume information", ".trashes", ".fseventsd", ".spotlight-v100");

    private FileUtils() {
    }

    public static final class Platform {
        private Platform() {
        }

        /**
         * Lower-cased with Locale.ROOT once at class load; a missing os.name yields an empty
         * string, so both flags stay false.
         */
        private static final String OS_NAME = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);
        public static final boolean IS_WINDOWS = OS_NAME.startsWith("windows");
        public static final boolean IS_WINDOWS_XP = OS_NAME.equals("windows xp");
    }

    /**
     * Moves a file, creating the target's folder. Returns false when the move fails.
     */
    public static boolean moveFile(Path source, Path target) {
        try {
            // A target with no parent makes createDirectories throw NullPointerException, which
            // the catch below turns into false; a false return here does not stop the move, which
            // then fails by itself if the folder is missing.
            ensureDirectoryExists(target.getParent());
            Files.move(source, target);
            return true;
        } catch (IOException | RuntimeException ex) {
            LOGGER.debug("Could not move {} to {}: {}", source, target, ex.toString());
            return false;
        }
    }

    /**
     * Moves a folder with its contents; the target must not exist yet. Onto another file system,
     * where a non-empty folder can't be moved at once, the tree is copied and the source deleted.
     */
    public static boolean moveDirectory(Path source, Path target) {
        try {
            try {
                Files.move(source, target);
            } catch (DirectoryNotEmptyException ex) {
                // The walk lists each folder before its contents, and the source relativizes to an
                // empty path, so the target root and its folders exist before files are copied;
                // without REPLACE_EXISTING an existing target file aborts the move before any
                // delete.
                try (Stream<Path> tree = Files.walk(source)) {
                    for (Path path : tree.toList()) {
                        Files.copy(path, target.resolve(source.relativize(path).toString()), StandardCopyOption.COPY_ATTRIBUTES);
                    }
                }
                try (Stream<Path> tree = Files.walk(source)) {
                    // Reverse order puts children first, e.g. a/b/c, then a/b, then a, so each
                    // folder is empty when it is deleted.
                    for (Path path : tree.sorted(Comparator.reverseOrder()).toList()) {
                        Files.delete(path);
                    }
                }
            }
            return true;
        } catch (IOException ex) {
            LOGGER.warn("Could not move {} to {}: {}", source, target, ex.toString());
            return false;
        }
    }

    public static boolean ensureDirectoryExists(Path directory) {
        try {
            Files.createDirectories(directory);
            return true;
        } catch (IOException ex) {
            LOGGER.warn("Could not create {}: {}", directory, ex.toString());
            return false;
        }
    }

    public static void deleteQuietly(File file) {
        // delete also returns false for a file that is already gone; the exists check keeps that
        // case silent.
        if (file != null && !file.delete() && file.exists()) {
            LOGGER.debug("Could not delete {}", file);
        }
    }

    public static boolean isSystemFile(String fileName) {
        // Whole-name, case-insensitive match: "$RECYCLE.BIN" matches, "$RECYCLE.BIN.old" does not.
        return SYSTEM_FILE_NAMES.contains(fileName.toLowerCase(Locale.ROOT));
    }

    /**
     * Asks the shell overlay to refresh the folder.
     */
    public static void refreshFolder(Path folder, boolean recursive) {
        // Reads AppContext.instance, which must be set before this is called.
        AppContext.instance.getMessageBus().send(new RefreshOverlayMessage(folder));
    }
}
