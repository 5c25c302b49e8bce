/*
 * Builds, parses and serializes Checksum values for lists of local or remote filesystem items. For
 * a list, the normalized last-modified values and the paths are each concatenated in list order
 * and hashed, giving a file hash and a path hash. encode joins the two hashes around
 * Checksum.FORMAT_TAG, and parse takes the file hash separately and reads the path hash from the
 * part after that tag.
 */
package unnamed;

import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public final class Checksums {

    private static final Logger LOGGER = LogManager.getLogger(Checksums.class);

    private Checksums() {
    }

    public static final Checksum EMPTY_CHECKSUM = new Checksum();

    /**
     * Forward slashes become backslashes before hashing, so "a/b" and "a\b" give the same path
     * hash. The result depends on list order, so checksums are only comparable for lists passed in
     * the same order.
     */
    public static Checksum fromLocalFilesystem(List<LocalFilesystemItem> localFilesystem) {
        StringBuilder fileHashes = new StringBuilder();
        StringBuilder pathHashes = new StringBuilder();
        localFilesystem.stream().forEach(item -> {
            fileHashes.append(FileItemMapper.normalizeLastModified(item.getLastModified()));
            pathHashes.append(item.getPath().replace("/", "\\"));
        });
        return new Checksum(
                FileNameUtils.hash(fileHashes.toString()),
                FileNameUtils.hash(pathHashes.toString()));
    }

    /**
     * Same derivation as fromLocalFilesystem, so local and remote lists with equal paths and
     * normalized times give equal checksums.
     */
    public static Checksum fromRemoteFilesystem(List<RemoteFilesystemItem> remoteFilesystem) {
        StringBuilder fileHashes = new StringBuilder();
        StringBuilder pathHashes = new StringBuilder();
        remoteFilesystem.stream().forEach(item -> {
            fileHashes.append(FileItemMapper.normalizeLastModified(item.getLastModified()));
            pathHashes.append(item.getPath().replace("/", "\\"));
        });
        return new Checksum(
                FileNameUtils.hash(fileHashes.toString()),
                FileNameUtils.hash(pathHashes.toString()));
    }

    /**
     * String.split treats FORMAT_TAG as a regular expression and drops trailing empty parts. "x" +
     * tag + "y" gives path hash "y". "x" + tag, with an empty path hash, splits into one part, so
     * it is logged and yields an empty path hash.
     */
    public static Checksum parse(String fileHashes, String fileAndPathHashes) {
        String[] fileAndPathHashesSplit = fileAndPathHashes.split(Checksum.FORMAT_TAG);
        String pathHashes = "";
        if (fileAndPathHashesSplit.length == 2) {
            pathHashes = fileAndPathHashesSplit[1];
        }
        if (fileAndPathHashesSplit.length != 2) {
            LOGGER.warn("Unexpected ifolder2.check format: " + fileAndPathHashes);
        }
        return new Checksum(fileHashes, pathHashes);
    }

    public static String fileHashOf(Checksum checksum) {
        return checksum.getFileHashes();
    }


    public static String encode(Checksum checksum) {
        return checksum.getFileHashes() + Checksum.FORMAT_TAG + checksum.getPathHashes();
    }
}
