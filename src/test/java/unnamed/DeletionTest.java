/*
 * Runs two sync services, each in a process of its own, against one shared store folder. Three
 * files are synced from A to B once for the whole class, and then each test deletes something in A
 * and checks that the store, the store's deleted list and B all follow. The machines and the store
 * are static and built in @BeforeAll, so every test inherits the state left by the tests before
 * it. The @BeforeEach wait keeps one test's passes from running into the next. Results are seen
 * only through the file system and the output lines collected by each Machine.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Machines A and B share one store; each test deletes something in A that B already holds. */
class DeletionTest {
    /**
     * Static, so the folder outlives single tests just as the static machines do.
     */
    @TempDir
    static Path base;
    static Path store;
    static Machine a;
    static Machine b;

    @BeforeAll
    static void syncFilesFromAToB() throws Exception {
        // A plain folder; each Machine writes its URI as SERVER_URL, so both services read and
        // write the same store.
        store = Files.createDirectories(base.resolve("store"));
        // startConsole waits until the service's bus port takes connections, so the service must
        // be started first.
        a = new Machine(base, "A", store).startService().startConsole();
        b = new Machine(base, "B", store).startService().startConsole();
        // The files are written only after A's first pass has finished.
        a.awaitConsole("sync: SYNCED", 0);
        // The nested folder gives the folder test more than one level of empty parents to prune.
        Files.createDirectories(a.root().resolve("sub/inner"));
        for (String file : List.of("keep.txt", "sub/inner/gone.txt", "top.txt")) {
            Files.writeString(a.root().resolve(file), "content of " + file);
        }
        // Success is judged on B's file system, so every test starts with all three files present
        // on both machines.
        for (String file : List.of("keep.txt", "sub/inner/gone.txt", "top.txt")) {
            Machine.await(file + " on B", () -> Files.isRegularFile(b.root().resolve(file)));
        }
    }

    /** Each test starts once both machines have finished their passes (the console shows changes only). */
    @BeforeEach
    void awaitBothSynced() {
        // The console prints a line only when the state changes, so its last line is the current
        // state; the isEmpty check avoids reading index -1 before any line arrives.
        for (Machine m : List.of(a, b)) {
            Machine.await("SYNCED on " + m.dir, () -> !m.consoleLines.isEmpty()
                    && m.consoleLines.get(m.consoleLines.size() - 1).equals("sync: SYNCED"));
        }
    }

    @AfterAll
    static void stop() {
        a.close();
        b.close();
    }

    @Test
    void deletedFileLeavesStoreAndOtherMachine() throws Exception {
        // The sizes are taken before the delete, so the later waits only match output produced by
        // this deletion.
        int aLog = a.serviceLines.size(), bLog = b.serviceLines.size();
        int aConsole = a.consoleLines.size(), bConsole = b.consoleLines.size();
        Files.delete(a.root().resolve("top.txt"));

        // The trailing dot matches stored versions, whose names continue after the file name with
        // a dot, but not another file whose name merely starts with "top.txt".
        Machine.await("top.txt gone from the store", () -> stored("top.txt.").isEmpty());
        // A deleted-list entry is the path and the id of the machine that deleted it, separated by
        // a tab.
        Machine.await("top.txt in the deleted list", () -> deletedList().contains("top.txt\tA"));
        Machine.await("top.txt gone from B", () -> !Files.exists(b.root().resolve("top.txt")));
        assertTrue(a.awaitServiceLine("DELETE_REMOTE SUCCESS top.txt ", aLog, Machine.TIMEOUT_MS));
        assertTrue(b.awaitServiceLine("DELETE_LOCAL SUCCESS top.txt ", bLog, Machine.TIMEOUT_MS));
        // The inner call finds IN_PROGRESS after the recorded index, and SYNCED is then searched
        // from there, so an older SYNCED line cannot satisfy it.
        a.awaitConsole("sync: SYNCED", a.awaitConsole("sync: IN_PROGRESS", aConsole));
        b.awaitConsole("sync: SYNCED", b.awaitConsole("sync: IN_PROGRESS", bConsole));
    }

    @Test
    void deletedFolderIsPrunedInStoreAndOnOtherMachine() throws Exception {
        // Reverse order puts children before their parents, so each folder is already empty when
        // its turn comes; File.delete reports failure by returning false instead of throwing.
        try (Stream<Path> tree = Files.walk(a.root().resolve("sub"))) {
            tree.sorted(java.util.Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
        }

        // The store mirrors the sync root under the user's folder, so sub lives at alice/root/sub.
        Machine.await("root/sub gone from the store", () -> !Files.exists(store.resolve("alice/root/sub")));
        Machine.await("sub gone from B", () -> !Files.exists(b.root().resolve("sub")));
        assertTrue(Files.isRegularFile(b.root().resolve("keep.txt")));
        assertTrue(Files.isRegularFile(a.root().resolve("keep.txt")));
        // Pruning sub must not touch the one stored version of the top-level keep.txt.
        assertTrue(stored("keep.txt.").size() == 1);
    }

    /** The stored versions of a top-level file, by name prefix. */
    private static List<Path> stored(String prefix) {
        // Files.list sees only direct children of alice/root, which is why this finds versions of
        // top-level files only.
        try (Stream<Path> files = Files.list(store.resolve("alice/root"))) {
            return files.filter(f -> f.getFileName().toString().startsWith(prefix)).toList();
        } catch (java.io.IOException ex) {
            throw new java.io.UncheckedIOException(ex);
        }
    }

    private static List<String> deletedList() {
        try {
            Path file = store.resolve("alice/.meta/root/ifolder.deleted");
            // Entries are separated by CRLF; a missing file means nothing has been deleted yet and
            // gives an empty list.
            return Files.exists(file) ? List.of(Files.readString(file).split("\r\n")) : List.of();
        } catch (java.io.IOException ex) {
            throw new java.io.UncheckedIOException(ex);
        }
    }
}
