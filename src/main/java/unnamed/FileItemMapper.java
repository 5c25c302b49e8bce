/*
 * Maps sync data between its three forms: database rows, paths on disk or in the remote store, and
 * the item objects the sync works on. Rows and raw paths come in through the builders; the path
 * helpers then turn items back into parent folders, file names and FileHopper locations. Every
 * FileHopper location is derived from the account's sync folder setting and passes through a
 * single containment check before it is returned. Deleted items travel as tab-separated records
 * joined by CRLF, and splitting and joining them are matching pairs.
 */
package unnamed;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Builders for the filesystem item types. Database rows, raw paths and file names go in and
 * come out as the matching item; the row column names and the file naming conventions live here.
 */
public final class FileItemMapper {
    private static final Logger LOGGER = LogManager.getLogger(FileItemMapper.class);

    private FileItemMapper() {
        // Utility class
    }
    // ============================================================================
    //  FILE HOPPER DIRECTORY
    // ============================================================================

    public static Path getFileHopperDirectory() {
        // The setting is read again on every call, so a changed sync folder takes effect without
        // any cached value to reset.
        return Paths.get(AccountSettings.INSTANCE.getSyncFolder().getValue()).resolve("FileHopper");
    }

    public static boolean isFileHopperDirectory(Path candidate) {
        // This is plain Path equality with no normalization, so a spelling such as
        // "x/FileHopper/." does not match.
        return candidate.equals(getFileHopperDirectory());
    }

    // ============================================================================
    //  DATABASE ROW TO FILESYSTEM ITEM
    // ============================================================================

    public static LocalFilesystemItem rowToLocalItem(HashMap<String, String> row) {
        return new LocalFilesystemItem(
                row.get("file_path"),
                row.get("file_last_modified"),
                row.get("file_size")
        );
    }

    /**
     * The index comes from the row's item_index; Long.parseLong throws NumberFormatException when
     * that column is missing or not numeric. The source is left null.
     */
    public static DeletedFilesystemItem rowToRemotelyDeletedItem(HashMap<String, String> row) {
        return new DeletedFilesystemItem(
                Long.parseLong(row.get("item_index")),
                0,
                row.get("file_path"),
                null
        );
    }

    /**
     * The index is left at 0 here, unlike the remotely deleted variant, which takes it from the
     * row.
     */
    public static DeletedFilesystemItem rowToDeletedItem(HashMap<String, String> row) {
        return new DeletedFilesystemItem(
                0,
                0,
                row.get("file_path"),
                row.get("file_source")
        );
    }

    public static RemoteFilesystemItem rowToRemoteItem(HashMap<String, String> row) {
        return new RemoteFilesystemItem(
                row.get("file_path"),
                row.get("file_source"),
                row.get("file_last_modified"),
                row.get("file_size")
        );
    }

    // ============================================================================
    //  LOCAL FILESYSTEM ITEM CREATION
    // ============================================================================
    public static LocalFilesystemItem createLocalItem(Path basePath, Path file, BasicFileAttributes attrs) {
        return new LocalFilesystemItem(
                basePath.relativize(file).toString(),
                String.valueOf(attrs.lastModifiedTime().toMillis()),
                String.valueOf(attrs.size())
        );
    }

    /**
     * Truncates a millisecond timestamp to whole seconds, e.g. "1234567" becomes "1234000".
     * Integer division rounds toward zero, so "-1500" becomes "-1000".
     */
    public static String normalizeLastModified(String lastModified) {
        try {
            long value = Long.parseLong(lastModified);
            return String.valueOf((value / 1000) * 1000);
        } catch (NumberFormatException ex) {
            // Parse failures are rethrown as IllegalArgumentException that carries the bad input.
            throw new IllegalArgumentException("Could not parse last modified value: " + lastModified, ex);
        }
    }

    public static boolean isIgnoredFile(String filename) {
        String onLowerCase = filename.toLowerCase();
        // Matching is case-insensitive except for the FileUtils.isSystemFile check, which gets the
        // original name.
        return onLowerCase.endsWith("desktop.ini") ||
                onLowerCase.endsWith("olbu.ico") ||
                onLowerCase.endsWith("thumbs.db") ||
                onLowerCase.endsWith("ds_store") ||
                onLowerCase.endsWith(".obfile") ||
                onLowerCase.endsWith("icon\r") ||
                onLowerCase.endsWith("\\r") ||
                onLowerCase.equals("r") ||
                FileUtils.isSystemFile(filename);
    }

    // ============================================================================
    //  REMOTE FILESYSTEM ITEM CREATION
    // ============================================================================
    public static RemoteFilesystemItem parseRemoteItem(Path remotePath) {
        // The remote file name carries the source machine, last-modified time and size as trailing extensions
        String remoteFileNameRaw = remotePath.getFileName().toString();
        // Removing the last extension three times leaves the real name. The removed parts, last
        // first, are size, last-modified time and source machine, e.g. "a.txt.pc1.1000.42" yields
        // "a.txt", "pc1", "1000" and "42".
        String remoteFileName = FileNameUtils.removeExtension(
                FileNameUtils.removeExtension(
                        FileNameUtils.removeExtension(remoteFileNameRaw)));
        String size = FileNameUtils.getExtension(remoteFileNameRaw);
        String lastModified = FileNameUtils.getExtension(FileNameUtils.removeExtension(remoteFileNameRaw));
        String sourceMachineIdentifier = FileNameUtils.getExtension(
                FileNameUtils.removeExtension(
                        FileNameUtils.removeExtension(remoteFileNameRaw)));

        // Real filename for the file
        return new RemoteFilesystemItem(
                (remotePath.getNameCount() == 1) ?
                        remoteFileName :
                        remotePath.getParent().resolve(remoteFileName).toString(),
                sourceMachineIdentifier,
                lastModified,
                size);
    }

    /**
     * Expects "path<TAB>source", the form serializeDeletedItem writes; a record with no tab makes
     * index 1 fail with ArrayIndexOutOfBoundsException.
     */
    public static DeletedFilesystemItem parseDeletedItem(long itemIndex, String deletedInfoRaw) {
        String[] deletedInfoContents = deletedInfoRaw.split("\t");
        return new DeletedFilesystemItem(
                itemIndex,
                0,
                deletedInfoContents[0],
                deletedInfoContents[1]
        );
    }

    public static String serializeDeletedItem(DeletedFilesystemItem deletedFilesystemItem) {
        return FileNameUtils.join(
                Arrays.asList(
                        deletedFilesystemItem.getPath(),
                        deletedFilesystemItem.getSourceMachineIdentifier()
                ),
                "\t");
    }

    // ============================================================================
    //  DELETED CONTENTS LIST
    // ============================================================================
    public static List<String> splitDeletedContents(String ifolderDeletedContents) {
        if (ifolderDeletedContents == null) {
            // Null and empty input both yield an empty fixed-size list, so callers never split an
            // empty string into one blank entry.
            return Arrays.asList();
        }

        return ifolderDeletedContents.isEmpty() ?
                Arrays.asList() :
                Arrays.asList(ifolderDeletedContents.split("\r\n"));
    }

    /**
     * Inverse of splitDeletedContents: entries are rejoined with CRLF.
     */
    public static String joinDeletedContents(List<String> deletedFiles) {
        return FileNameUtils.join(deletedFiles, "\r\n");
    }

    /**
     * This is the only builder that passes 1 in the second slot; the others pass 0. The item is
     * credited to this machine's identifier.
     */
    public static DeletedFilesystemItem createDeletedItem(long itemIndex, RemoteFilesystemItem remoteFilesystemItem) {
        return new DeletedFilesystemItem(
                itemIndex,
                1,
                remoteFilesystemItem.getPath(),
                AccountSettings.INSTANCE.getMachineIdentifier().getValue()
        );
    }

    // ============================================================================
    //  REMOTE AND LOCAL PATHS
    // ============================================================================
    public static String remoteParentDirectory(RemoteFilesystemItem remoteFilesystemItem) {
        // Prefixing "root/" gives top-level items the parent "root" instead of null, e.g. "x.txt"
        // gives "root" and "a/x.txt" gives "root/a".
        return Paths.get("root/").resolve(Paths.get(remoteFilesystemItem.getPath())).getParent().toString();
    }

    public static String localParentDirectory(LocalFilesystemItem localFilesystemItem) {
        return Paths.get("root/").resolve(Paths.get(localFilesystemItem.getPath())).getParent().toString();
    }

    public static String remoteSourceFileName(RemoteFilesystemItem remoteFilesystemItem) {
        return FileNameUtils.join(Arrays.asList(
                Paths.get(remoteFilesystemItem.getPath()).getFileName().toString(),
                remoteFilesystemItem.getSourceMachineIdentifier()
        ), ".");
    }

    /**
     * With a single element the "." separator never appears, so the result is just the file name.
     */
    public static String localFileName(LocalFilesystemItem localFilesystemItem) {
        return FileNameUtils.join(Arrays.asList(
                Paths.get(localFilesystemItem.getPath()).getFileName().toString()
        ), ".");
    }

    public static Path resolveFileHopperPath(String relativePath) {
        // Off Windows, backslashes become forward slashes so that "a\b.txt" resolves to
        // FileHopper/a/b.txt rather than to one oddly named file.
        return requireInsideFileHopper(FileUtils.Platform.IS_WINDOWS ?
                getFileHopperDirectory().resolve(relativePath) :
                getFileHopperDirectory().resolve(relativePath.replace("\\", "/")));
    }

    public static Path resolvePathComponent(PathComponent pathComponent) {
        return requireInsideFileHopper(getFileHopperDirectory().resolve(pathComponent.getRelativePath()));
    }

    /**
     * The result is normalized before the prefix test, so a path that climbs out with ".." is
     * rejected with IllegalArgumentException, and callers get back the normalized form.
     */
    private static Path requireInsideFileHopper(Path resolved) {
        Path base = getFileHopperDirectory().normalize();
        Path normalized = resolved.normalize();
        if (!normalized.startsWith(base)) {
            throw new IllegalArgumentException("Path is outside the FileHopper directory: " + resolved);
        }
        return normalized;
    }

    /**
     * Walks upward from the item, nearest parent first: "a/b/c.txt" yields components "a/b" then
     * "a". A path with one segment yields an empty list.
     */
    public static List<PathComponent> splitDeletedPathComponents(DeletedFilesystemItem deletedFilesystemItem) {
        Path path = Paths.get(deletedFilesystemItem.getPath());

        List<PathComponent> pathComponents = new ArrayList<>();
        while (path.getParent() != null) {
            pathComponents.add(new PathComponent(path.getParent().toString()));
            path = path.getParent();
        }

        return pathComponents;
    }

    public static String pathComponentToRelative(PathComponent remoteFolder) {
        // Backslashes are turned into forward slashes, so the result uses "/" whatever the
        // platform's separator.
        return Paths.get("root/").resolve(remoteFolder.getRelativePath()).toString().replace("\\", "/");
    }
}
