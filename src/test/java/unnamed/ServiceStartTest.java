/*
 * Starts one service and its console from a settings file and checks what the first pass leaves on
 * disk and in the store. It also checks that settings lines sent to the running service take
 * effect: turning sync off and on, and moving the sync folder's parent with its files. Finally it
 * checks that a missing parent folder leaves sync disabled with a warning.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ServiceStartTest {
    @TempDir
    Path base;

    @Test
    void startsFromSettingsFileAndSyncs() throws Exception {
        Path store = Files.createDirectories(base.resolve("store"));
        try (Machine machine = new Machine(base, "m1", store).startService().startConsole()) {
            machine.awaitConsole("sync: SYNCED", 0);
            assertTrue(Files.isRegularFile(machine.root().resolve("desktop.ini")));
            // sync.db lands in the machine's folder, which InProcess documents as the data folder.
            assertTrue(Files.isRegularFile(machine.dir.resolve("sync.db")));
            // The first pass leaves a check file in the store's metadata for the root.
            assertTrue(Files.isRegularFile(store.resolve("alice/.meta/root/ifolder.check")));
        }
    }

    @Test
    void settingChangesReachTheirListeners() throws Exception {
        Path store = Files.createDirectories(base.resolve("store"));
        // The folder moves to another file system where there is one.
        Path shm = Path.of("/dev/shm");
        // /dev/shm, where it exists, puts the new parent on another file system; otherwise the new
        // parent sits under base.
        Path other = Files.isDirectory(shm) ? Files.createTempDirectory(shm, "other") : Files.createDirectories(base.resolve("other"));
        try (Machine machine = new Machine(base, "m1", store).startService().startConsole()) {
            int synced = machine.awaitConsole("sync: SYNCED", 0);
            Files.writeString(machine.root().resolve("kept.txt"), "kept");

            // Sent through the service's standard input as a NAME=VALUE line.
            machine.setting("SYNC=false");
            int disabled = machine.awaitConsole("sync: DISABLED", synced);
            assertTrue(Files.readString(machine.root().resolve("desktop.ini")).contains("FolderStatus=disabled"));
            machine.setting("SYNC=true");
            // Searching for IN_PROGRESS from the DISABLED index, and then SYNCED from there,
            // orders the three states.
            synced = machine.awaitConsole("sync: SYNCED", machine.awaitConsole("sync: IN_PROGRESS", disabled));

            machine.setting("SYNC_FOLDER_PARENT=" + other);
            // Moving the parent passes through DISABLED before syncing again.
            machine.awaitConsole("sync: SYNCED", machine.awaitConsole("sync: DISABLED", synced));
            // The file written in the old root must arrive under the new parent with its content.
            assertEquals("kept", Files.readString(other.resolve("FileHopper/kept.txt")));
            assertFalse(Files.exists(machine.root()));
            assertFalse(Files.exists(machine.home.resolve("desktop.ini")));
            // The new parent is also written back into the settings file.
            assertTrue(Files.readString(machine.settings).contains("SYNC_FOLDER_PARENT=" + other));
        } finally {
            // The folder under /dev/shm lies outside the @TempDir, so it is removed here even if
            // the test fails.
            OverlayAndRecoveryTest.delete(other);
        }
    }

    @Test
    void missingParentFolderLeavesSyncDisabled() throws Exception {
        Path store = Files.createDirectories(base.resolve("store"));
        try (Machine machine = new Machine(base, "m1", store, "SYNC_FOLDER_PARENT=" + base.resolve("missing"))
                .startService().startConsole()) {
            machine.command("enabled");
            // The console answers "false" to the enabled command because the parent folder does
            // not exist.
            machine.awaitConsole("false", 0);
            assertTrue(machine.awaitServiceLine("WARN .*Sync Folder parent does not exist", 0, Machine.TIMEOUT_MS));
        }
    }
}
