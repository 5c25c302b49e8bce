// Stand-in for the remote storage server's client library, which can't be had here. It keeps the
// remote store in a local folder: the one the SERVER_URL setting names as a file: URL, with one
// folder per username. Under it, the remote root tree ("root/..."), the ".locks" folder, the
// ".meta" folder (see ChecksumRequest) and a ".tmp" folder for uploads in progress.
package unnamed;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.URI;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryNotEmptyException;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.FileTime;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Lists, uploads, downloads and deletes the stored files, and takes the remote locks. Stored
 * files are named "name.machine.lastModified.size", the names FileItemMapper.parseRemoteItem reads.
 */
public class RemoteClient implements RemoteLockService {

    private static final Logger LOGGER = LogManager.getLogger(RemoteClient.class);

    /** A lock not refreshed for this long is free for any machine. */
    private static final long STALE_AFTER = 3 * AppInfo.Intervals.LOCK_REFRESH_INTERVAL;

    /** FileChannel.lock is held per process, so threads of this process take turns here first. */
    private static final Object GUARD = new Object();

    /**
     * The username's folder in the store the server URL names.
     */
    static Path userFolder(String serverUrl, String username) {
        return Paths.get(URI.create(serverUrl)).resolve(username);
    }

    private static String serverUrl() {
        return AccountSettings.INSTANCE.getServerUrl().getValue();
    }

    /**
     * The regular files under the remote root, as paths relative to it. Throws
     * UncheckedIOException when the store cannot be read.
     */
    public List<Path> listFiles(String serverUrl, String username, String password, String remoteRoot,
            boolean recursive) {
        Path root = userFolder(serverUrl, username).resolve(remoteRoot);
        try {
            Files.createDirectories(root);
            try (Stream<Path> files = Files.walk(root, recursive ? Integer.MAX_VALUE : 1)) {
                return files.filter(Files::isRegularFile).map(root::relativize).collect(Collectors.toList());
            }
        } catch (IOException ex) {
            throw new UncheckedIOException("Could not list " + root, ex);
        }
    }

    /**
     * Joins the chunks into the stored file for fileName in remoteFilePath and removes the older
     * versions of that name. False when there are no chunks or the monitor cancels.
     */
    public boolean upload(String serverUrl, String username, String password, String machineIdentifier,
            String remoteFilePath, String fileName, String lastModified, String size, List<File> chunks,
            CancelToken monitor) throws UploadException {
        if (chunks == null || monitor.isCancelled()) {
            return false;
        }
        Path userFolder = userFolder(serverUrl, username);
        Path folder = userFolder.resolve(remoteFilePath);
        Path target = folder.resolve(fileName + "." + machineIdentifier + "." + lastModified + "." + size);
        Path temp = null;
        try {
            Files.createDirectories(folder);
            temp = Files.createTempFile(Files.createDirectories(userFolder.resolve(".tmp")), "upload", ".part");
            try (OutputStream out = Files.newOutputStream(temp)) {
                for (File chunk : chunks) {
                    if (monitor.isCancelled()) {
                        return false;
                    }
                    Files.copy(chunk.toPath(), out);
                }
            }
            Files.move(temp, target, StandardCopyOption.ATOMIC_MOVE);
            temp = null;

            List<Path> older;
            try (Stream<Path> siblings = Files.list(folder)) {
                older = siblings.filter(Files::isRegularFile)
                        .filter(sibling -> !sibling.equals(target))
                        .filter(sibling -> FileItemMapper.parseRemoteItem(sibling.getFileName()).getPath().equals(fileName))
                        .collect(Collectors.toList());
            }
            for (Path path : older) {
                Files.deleteIfExists(path);
            }
            return true;
        } catch (IOException ex) {
            throw new UploadException("Could not upload " + target, ex);
        } finally {
            if (temp != null) {
                try {
                    Files.deleteIfExists(temp);
                } catch (IOException ex) {
                    LOGGER.warn("Could not delete {}", temp, ex);
                }
            }
        }
    }

    /**
     * Copies the stored (still encrypted) file into a new temp file and returns it, or null when
     * the monitor cancels. The cipher is not used: the caller decrypts.
     */
    public File download(String serverUrl, String username, String password, String remoteFolder,
            String remoteFilePath, String machineIdentifier, long lastModified, long size,
            String sourceFilePath, FileCipherApi cipher, CancelToken monitor) throws DownloadException {
        if (monitor.isCancelled()) {
            return null;
        }
        Path stored = userFolder(serverUrl, username).resolve(remoteFolder)
                .resolve(remoteFilePath + "." + lastModified + "." + size);
        if (!Files.isRegularFile(stored)) {
            throw new DownloadException("No such remote file " + stored);
        }
        File temp = null;
        try {
            temp = File.createTempFile("download", ".encrypted", AppConfig.Paths.Local.TEMP_DIR);
            Files.copy(stored, temp.toPath(), StandardCopyOption.REPLACE_EXISTING);
            return temp;
        } catch (IOException ex) {
            if (temp != null) {
                temp.delete();
            }
            throw new DownloadException("Could not download " + stored, ex);
        }
    }

    /**
     * Deletes every stored version of remoteSourceFileName ("name.machine") in
     * remoteParentDirectory. True when none is left.
     */
    public boolean deleteItem(String username, String remoteRoot, String machineIdentifier, String remoteRoot2,
            String remoteSourceFileName, String remoteParentDirectory, String unused1, String unused2,
            boolean unused3) {
        Path folder = userFolder(serverUrl(), username).resolve(remoteParentDirectory);
        if (!Files.isDirectory(folder)) {
            return true;
        }
        try {
            List<Path> versions;
            try (Stream<Path> files = Files.list(folder)) {
                versions = files.filter(Files::isRegularFile)
                        .filter(file -> FileNameUtils.removeExtension(FileNameUtils.removeExtension(
                                file.getFileName().toString())).equals(remoteSourceFileName))
                        .collect(Collectors.toList());
            }
            for (Path version : versions) {
                Files.deleteIfExists(version);
            }
            return true;
        } catch (IOException ex) {
            LOGGER.warn("Could not delete {} in {}", remoteSourceFileName, folder, ex);
            return false;
        }
    }

    /**
     * Removes the folder and the empty folders under it, never files. True when it is gone.
     */
    public boolean deleteFolder(String username, String remoteRoot, String machineIdentifier, String folderPath) {
        Path folder = userFolder(serverUrl(), username).resolve(folderPath);
        if (!Files.exists(folder)) {
            return true;
        }
        try {
            List<Path> folders;
            try (Stream<Path> paths = Files.walk(folder)) {
                folders = paths.filter(Files::isDirectory).sorted(Comparator.reverseOrder())
                        .collect(Collectors.toList());
            }
            for (Path path : folders) {
                try {
                    Files.deleteIfExists(path);
                } catch (DirectoryNotEmptyException ex) {
                    LOGGER.trace("Keeping non-empty remote folder {}", path);
                }
            }
        } catch (IOException | UncheckedIOException ex) {
            LOGGER.warn("Could not delete remote folder {}", folder, ex);
        }
        return !Files.exists(folder);
    }

    /**
     * Takes or refreshes the lock file for lockType and lockedFilePath, holding machineIdentifier.
     * clientIdentifier is the same id here and is not used.
     */
    @Override
    public boolean lockRemotely(String username, String remoteRoot, String machineIdentifier,
            String clientIdentifier, String lockType, String lockedFilePath) {
        Path locks = userFolder(serverUrl(), username).resolve(".locks");
        Path lockFile = locks.resolve(lockType + "-" + FileNameUtils.hash(lockedFilePath));
        synchronized (GUARD) {
            try (FileChannel guard = openGuard(locks); FileLock guardLock = guard.lock()) {
                String owner = readOwner(lockFile);
                if (owner != null && !owner.equals(machineIdentifier)
                        && System.currentTimeMillis() - Files.getLastModifiedTime(lockFile).toMillis() < STALE_AFTER) {
                    return false;
                }
                Files.write(lockFile, machineIdentifier.getBytes(StandardCharsets.UTF_8));
                Files.setLastModifiedTime(lockFile, FileTime.fromMillis(System.currentTimeMillis()));
                return true;
            } catch (IOException ex) {
                LOGGER.warn("Could not take lock {} on {}", lockType, lockedFilePath, ex);
                return false;
            }
        }
    }

    /**
     * Deletes the lock file if machineIdentifier holds it. False only while another machine
     * holds it or the store cannot be written.
     */
    @Override
    public boolean unlockRemotely(String username, String remoteRoot, String machineIdentifier,
            String clientIdentifier, String lockType, String lockedFilePath) {
        Path locks = userFolder(serverUrl(), username).resolve(".locks");
        Path lockFile = locks.resolve(lockType + "-" + FileNameUtils.hash(lockedFilePath));
        synchronized (GUARD) {
            try (FileChannel guard = openGuard(locks); FileLock guardLock = guard.lock()) {
                String owner = readOwner(lockFile);
                if (owner == null) {
                    return true;
                }
                if (!owner.equals(machineIdentifier)) {
                    return false;
                }
                Files.deleteIfExists(lockFile);
                return true;
            } catch (IOException ex) {
                LOGGER.warn("Could not release lock {} on {}", lockType, lockedFilePath, ex);
                return false;
            }
        }
    }

    private static FileChannel openGuard(Path locks) throws IOException {
        Files.createDirectories(locks);
        return FileChannel.open(locks.resolve(".guard"), StandardOpenOption.CREATE, StandardOpenOption.WRITE);
    }

    /**
     * The machine holding the lock file, or null when there is none.
     */
    private static String readOwner(Path lockFile) throws IOException {
        try {
            return new String(Files.readAllBytes(lockFile), StandardCharsets.UTF_8).trim();
        } catch (NoSuchFileException ex) {
            return null;
        }
    }
}
