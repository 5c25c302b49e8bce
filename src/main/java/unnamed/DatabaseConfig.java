/*
 * Supplies the database name, its main and fallback files, and the SQL text for the sync store's
 * statements. These cover reading, clearing and refilling the local and remote file lists,
 * recording deleted files and references, managing placeholders, and listing files modified or
 * deleted locally or remotely. Callers receive only strings, and running them is left to other
 * code.
 */
package unnamed;

import java.io.File;

/**
 * Where the sync database lives and the statements it runs.
 */
public interface DatabaseConfig {
    String getDatabaseName();
    File getDatabaseFile();
    File getFallbackDatabaseFile();
    String getLocalFilesystemQuery();
    String getClearLocalFilesystemQuery();
    String getInsertLocalFilesystemQuery();
    String getRemoteFilesystemQuery();
    String getClearRemoteFilesystemQuery();
    String getInsertRemoteFilesystemQuery();
    String getDeletedFilesQuery();
    String getInsertDeletedFileQuery();
    String getLocallyDeletedFilesQuery();
    String getLocallyModifiedFilesQuery();
    String getInsertReferenceQuery();
    String getRemotelyModifiedFilesQuery();
    String getRemotelyDeletedFilesQuery();
    String getDeleteReferenceQuery();
    String getMarkDeletedProcessedQuery();
    String getInitReferenceQuery();
    String getPlaceholdersQuery();
    String getInsertPlaceholderQuery();
    String getDeletePlaceholderQuery();
    String getClearReferenceQuery();
}
