/*
 * Immutable value pairing two hash strings, one for files and one for paths. It compares them
 * field by field, so a freshly computed pair can be matched against a stored one.
 */
package unnamed;

import java.util.Objects;

/**
 * Class for holding the checksum on the remote file list.
 */
public class Checksum {
    
    /**
     * Public constant that nothing in this class reads.
     */
    public static final String FORMAT_TAG = "DRB9G";
    
    private final String fileHashes;
    private final String pathHashes;
    
    public Checksum(String fileHashes, String pathHashes) {
        this.fileHashes = fileHashes;
        this.pathHashes = pathHashes;
    }
    
    /**
     * Leaves both fields null. Such an instance equals only another with both fields null, because
     * Objects.equals treats two nulls as equal.
     */
    public Checksum() {
        this.fileHashes = null;
        this.pathHashes = null;
    }

    public String getFileHashes() {
        return fileHashes;
    }

    public String getPathHashes() {
        return pathHashes;
    }

    @Override
    public int hashCode() {
        // Uses the 7/53 multiplier pattern, and Objects.hashCode maps a null field to 0. The
        // no-arg instance therefore hashes to 53*(53*7+0)+0 = 19663.
        int hash = 7;
        hash = 53 * hash + Objects.hashCode(this.fileHashes);
        hash = 53 * hash + Objects.hashCode(this.pathHashes);
        return hash;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        // Requires an exact class match, so a subclass instance never equals a Checksum.
        if (getClass() != obj.getClass()) {
            return false;
        }
        final Checksum other = (Checksum) obj;
        return Objects.equals(this.fileHashes, other.fileHashes) && Objects.equals(this.pathHashes, other.pathHashes);
    }

    @Override
    public String toString() {
        return "Checksum{" + "fileHashes=" + fileHashes + ", pathHashes=" + pathHashes + '}';
    }
}
