/*
 * Holds the database name, column names and SQL statements for the sync database. The statements
 * cover local, remote and reference filesystem snapshots, deleted files and placeholders. They use
 * SQLite syntax such as INSERT OR REPLACE and INSERT OR IGNORE.
 */
package unnamed;

public interface SyncDatabase {
    String DATABASE_NAME = "SyncDatabase";
    interface SyncDatabaseColumns {
        String ITEM_INDEX = "item_index";
        String PROCESSED = "processed";
        String FILE_PATH = "file_path";
        String FILE_SOURCE = "file_source";
        String FILE_LAST_MODIFIED = "file_last_modified";
        String FILE_SIZE = "file_size";
    }
    interface SyncDatabaseQueries extends DbStatements {
        /**
         * Rows are sorted by path, so repeated reads return the same order.
         */
        String SELECT_LOCAL_FILESYSTEM = "select file_path, file_last_modified, file_size from local_filesystem ORDER BY file_path ASC";
        String INSERT_LOCAL_FILESYSTEM = "insert into local_filesystem (file_path, file_last_modified, file_size) VALUES(? , ?, ?)";
        String DELETE_LOCAL_FILESYSTEM = "delete from local_filesystem";
        String SELECT_REMOTE_FILESYSTEM = "select file_path, file_source, file_last_modified, file_size from remote_filesystem ORDER BY file_path ASC";
        String INSERT_REMOTE_FILESYSTEM = "insert into remote_filesystem (file_path, file_source, file_last_modified, file_size) VALUES(? , ?, ?, ?)";
        String DELETE_REMOTE_FILESYSTEM = "delete from remote_filesystem";
        String SELECT_DELETED_FILES = "select file_path, file_source from deleted_files ORDER BY item_index ASC";
        /**
         * Rows that would violate a uniqueness constraint are skipped silently instead of raising
         * an error.
         */
        String INSERT_DELETED_FILES = "insert or ignore into deleted_files (item_index, processed, file_path, file_source) VALUES(? , ?, ?, ?)";
        String SELECT_LOCALLY_DELETED_FILES = "select file_path, file_source, file_last_modified, file_size from locally_deleted_files";
        String SELECT_LOCALLY_MODIFIED_FILES = "select file_path, file_last_modified, file_size from locally_modified_files";
        /**
         * Overwrites any row with a conflicting key, so the same statement serves for new and for
         * changed reference entries.
         */
        String REPLACE_REFERENCE_FILESYSTEM = "INSERT OR REPLACE INTO reference_filesystem (file_path, file_last_modified, file_size) values (?, ?, ?)";
        String SELECT_REMOTELY_MODIFIED_FILES = "select file_path, file_source, file_last_modified, file_size from remotely_modified_files";
        String SELECT_REMOTELY_DELETED_FILES = "select item_index, file_path from remotely_deleted_files";
        String DELETE_REFERENCE_FILE = "delete from reference_filesystem where file_path = ?";
        /**
         * Sets processed to 1 for one item; SELECT_DELETED_FILES does not filter on this column.
         */
        String MARK_DELETED_FILE_PROCESSED = "update deleted_files set processed = 1 where item_index = ?";
        /**
         * Copies into the reference table each local row that has a remote row with the same path,
         * the same size and the same last-modified value after dividing by 1000. With integer
         * columns, 5123 and 5999 both give 5 and match, while 6000 gives 6 and does not.
         */
        String UPDATE_REFERENCE_FILESYSTEM = "insert or replace into reference_filesystem select file_path, file_last_modified, file_size from local_filesystem where exists (select file_path, file_last_modified, file_size from remote_filesystem where local_filesystem.file_path = remote_filesystem.file_path and local_filesystem.file_last_modified/1000 = remote_filesystem.file_last_modified/1000 and local_filesystem.file_size = remote_filesystem.file_size)";
        String INSERT_PLACEHOLDER = "insert or replace into placeholders (file_path) values (?)";
        String DELETE_PLACEHOLDER = "delete from placeholders where file_path = ?";
        String SELECT_PLACEHOLDERS = "select file_path from placeholders";
        String DELETE_REFERENCE_FILESYSTEM = "delete from reference_filesystem";
    }
}
