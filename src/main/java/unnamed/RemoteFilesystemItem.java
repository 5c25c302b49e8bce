/*
 * Immutable holder for a remote file's path, source machine, modification time and size, all as
 * strings. Equality and hashing use the path alone. Two entries for the same path, even from
 * different machines or with different sizes, therefore count as equal and collapse to one in a
 * hash set.
 */
package unnamed;

import java.util.Objects;

/**
 * Representation of a filesystem item on the remote filesytem.
 */
public class RemoteFilesystemItem {

    /** The path of the item. */
    private final String path;
    
    /** The identifier of the source machine. */
    private final String sourceMachineIdentifier;

    /** File last modification timestamp. */
    private final String lastModified;

    /** The size of the filesystem file. */
    private final String size;

    public RemoteFilesystemItem(String path, String sourceMachineIdentifier, String lastModified, String size) {
        this.path = path;
        this.sourceMachineIdentifier = sourceMachineIdentifier;
        this.lastModified = lastModified;
        this.size = size;
    }

    public String getPath() {
        return path;
    }

    public String getSourceMachineIdentifier() {
        return sourceMachineIdentifier;
    }

    public String getLastModified() {
        return lastModified;
    }

    public String getSize() {
        return size;
    }

    @Override
    public String toString() {
        return "RemoteFilesystemItem{" + "path=" + path + ", sourceMachineIdentifier=" 
                + sourceMachineIdentifier + ", lastModified=" + lastModified + ", size=" + size + '}';
    }

    @Override
    public int hashCode() {
        // Hashes only the path, consistent with equals. A null path hashes to 29*5+0 = 145.
        int hash = 5;
        hash = 29 * hash + Objects.hashCode(this.path);
        return hash;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        // Requires an exact class match, so subclass instances are never equal to this type.
        if (getClass() != obj.getClass()) {
            return false;
        }
        final RemoteFilesystemItem other = (RemoteFilesystemItem) obj;
        if (!Objects.equals(this.path, other.path)) {
            return false;
        }
        return true;
    }
    
}
