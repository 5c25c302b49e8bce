/*
 * Tests rules in encryption, downloads, remote deletion and the store locks inside the test JVM,
 * with InProcess.start run once so that dir holds the settings, the store and the sync root.
 * Stored files are set up by writing directly into dir/store/alice/root. Anonymous SyncFolder
 * subclasses whose isActive answer changes during a run are used to cut tasks short at a chosen
 * point.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ralvotec.sync.SyncFolder;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SyncRulesTest {
    @TempDir
    static Path dir;

    @BeforeAll
    static void start() throws Exception {
        InProcess.start(dir);
    }

    @Test
    void shortFilesEncryptToAtLeastTheMinimumAndBack() throws Exception {
        // An empty input and a five-byte input, both shorter than the minimum encrypted length.
        for (byte[] plain : new byte[][] {new byte[0], "short".getBytes()}) {
            Path file = Files.write(dir.resolve("plain"), plain);
            // The cancel check always answers false, so encryption runs to the end.
            List<File> chunks = FileCipher.INSTANCE.encryptFile(file.toFile(), ChunkSizes.Upload.DEFAULT_CHUNK_SIZE, () -> false);
            ByteArrayOutputStream encrypted = new ByteArrayOutputStream();
            // The chunks are joined in list order, which is the order decryption expects.
            for (File chunk : chunks) {
                encrypted.write(Files.readAllBytes(chunk.toPath()));
            }
            assertTrue(encrypted.size() >= FileCipher.MIN_CONTENT_LENGTH, "encrypted size " + encrypted.size());
            Path joined = Files.write(dir.resolve("joined"), encrypted.toByteArray());
            ByteArrayOutputStream decrypted = new ByteArrayOutputStream();
            FileCipher.INSTANCE.decryptFile(joined.toFile(), decrypted, () -> false);
            assertArrayEquals(plain, decrypted.toByteArray());
        }
    }

    @Test
    void truncatedDownloadLeavesNoPlaceholder() throws Exception {
        // The stored file is one byte shorter than any encrypted file, so the download must fail
        // without leaving a local file.
        Path local = download("new.txt");
        assertFalse(Files.exists(local));
    }

    @Test
    void failedDownloadKeepsTheLocalFile() throws Exception {
        Path local = FileItemMapper.resolveFileHopperPath("kept.txt");
        Files.createDirectories(local.getParent());
        Files.writeString(local, "local content");
        download("kept.txt");
        // A failed download of a file that exists locally keeps its local content.
        assertEquals("local content", Files.readString(local));

        // An array, so the anonymous class can change the count.
        int[] checks = {0};
        // Active through the download (four checks), disabled at the check before decryption.
        SyncFolder disabledBeforeDecryption = new SyncFolder() {
            @Override
            public boolean isActive() {
                // The first four calls answer true and every later call answers false.
                return ++checks[0] <= 4;
            }
        };
        // This time the stored file has the minimum length, so the download can only fail at the
        // fifth isActive check.
        download("kept.txt", FileCipher.MIN_CONTENT_LENGTH, disabledBeforeDecryption);
        assertEquals("local content", Files.readString(local));
    }

    /** Runs the download of path from a stored file shorter than any encrypted one. */
    private static Path download(String path) throws Exception {
        SyncFolder folder = new SyncFolder();
        folder.setActive(true);
        return download(path, FileCipher.MIN_CONTENT_LENGTH - 1, folder);
    }

    private static Path download(String path, long storedLength, SyncFolder folder) throws Exception {
        // The stored name is the path followed by the machine, modified value and size fields that
        // the RemoteFilesystemItem below uses.
        Files.write(Files.createDirectories(dir.resolve("store/alice/root")).resolve(path + ".other.1700000000000.50"),
                new byte[(int) storedLength]);
        new SyncDownloadFileTask(folder, new RemoteFilesystemItem(path, "other", "1700000000000", "50")).call();
        return FileItemMapper.resolveFileHopperPath(path);
    }

    @Test
    void deleteRemoteReleasesTheGlobalLockWhenDisabledMidway() throws Exception {
        Files.createDirectories(FileItemMapper.getFileHopperDirectory());
        // The file sits in a subfolder, so removing it leaves a folder that is emptied and then
        // deleted.
        Path stored = Files.write(Files.createDirectories(dir.resolve("store/alice/root/gone"))
                .resolve("x.txt.self.1700000000000.1"), new byte[1]);
        // Disabled once the file has left the store, before its emptied folder is deleted.
        SyncFolder folder = new SyncFolder() {
            @Override
            public boolean isActive() {
                // isActive answers true until the stored file is gone, so the engine finds the
                // folder disabled right after deleting the file.
                return Files.exists(stored);
            }
        };
        // The remote checksums are computed before the engine runs, and the folder gets a
        // validator built from them.
        assertTrue(ChecksumCalculator.INSTANCE.ensureRemoteChecksums());
        folder.setRemoteChecksumValidator(new ChecksumValidator(ChecksumCalculator.INSTANCE.computeRemoteChecksum(folder)));
        folder.getLocallyDeletedItems().add(new RemoteFilesystemItem("gone/x.txt", "self", "1700000000000", "1"));
        // The engine stops with IllegalStateException when it finds the folder disabled.
        assertThrows(IllegalStateException.class, () -> new DeleteRemoteEngine(folder).performAction());
        // Acquiring the global lock succeeds only if the engine released it when it stopped.
        assertTrue(SyncLock.GLOBAL_LOCK.acquire(""));
        SyncLock.GLOBAL_LOCK.release("");
    }

    @Test
    void uploadLockExcludesOtherMachines() {
        RemoteClient other = new RemoteClient();
        // Another client holds the upload lock in the store for machine "other", so this machine
        // cannot acquire it.
        assertTrue(other.lockRemotely("alice", "root", "other", "other", "ulk", ""));
        assertFalse(SyncLock.UPLOAD_LOCK.acquire(""));
        assertTrue(other.unlockRemotely("alice", "root", "other", "other", "ulk", ""));
        assertTrue(SyncLock.UPLOAD_LOCK.acquire(""));
        // While this machine holds the lock, the other client cannot take it; after the release it
        // can.
        assertFalse(other.lockRemotely("alice", "root", "other", "other", "ulk", ""));
        SyncLock.UPLOAD_LOCK.release("");
        assertTrue(other.lockRemotely("alice", "root", "other", "other", "ulk", ""));
    }
}
