/*
 * Runs two machines, A and B, against one shared local store and checks that files written in
 * either root reach the other with the same content and time to the second. It also checks that
 * stored copies are encrypted and named by name, machine, time and size, that a changed file
 * leaves only its newest stored version, and that Thumbs.db and desktop.ini are not stored.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class UploadDownloadTest {
    @TempDir
    Path base;

    @Test
    void filesTravelEncryptedBetweenMachines() throws Exception {
        Path store = Files.createDirectories(base.resolve("store"));
        Path stored = store.resolve("alice/root");
        try (Machine a = new Machine(base, "A", store).startService().startConsole();
             Machine b = new Machine(base, "B", store).startService().startConsole()) {
            // Both first syncs must finish before any test file is written.
            a.awaitConsole("sync: SYNCED", 0);
            b.awaitConsole("sync: SYNCED", 0);
            Path docs = Files.createDirectories(a.root().resolve("docs"));
            // Thumbs.db and desktop.ini must never reach the store, which the end of the test
            // checks, while lexicon, whose name ends in "icon", must still sync.
            Files.writeString(a.root().resolve("Thumbs.db"), "thumbs");
            Files.writeString(docs.resolve("desktop.ini"), "ini");
            Files.writeString(docs.resolve("b.txt"), "beta in a subfolder");
            Files.writeString(docs.resolve("lexicon"), "a name that ends in icon");
            Path aFile = Files.writeString(a.root().resolve("a.txt"), "alpha plain text");

            arrives(a.root(), b.root(), "a.txt");
            arrives(a.root(), b.root(), "docs/b.txt");
            arrives(a.root(), b.root(), "docs/lexicon");
            long mtime = Files.getLastModifiedTime(aFile).toMillis();
            // Stored names are name.machine.lastModified.size, and 16 is the length of "alpha
            // plain text".
            byte[] encrypted = Files.readAllBytes(stored.resolve("a.txt.A." + mtime + ".16"));
            // ISO_8859_1 maps each byte to one char, so the plaintext is found only if it was
            // stored unencrypted.
            assertFalse(new String(encrypted, StandardCharsets.ISO_8859_1).contains("alpha plain text"));
            assertTrue(a.awaitServiceLine("UPLOAD SUCCESS a\\.txt", 0, Machine.TIMEOUT_MS));
            assertTrue(b.awaitServiceLine("DOWNLOAD SUCCESS b\\.txt", 0, Machine.TIMEOUT_MS));

            Files.writeString(aFile, "alpha changed, and longer");
            // Rounds the time down to whole seconds and adds two, so 1000500 ms becomes 1002000, a
            // change that state, comparing seconds, can see.
            Files.setLastModifiedTime(aFile, FileTime.fromMillis((mtime / 1000 + 2) * 1000));
            arrives(a.root(), b.root(), "a.txt");
            // The upload removes older versions, so only the new 25-byte one remains.
            assertEquals(List.of("a.txt.A." + ((mtime / 1000 + 2) * 1000) + ".25"), storedNames(stored, "a.txt."));

            Files.writeString(b.root().resolve("c.txt"), "gamma from B");
            arrives(b.root(), a.root(), "c.txt");
            synced(a);
            synced(b);
            assertEquals(List.of(), storedNames(stored, "Thumbs.db"));
            assertEquals(List.of(), storedNames(stored, "desktop.ini"));
        }
    }

    /** Waits until the file at path in to has the content and the time, to the second, it has in from. */
    private static void arrives(Path from, Path to, String path) {
        Machine.await(path + " like " + from.resolve(path) + " in " + to,
                () -> state(from.resolve(path)).equals(state(to.resolve(path))));
    }

    /**
     * Content plus modification time in whole seconds; any read failure gives "missing", so an
     * absent file never equals an existing one.
     */
    private static String state(Path file) {
        try {
            return Files.readString(file) + "@" + Files.getLastModifiedTime(file).toMillis() / 1000;
        } catch (java.io.IOException ex) {
            return "missing";
        }
    }

    private static void synced(Machine machine) {
        // Only the last console line counts, so a SYNCED printed before later changes does not
        // pass.
        Machine.await("sync: SYNCED in " + machine.dir, () -> !machine.consoleLines.isEmpty()
                && machine.consoleLines.get(machine.consoleLines.size() - 1).equals("sync: SYNCED"));
    }

    private static List<String> storedNames(Path stored, String prefix) throws Exception {
        try (Stream<Path> files = Files.walk(stored)) {
            return files.map(file -> file.getFileName().toString())
                    .filter(name -> name.startsWith(prefix)).collect(Collectors.toList());
        }
    }
}
