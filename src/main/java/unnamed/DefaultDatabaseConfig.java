package unnamed;

import java.io.File;

public class DefaultDatabaseConfig implements DatabaseConfig {

	@Override
	public String getDatabaseName() {
		return "SyncDatabase";
	}

	@Override
	public File getDatabaseFile() {
		return AppConfig.instance.paths.sync.databaseFile;
	}

	@Override
	public File getFallbackDatabaseFile() {
		return AppConfig.instance.paths.sync.fallbackDatabaseFile;
	}

	@Override
	public String getLocalFilesystemQuery() {
		// Sorted by path, so the same table contents always come back in the same order.
		return "select file_path, file_last_modified, file_size from local_filesystem ORDER BY file_path ASC";
	}

	@Override
	public String getClearLocalFilesystemQuery() {
		return "delete from local_filesystem";
	}

	@Override
	public String getInsertLocalFilesystemQuery() {
		return "insert into local_filesystem (file_path, file_last_modified, file_size) VALUES(? , ?, ?)";
	}

	@Override
	public String getRemoteFilesystemQuery() {
		return "select file_path, file_source, file_last_modified, file_size from remote_filesystem ORDER BY file_path ASC";
	}

	@Override
	public String getClearRemoteFilesystemQuery() {
		return "delete from remote_filesystem";
	}

	@Override
	public String getInsertRemoteFilesystemQuery() {
		return "insert into remote_filesystem (file_path, file_source, file_last_modified, file_size) VALUES(? , ?, ?, ?)";
	}

	@Override
	public String getDeletedFilesQuery() {
		// Ordered by item_index, so deletions come back in index order.
		return "select file_path, file_source from deleted_files ORDER BY item_index ASC";
	}

	@Override
	public String getInsertDeletedFileQuery() {
		// "or ignore" drops a row that violates a constraint without raising an error.
		return "insert or ignore into deleted_files (item_index, processed, file_path, file_source) VALUES(? , ?, ?, ?)";
	}

	@Override
	public String getLocallyDeletedFilesQuery() {			
		return "select file_path, file_source, file_last_modified, file_size from locally_deleted_files";
	}

	@Override
	public String getLocallyModifiedFilesQuery() {
		return "select file_path, file_last_modified, file_size from locally_modified_files";
	}

	@Override
	public String getInsertReferenceQuery() {		
		// "or replace" overwrites a conflicting row instead of rejecting the new one.
		return "INSERT OR REPLACE INTO reference_filesystem (file_path, file_last_modified, file_size) values (?, ?, ?)";
	}

	@Override
	public String getRemotelyModifiedFilesQuery() {
		return "select file_path, file_source, file_last_modified, file_size from remotely_modified_files";
	}

	@Override
	public String getRemotelyDeletedFilesQuery() {
		return "select item_index, file_path from remotely_deleted_files";
	}

	@Override
	public String getDeleteReferenceQuery() {
		return "delete from reference_filesystem where file_path = ?";
	}

	@Override
	public String getMarkDeletedProcessedQuery() {
		return "update deleted_files set processed = 1 where item_index = ?";
	}

	@Override
	public String getInitReferenceQuery() {
		// Copies local rows into the reference table when the remote table has the same path, the
		// same size, and a last-modified that is equal after dividing by 1000. For example,
		// 1700000000123 and 1700000000999 both become 1700000000 and match, while 1700000001000
		// becomes 1700000001 and does not.
		return "insert or replace into reference_filesystem select file_path, file_last_modified, file_size from local_filesystem where exists (select file_path, file_last_modified, file_size from remote_filesystem where local_filesystem.file_path = remote_filesystem.file_path and local_filesystem.file_last_modified/1000 = remote_filesystem.file_last_modified/1000 and local_filesystem.file_size = remote_filesystem.file_size)";
	}

	@Override
	public String getPlaceholdersQuery() {
		return "select file_path from placeholders";
	}

	@Override
	public String getInsertPlaceholderQuery() {
		return "insert or replace into placeholders (file_path) values (?)";
	}

	@Override
	public String getDeletePlaceholderQuery() {
		return "delete from placeholders where file_path = ?";
	}

	@Override
	public String getClearReferenceQuery() {
		return "delete from reference_filesystem";
	}
}
