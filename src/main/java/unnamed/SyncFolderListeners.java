/*
 * Each register call starts a daemon thread that watches the directory from
 * FileItemMapper.getFileHopperDirectory and every folder below it. Each created, modified or
 * deleted path whose name is not ignored goes to SyncStateNotifier.markUnsynced. The existing tree
 * is registered before the thread starts; the thread adds new folders as they appear and closes
 * the watch service once the sync folder is no longer active.
 */
package unnamed;

import com.ralvotec.sync.SyncFolder;

import java.io.IOException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.StandardWatchEventKinds;
import java.nio.file.WatchEvent;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Watches the sync root while its folder is active, and marks each changed path unsynced.
 */
public enum SyncFolderListeners {
    INSTANCE;

    private static final Logger LOGGER = LogManager.getLogger(SyncFolderListeners.class);
    private static final long POLL_INTERVAL_MS = 500;

    public void register(SyncFolder syncFolder) {
        Path root = FileItemMapper.getFileHopperDirectory();
        WatchService watchService;
        try {
            watchService = root.getFileSystem().newWatchService();
            registerTree(watchService, root);
        } catch (IOException ex) {
            LOGGER.warn("Could not watch the sync folder {}", root, ex);
            return;
        }
        Thread thread = new Thread(() -> watch(syncFolder, watchService), "SyncFolderListener");
        thread.setDaemon(true);
        thread.setUncaughtExceptionHandler(new SyncExceptionHandler());
        thread.start();
    }

    private void watch(SyncFolder syncFolder, WatchService watchService) {
        try (WatchService service = watchService) {
            while (syncFolder.isActive()) {
                // A timed poll instead of take lets the loop recheck isActive after at most 500 ms
                // without events, so stopping can take up to that long.
                WatchKey key = service.poll(POLL_INTERVAL_MS, TimeUnit.MILLISECONDS);
                if (key == null) {
                    continue;
                }
                Path directory = (Path) key.watchable();
                for (WatchEvent<?> event : key.pollEvents()) {
                    // OVERFLOW means events were dropped and carries no path to resolve; changes
                    // made in that gap are not marked.
                    if (event.kind() == StandardWatchEventKinds.OVERFLOW) {
                        continue;
                    }
                    Path path = directory.resolve((Path) event.context());
                    // An ignored new folder is skipped before it is registered, so nothing inside
                    // it is watched.
                    if (FileItemMapper.isIgnoredFile(path.getFileName().toString())) {
                        continue;
                    }
                    if (event.kind() == StandardWatchEventKinds.ENTRY_CREATE && Files.isDirectory(path)) {
                        // Files created inside the new folder before it is registered produce no
                        // events of their own; only the folder itself is marked.
                        registerTree(service, path);
                    }
                    SyncStateNotifier.INSTANCE.markUnsynced(path);
                }
                // Without reset the key is never signalled again; its result is ignored, so a
                // deleted folder's key simply stops delivering.
                key.reset();
            }
        } catch (IOException ex) {
            // An IOException from registering a new folder ends all watching.
            LOGGER.warn("Stopped watching the sync folder", ex);
        } catch (InterruptedException ex) {
            Thread.currentThread().interrupt();
        }
    }

    private static void registerTree(WatchService watchService, Path start) throws IOException {
        Files.walkFileTree(start, new SimpleFileVisitor<Path>() {
            @Override
            public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs) throws IOException {
                // Every directory walked, the start included, is registered; files are only
                // visited, not registered.
                dir.register(watchService, StandardWatchEventKinds.ENTRY_CREATE,
                        StandardWatchEventKinds.ENTRY_DELETE, StandardWatchEventKinds.ENTRY_MODIFY);
                return FileVisitResult.CONTINUE;
            }
        });
    }
}
