/*
 * Runs end-to-end tests on one machine process. One test acts as an overlay client on the
 * service's bus port and checks the text lines it receives. Another deletes the sync root while
 * the service runs and expects it to be made again. The last turns the store's temporary folder
 * into a file so that an upload fails, then checks that uploads pause and later succeed. The await
 * helper searches a plain line list from an index and returns the absolute index of the match.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class OverlayAndRecoveryTest {
    @TempDir
    Path base;

    /**
     * Both lines look only at entries from `from` on; indexOf is relative to the sublist, so
     * `from` is added back, e.g. from 5 and a match at sublist index 2 gives 7.
     */
    static int await(List<String> lines, String text, int from) {
        Machine.await("'" + text + "' in " + lines, () -> lines.subList(from, lines.size()).contains(text));
        return lines.subList(from, lines.size()).indexOf(text) + from;
    }

    @Test
    void overlayPeerReadsPathLengthAndSyncStates() throws Exception {
        Path store = Files.createDirectories(base.resolve("store"));
        // SYNC=false makes the service start with sync off, so the overlay sees the switch to on.
        try (Machine m = new Machine(base, "m1", store, "SYNC=false").startService().startConsole();
                Socket socket = new Socket(InetAddress.getLoopbackAddress(), m.port)) {
            List<String> lines = new CopyOnWriteArrayList<>();
            Thread reader = new Thread(() -> {
                try {
                    new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8))
                            .lines().forEach(lines::add);
                } catch (Exception ignored) {
                    // closed
                }
            });
            reader.setDaemon(true);
            reader.start();
            // Asking for sync events: the answer shows that the service knows this connection.
            socket.getOutputStream().write("com.ralvotec.sync.messaging.SyncEventHandlerMessage <syncEventHandlerMessage/>\n"
                    .getBytes(StandardCharsets.UTF_8));
            // Any answer line is enough; it shows the service has registered this connection.
            Machine.await("an answer", () -> !lines.isEmpty());
            // The console's answer comes after the service's first event, null before it has any.
            m.command("enabled");
            // The console answers the enabled command with "false", and by then it must not have
            // printed a sync state of null.
            m.awaitConsole("false", 0);
            assertFalse(m.consoleLines.contains("sync: null"), m.consoleLines.toString());
            m.setting("SYNC=true");
            String root = m.root().toString();
            // The service sends the length of the sync root's path string.
            await(lines, "ifolder_path_length " + root.length(), 0);

            Files.createDirectories(m.root().resolve("sub"));
            Files.writeString(m.root().resolve("sub/new.txt"), "new");
            await(lines, "sync_state\t1\t" + root + "/sub", 0);
            int unsynced = await(lines, "sync_state\t1\t" + root + "/sub/new.txt", 0);
            await(lines, "refresh " + root + "/sub/new.txt", 0);
            // The search starts at the state 1 line for the file, so the state 2 line must come
            // after it.
            await(lines, "sync_state\t2\t" + root + "/sub/new.txt", unsynced);
            // The overlay is told only about paths in the root, not about the folders above it.
            assertTrue(lines.stream().filter(l -> l.startsWith("sync_state\t")).allMatch(l -> l.startsWith(root, 13)),
                    "sync_state lines outside " + root + ": " + lines);
        }
    }

    @Test
    void deletedRootIsMadeAgain() throws Exception {
        Path store = Files.createDirectories(base.resolve("store"));
        try (Machine m = new Machine(base, "m1", store).startService().startConsole()) {
            m.awaitConsole("sync: SYNCED", 0);
            Files.writeString(m.root().resolve("a.txt"), "a");
            // The dot is escaped because the argument is a regular expression.
            assertTrue(m.awaitServiceLine("UPLOAD SUCCESS a\\.txt", 0, Machine.TIMEOUT_MS));
            int from = m.consoleLines.size();
            delete(m.root());
            // The root is deleted with the service running; the service must report DISABLED and
            // then SYNCED after that point.
            m.awaitConsole("sync: SYNCED", m.awaitConsole("sync: DISABLED", from));
            // A rebuilt root contains desktop.ini again.
            assertTrue(Files.isRegularFile(m.root().resolve("desktop.ini")));
        }
    }

    @Test
    void failedUploadSuspendsUploads() throws Exception {
        Path store = Files.createDirectories(base.resolve("store"));
        // With the suspension set to 4000 ms, the 3000 ms window below falls inside it.
        try (Machine m = new Machine(base, "m1", store, "UPLOAD_SUSPEND_INTERVAL_MS=4000").startService().startConsole()) {
            m.awaitConsole("sync: SYNCED", 0);
            Path tmp = store.resolve("alice/.tmp");
            delete(tmp);
            // A file where the temporary folder was makes every upload into it fail.
            Files.writeString(tmp, "blocks uploads");
            Files.writeString(m.root().resolve("c.txt"), "c");
            assertTrue(m.awaitServiceLine("UPLOAD ERROR c\\.txt", 0, Machine.TIMEOUT_MS));
            int after = m.serviceLines.size();
            // No further upload line of any outcome for c.txt may appear within 3000 ms of the
            // error.
            assertFalse(m.awaitServiceLine("UPLOAD \\w+ c\\.txt", after, 3000));
            Files.delete(tmp);
            assertTrue(m.awaitServiceLine("UPLOAD SUCCESS c\\.txt", after, Machine.TIMEOUT_MS));
            try (Stream<Path> files = Files.list(store.resolve("alice/root"))) {
                // The stored version's name starts with the file name and then the uploading
                // machine's id.
                assertTrue(files.anyMatch(f -> f.getFileName().toString().startsWith("c.txt.m1.")));
            }
        }
    }

    /**
     * Reverse order deletes children before their folders; Files.delete throws on failure, and a
     * missing path does nothing. ServiceStartTest uses this too.
     */
    static void delete(Path path) throws Exception {
        if (Files.exists(path)) {
            try (Stream<Path> all = Files.walk(path)) {
                for (Path p : all.sorted(Comparator.reverseOrder()).toList()) {
                    Files.delete(p);
                }
            }
        }
    }
}
