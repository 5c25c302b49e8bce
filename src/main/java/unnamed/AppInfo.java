/*
 * Holds the product's display name, executable name and description in one static instance, and
 * groups timing constants given in milliseconds.
 */
package unnamed;

/**
 * The product's names and the sync engines' intervals.
 */
public final class AppInfo {
    /**
     * The constructor is private, so this is the only instance.
     */
    public static final AppInfo product = new AppInfo("FileHopper", "FileHopper.exe", "FileHopper sync folder");

    private final String productName;
    private final String executableName;
    private final String description;

    private AppInfo(String productName, String executableName, String description) {
        this.productName = productName;
        this.executableName = executableName;
        this.description = description;
    }

    public String getProductName() {
        return productName;
    }

    public String getExecutableName() {
        return executableName;
    }

    public String getDescription() {
        return description;
    }

    /** Intervals in milliseconds. */
    public static final class Intervals {
        private Intervals() {
        }

        /**
         * 2000 ms, that is two seconds.
         */
        public static final long CHECKSUM_ENGINE = 2000;
        public static final long DELETE_LOCAL_ENGINE = 1000;
        public static final long ENGINE_INTERVAL = 1000;
        /**
         * 3000 ms, that is three seconds.
         */
        public static final long LOCK_REFRESH_INTERVAL = 3000;
    }
}
