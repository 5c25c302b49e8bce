/*
 * Runs the real service and console as processes through the Machine helper. The first test drives
 * a disable, move and enable cycle by console commands, checking each printed answer and the
 * folder on disk. The second starts a console with no service and expects it to exit non-zero
 * within the timeout.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ConsoleTest {
    @TempDir
    Path base;

    @Test
    void commandsDriveTheService() throws Exception {
        Path store = Files.createDirectories(base.resolve("store"));
        try (Machine m = new Machine(base, "m1", store).startService().startConsole()) {
            int synced = m.awaitConsole("sync: SYNCED", 0);
            m.command("enabled");
            int i = m.awaitConsole("true", synced);
            m.command("disable");
            // Each answer is awaited from just past the previous answer's returned position, so an
            // earlier "true" cannot satisfy the next wait.
            i = m.awaitConsole("true", i + 1);
            // Searched from the SYNCED position, since the DISABLED event may print before or
            // after the command's answer.
            m.awaitConsole("sync: DISABLED", synced);
            m.command("enabled");
            i = m.awaitConsole("false", i + 1);
            m.command("wanted");
            i = m.awaitConsole("true", i + 1);
            m.command("disable");
            // Repeating disable on a folder that is already disabled must answer false.
            i = m.awaitConsole("false", i + 1);

            Path other = Files.createDirectories(base.resolve("other"));
            m.command("move " + m.home + " " + other);
            i = m.awaitConsole("true", i + 1);
            assertTrue(Files.isRegularFile(other.resolve("FileHopper/desktop.ini")));
            assertFalse(Files.exists(m.root()));

            m.command("enable");
            m.awaitConsole("true", i + 1);
            // The inner wait finds IN_PROGRESS after i, and SYNCED is then sought after that
            // position, which enforces the order.
            m.awaitConsole("sync: SYNCED", m.awaitConsole("sync: IN_PROGRESS", i));
            assertTrue(Files.isDirectory(m.root()));
        }
    }

    @Test
    void consoleWithoutServiceExitsWithFailure() throws Exception {
        Machine m = new Machine(base, "m1", base.resolve("store"));
        Process console = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"), SyncConsole.class.getName(), m.settings.toString())
                .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        try {
            assertTrue(console.waitFor(Machine.TIMEOUT_MS, TimeUnit.MILLISECONDS));
            assertNotEquals(0, console.exitValue());
        } finally {
            console.destroyForcibly();
        }
    }
}
