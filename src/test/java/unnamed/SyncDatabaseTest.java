/*
 * Tests the sync database singleton inside the test JVM. InProcess.start configures it once for
 * the class, and each test first empties the local, remote and reference tables, then fills them
 * and checks the views that compare them: modified items, locally and remotely deleted items, and
 * the pruning done by DeleteLocalFileTask.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ralvotec.sync.SyncFolder;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Stream;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SyncDatabaseTest {
    /**
     * Static, because the manager is a singleton that lives for the whole class.
     */
    static SyncDatabaseManager DB;
    @TempDir
    static Path dir;

    @BeforeAll
    static void start() throws Exception {
        InProcess.start(dir);
        DB = SyncDatabaseManager.INSTANCE;
    }

    @BeforeEach
    void emptyTables() {
        // The singleton keeps its rows between tests, so each test starts from empty tables.
        DB.resetLocalFilesystem();
        DB.resetRemoteFilesystem();
        DB.resetReferenceFilesystem();
    }

    @Test
    void modifiedViewsIgnoreMillisecondsButNotSecondsOrSize() throws Exception {
        // Worked cases: same.txt differs only in the last three digits (milliseconds), so it is
        // unchanged; later.txt moves from 999 to 1000, a new second, so it is modified;
        // resized.txt changes size from 10 to 11; new.txt has no reference row.
        DB.addReferenceLocalItem(new LocalFilesystemItem("same.txt", "1700000000999", "10"));
        DB.addReferenceLocalItem(new LocalFilesystemItem("later.txt", "1700000000999", "10"));
        DB.addReferenceLocalItem(new LocalFilesystemItem("resized.txt", "1700000000000", "10"));
        DB.addLocalFilesystemItem(new LocalFilesystemItem("same.txt", "1700000000123", "10"));
        DB.addLocalFilesystemItem(new LocalFilesystemItem("later.txt", "1700000001000", "10"));
        DB.addLocalFilesystemItem(new LocalFilesystemItem("resized.txt", "1700000000000", "11"));
        DB.addLocalFilesystemItem(new LocalFilesystemItem("new.txt", "1700000000000", "10"));
        assertEquals(List.of("later.txt", "new.txt", "resized.txt"),
                paths(DB.getLocallyModifiedItems().stream().map(LocalFilesystemItem::getPath)));

        // The remote view follows the same rules; r-new.txt is reported because it has no
        // reference row.
        DB.addReferenceRemoteItem(new RemoteFilesystemItem("r-same.txt", "m", "1700000000999", "10"));
        DB.addReferenceRemoteItem(new RemoteFilesystemItem("r-later.txt", "m", "1700000000999", "10"));
        DB.addRemoteFilesystemItem(new RemoteFilesystemItem("r-same.txt", "m", "1700000000123", "10"));
        DB.addRemoteFilesystemItem(new RemoteFilesystemItem("r-later.txt", "m", "1700000001000", "10"));
        DB.addRemoteFilesystemItem(new RemoteFilesystemItem("r-new.txt", "m", "1700000000000", "10"));
        assertEquals(List.of("r-later.txt", "r-new.txt"),
                paths(DB.getRemotelyModifiedItems().stream().map(RemoteFilesystemItem::getPath)));
    }

    @Test
    void deletedViewsNeedAReferenceRow() throws Exception {
        // Only gone.txt has both a reference row and a remote row but no local row; kept.txt still
        // has a local row, fresh.txt has no reference row, and removed.txt and done.txt have no
        // remote row.
        for (String path : List.of("gone.txt", "kept.txt", "removed.txt", "done.txt")) {
            DB.addReferenceLocalItem(new LocalFilesystemItem(path, "1700000000000", "10"));
        }
        for (String path : List.of("gone.txt", "kept.txt", "fresh.txt")) {
            DB.addRemoteFilesystemItem(new RemoteFilesystemItem(path, "m", "1700000000000", "10"));
        }
        DB.addLocalFilesystemItem(new LocalFilesystemItem("kept.txt", "1700000000000", "10"));
        assertEquals(List.of("gone.txt"),
                paths(DB.getLocallyDeletedItems().stream().map(RemoteFilesystemItem::getPath)));

        // The deleted rows get item indexes 10, 11 and 12.
        DB.addDeletedFilesystemItem(new DeletedFilesystemItem(10, 0, "removed.txt", "m"));
        DB.addDeletedFilesystemItem(new DeletedFilesystemItem(11, 0, "done.txt", "m"));
        DB.addDeletedFilesystemItem(new DeletedFilesystemItem(12, 0, "never.txt", "m"));
        DB.markDeletedItemProcessed(new DeletedFilesystemItem(11, 0, "done.txt", "m"));
        // removed.txt qualifies; done.txt was marked processed, and never.txt has no reference
        // row.
        List<DeletedFilesystemItem> remotelyDeleted = DB.getRemotelyDeletedItems();
        assertEquals(List.of("removed.txt"), paths(remotelyDeleted.stream().map(DeletedFilesystemItem::getPath)));
        // The view keeps the item index given when the row was added.
        assertEquals(10, remotelyDeleted.get(0).getItemIndex());
    }

    @Test
    void deleteLocalPrunesEmptyParentsUpToTheFirstNonEmptyFolder() throws Exception {
        Path root = FileItemMapper.getFileHopperDirectory();
        Files.createDirectories(root.resolve("a/b/c"));
        Files.writeString(root.resolve("a/b/c/x.txt"), "x");
        Files.writeString(root.resolve("a/y.txt"), "y");
        // The reference row marks the file as synced before the delete.
        DB.addReferenceLocalItem(new LocalFilesystemItem("a/b/c/x.txt", "1700000000000", "1"));
        SyncFolder folder = new SyncFolder();
        folder.setActive(true);

        new DeleteLocalFileTask(folder, new DeletedFilesystemItem(0, 0, "a/b/c/x.txt", "other")).call();

        // With x.txt gone, c and then b are left empty and are removed; a still holds y.txt and
        // stays, as does the root.
        assertFalse(Files.exists(root.resolve("a/b")));
        assertTrue(Files.isRegularFile(root.resolve("a/y.txt")));
        assertTrue(Files.isDirectory(root));
    }

    /**
     * Sorting makes the comparisons independent of the order the database returns.
     */
    private static List<String> paths(Stream<String> paths) {
        return paths.sorted().toList();
    }
}
