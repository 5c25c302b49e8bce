/*
 * Supplies each DatabaseConfig accessor with a fixed value: the database name constant from
 * SyncDatabase, the main and fallback files from AppConfig's sync paths, and the SQL strings in
 * SyncDatabaseQueries. SyncDatabaseManager holds one instance and reads every query through it, so
 * changing which SQL a manager operation runs means changing the mapping here.
 */
package unnamed;

import java.io.File;

import unnamed.SyncDatabase.SyncDatabaseQueries;

public class DefaultDatabaseConfig implements DatabaseConfig {

	@Override
	public String getDatabaseName() {
		return SyncDatabase.DATABASE_NAME;
	}

	@Override
	public File getDatabaseFile() {
		return AppConfig.instance.paths.sync.databaseFile;
	}

	/**
	 * Read by SyncDatabaseManager.init only when the main database file does not exist yet.
	 */
	@Override
	public File getFallbackDatabaseFile() {
		return AppConfig.instance.paths.sync.fallbackDatabaseFile;
	}

	@Override
	public String getLocalFilesystemQuery() {
		return SyncDatabaseQueries.SELECT_LOCAL_FILESYSTEM;
	}

	@Override
	public String getClearLocalFilesystemQuery() {
		return SyncDatabaseQueries.DELETE_LOCAL_FILESYSTEM;
	}

	@Override
	public String getInsertLocalFilesystemQuery() {
		return SyncDatabaseQueries.INSERT_LOCAL_FILESYSTEM;
	}

	@Override
	public String getRemoteFilesystemQuery() {
		return SyncDatabaseQueries.SELECT_REMOTE_FILESYSTEM;
	}

	@Override
	public String getClearRemoteFilesystemQuery() {
		return SyncDatabaseQueries.DELETE_REMOTE_FILESYSTEM;
	}

	@Override
	public String getInsertRemoteFilesystemQuery() {
		return SyncDatabaseQueries.INSERT_REMOTE_FILESYSTEM;
	}

	@Override
	public String getDeletedFilesQuery() {
		return SyncDatabaseQueries.SELECT_DELETED_FILES;
	}

	@Override
	public String getInsertDeletedFileQuery() {
		return SyncDatabaseQueries.INSERT_DELETED_FILES;
	}

	@Override
	public String getLocallyDeletedFilesQuery() {			
		return SyncDatabaseQueries.SELECT_LOCALLY_DELETED_FILES;
	}

	@Override
	public String getLocallyModifiedFilesQuery() {
		return SyncDatabaseQueries.SELECT_LOCALLY_MODIFIED_FILES;
	}

	/**
	 * Returns the REPLACE_REFERENCE_FILESYSTEM statement; SyncDatabaseManager uses it for both
	 * local and remote reference items, binding path, last-modified time and size in that order.
	 */
	@Override
	public String getInsertReferenceQuery() {		
		return SyncDatabaseQueries.REPLACE_REFERENCE_FILESYSTEM;
	}

	@Override
	public String getRemotelyModifiedFilesQuery() {
		return SyncDatabaseQueries.SELECT_REMOTELY_MODIFIED_FILES;
	}

	@Override
	public String getRemotelyDeletedFilesQuery() {
		return SyncDatabaseQueries.SELECT_REMOTELY_DELETED_FILES;
	}

	@Override
	public String getDeleteReferenceQuery() {
		return SyncDatabaseQueries.DELETE_REFERENCE_FILE;
	}

	@Override
	public String getMarkDeletedProcessedQuery() {
		return SyncDatabaseQueries.MARK_DELETED_FILE_PROCESSED;
	}

	/**
	 * Returns the update statement run by initReferenceFilesystem, whereas getClearReferenceQuery
	 * returns the delete statement used by resetReferenceFilesystem.
	 */
	@Override
	public String getInitReferenceQuery() {
		return SyncDatabaseQueries.UPDATE_REFERENCE_FILESYSTEM;
	}

	@Override
	public String getPlaceholdersQuery() {
		return SyncDatabaseQueries.SELECT_PLACEHOLDERS;
	}

	@Override
	public String getInsertPlaceholderQuery() {
		return SyncDatabaseQueries.INSERT_PLACEHOLDER;
	}

	@Override
	public String getDeletePlaceholderQuery() {
		return SyncDatabaseQueries.DELETE_PLACEHOLDER;
	}

	@Override
	public String getClearReferenceQuery() {
		return SyncDatabaseQueries.DELETE_REFERENCE_FILESYSTEM;
	}
}
