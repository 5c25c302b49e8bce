// Stand-in for the remote storage server's client library, which can't be had here. It keeps the
// meta files (ifolder.check, ifolder2.check, ifolder.deleted, quota) of the store in a local
// folder: <store>/<username>/.meta/<remoteRoot>/, beside the remote root tree, never inside it.
package unnamed;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Reads and writes the text meta files of a remote root.
 */
public class ChecksumRequest {

    private static final Logger LOGGER = LogManager.getLogger(ChecksumRequest.class);

    private static Path metaFolder(String serverUrl, String username, String remoteRoot) {
        return RemoteClient.userFolder(serverUrl, username).resolve(".meta").resolve(remoteRoot);
    }

    /**
     * The meta file's text, or null when it does not exist or cannot be read.
     */
    public String download(String serverUrl, String username, String remoteRoot, String name) {
        Path file = metaFolder(serverUrl, username, remoteRoot).resolve(name);
        try {
            return new String(Files.readAllBytes(file), StandardCharsets.UTF_8);
        } catch (NoSuchFileException ex) {
            return null;
        } catch (IOException ex) {
            LOGGER.warn("Could not read {}", file, ex);
            return null;
        }
    }

    /**
     * Replaces the meta file with the content. False when it cannot be written.
     */
    public boolean upload(String serverUrl, String username, String password, String remoteRoot, String name,
            String content) {
        Path folder = metaFolder(serverUrl, username, remoteRoot);
        Path temp = null;
        try {
            Files.createDirectories(folder);
            // Written beside and moved into place, so a reader never sees half a file.
            temp = Files.createTempFile(folder, name, ".part");
            Files.write(temp, content.getBytes(StandardCharsets.UTF_8));
            Files.move(temp, folder.resolve(name), StandardCopyOption.ATOMIC_MOVE);
            return true;
        } catch (IOException ex) {
            LOGGER.warn("Could not write {} in {}", name, folder, ex);
            if (temp != null) {
                try {
                    Files.deleteIfExists(temp);
                } catch (IOException ignored) {
                    // Nothing more to do.
                }
            }
            return false;
        }
    }

    /**
     * Writes the quota, in bytes, to the "quota" meta file.
     */
    public boolean setQuota(String serverUrl, String username, String password, String remoteRoot, long quota) {
        return upload(serverUrl, username, password, remoteRoot, "quota", String.valueOf(quota));
    }
}
