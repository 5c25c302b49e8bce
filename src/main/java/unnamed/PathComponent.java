/*
 * Wraps a relative folder path so it can key maps and sets: equality and hash follow the string
 * alone, null included, and toString returns the string unchanged.
 */
package unnamed;

import java.util.Objects;

/**
 * A folder path relative to the sync root.
 */
public class PathComponent {
    private final String relativePath;

    public PathComponent(String relativePath) {
        this.relativePath = relativePath;
    }

    public String getRelativePath() {
        return relativePath;
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof PathComponent && Objects.equals(relativePath, ((PathComponent) obj).relativePath);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(relativePath);
    }

    @Override
    public String toString() {
        return relativePath;
    }
}
