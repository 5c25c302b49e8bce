/*
 * Immutable holder for a local file's path, modification time and size, all kept as the strings
 * given. It defines no equals or hashCode, so instances compare by identity.
 */
package unnamed;

/**
 * Representation of a local filesystem item.
 */
public class LocalFilesystemItem {
    
    private final String path;
    private final String lastModified;
    private final String fileSize;
    
    public LocalFilesystemItem(String path, String lastModified, String fileSize) {
        this.path = path;
        this.lastModified = lastModified;
        this.fileSize = fileSize;
    }

    public String getLastModified() {
        return lastModified;
    }

    public String getPath() {
        return path;
    }

    public String getFileSize() {
        return fileSize;
    }

    @Override
    public String toString() {
        return "LocalFilesystemItem{" + "path=" + path + ", lastModified=" + lastModified + ", fileSize=" + fileSize + '}';
    }        
}
