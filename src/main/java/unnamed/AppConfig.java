/*
 * Derives the program's file locations from a data folder: the sync database inside it and a
 * fallback database in the system temp folder. It also holds fixed constants for the temp folder,
 * an icon path and a folder status text. The static instance is null until some code assigns it.
 */
package unnamed;

import java.io.File;

/**
 * Where the program keeps its files. The data folder is the settings file's folder.
 */
public class AppConfig {
    public static AppConfig instance;

    public final Paths paths;

    public AppConfig(File dataFolder) {
        this.paths = new Paths(dataFolder);
    }

    public static class Paths {
        public final Sync sync;

        Paths(File dataFolder) {
            this.sync = new Sync(dataFolder);
        }

        public static class Sync {
            public final File databaseFile;
            public final File fallbackDatabaseFile;

            Sync(File dataFolder) {
                this.databaseFile = new File(dataFolder, "sync.db");
                // The fallback sits in the system temp folder, given by java.io.tmpdir, and does
                // not depend on the data folder.
                this.fallbackDatabaseFile = new File(System.getProperty("java.io.tmpdir"), "filehopper-sync.db");
            }
        }

        public static final class Local {
            private Local() {
            }

            /**
             * Read once, when Local is first initialized.
             */
            public static final File TEMP_DIR = new File(System.getProperty("java.io.tmpdir"));
        }

        public static final class Resources {
            private Resources() {
            }

            public static final class Icons {
                private Icons() {
                }

                /**
                 * The Java literal holds one backslash, giving the relative path
                 * icons\sync_folder.ico.
                 */
                public static final String SYNC_FOLDER_ICON = "icons\\sync_folder.ico";
            }
        }
    }

    public static final class FolderStatus {
        private FolderStatus() {
        }

        public static final String DISABLED = "disabled";
    }
}
