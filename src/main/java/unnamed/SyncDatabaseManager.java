/*
 * Wraps one Database, opened when the enum is first used, and offers typed reads and writes for
 * the local, remote, deleted, reference and placeholder data. Every SQL string comes from a
 * DefaultDatabaseConfig. Reads run a Query and map each row through FileItemMapper; on
 * SQLException they log and return null, so callers must treat null as a failed read, which
 * differs from an empty list. Most writes log and return false on failure, while
 * addLocalFilesystemItem and addRemoteFilesystemItem pass the SQLException on to the caller.
 */
package unnamed;

import static java.util.Arrays.asList;
import static java.util.Collections.emptyList;

import java.nio.file.Path;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Provides access to the sync database used by sync functionality.
 * */

public enum SyncDatabaseManager  {
	
	INSTANCE;
	
	private static final Logger LOGGER = LogManager.getLogger(SyncDatabaseManager.class);
	
	/**
	 * Assigned by init and replaced whenever init is called again.
	 */
	private Database database;
	private final DatabaseConfig config = new DefaultDatabaseConfig();
	
	/**
	 * Opens the database when INSTANCE is first touched; a RuntimeException from init at this
	 * point makes initialization of the enum fail.
	 */
	private SyncDatabaseManager()  {
		init();
	}
	
	public void init() {
		// An existing file is opened directly; otherwise the three-argument constructor also gets
		// the fallback file, and its SQLException is wrapped in a RuntimeException.
		if (config.getDatabaseFile().exists()) {
			database = new Database(config.getDatabaseName(), config.getDatabaseFile());
		}
		else {
			try {
				database = new Database(config.getDatabaseName(), config.getDatabaseFile(), config.getFallbackDatabaseFile());
			} catch (SQLException ex) {
				throw new RuntimeException("Failed to initialize " + config.getDatabaseName(), ex);
			}
		}
	}
	
	public Database getDatabase() {
		return database;
	}
	
	public List<LocalFilesystemItem> getLocalFilesystemItems() {
		try {
			final List<LocalFilesystemItem> localFilesystemItems = new ArrayList<>();
			final Query query = new Query(database, config.getLocalFilesystemQuery(), emptyList()).execute();
			query.getRows().forEach(
					row -> localFilesystemItems.add(FileItemMapper.rowToLocalItem(row))
			);
			return localFilesystemItems;
		} catch (SQLException e) {
			LOGGER.error("Could not retreive local filesystem", e);
		}
		// Reached only on SQLException; a query with no rows returns an empty list instead.
		return null;
	}
	
	public boolean resetLocalFilesystem() {
		try {
			this.database.executeStatement(config.getClearLocalFilesystemQuery());
			return true;
		} catch (SQLException e) {
			LOGGER.error("Could not reset local filesystem.", e);
		}
		return false;
	}
	
	public void addLocalFilesystemItem(LocalFilesystemItem localFilesystemItem) throws SQLException {
		LOGGER.trace("Adding {}", localFilesystemItem);
		// Parameters are bound in the order path, last-modified time, size, which must match the
		// placeholders of the insert query.
		this.database.executeUpdate(config.getInsertLocalFilesystemQuery(), asList(
				localFilesystemItem.getPath(),
				localFilesystemItem.getLastModified(),
				localFilesystemItem.getFileSize()
		));
	}
	
	public List<RemoteFilesystemItem> getRemoteFilesystemItems() {
		try {
			final List<RemoteFilesystemItem> remoteFilesystemItems = new ArrayList<>();
			final Query query = new Query(database, config.getRemoteFilesystemQuery(), emptyList()).execute();
			query.getRows().forEach(
					row -> remoteFilesystemItems.add(FileItemMapper.rowToRemoteItem(row))
			);
			return remoteFilesystemItems;
		} catch (SQLException e) {
			LOGGER.error("Could not retreive remote filesystem", e);
		}
		return null;
	}
	
	public boolean resetRemoteFilesystem() {
		try {
			this.database.executeStatement(config.getClearRemoteFilesystemQuery());
			return true;
		} catch (SQLException e) {
			LOGGER.error("Could not reset remoet filesystem.", e);
		}
		return false;
	}
	
	public void addRemoteFilesystemItem(RemoteFilesystemItem remoteFilesystemItem) throws SQLException {
		LOGGER.trace("Adding: {}", remoteFilesystemItem.toString());
		// Bound in the order path, source machine identifier, last-modified time, size.
		this.database.executeUpdate(config.getInsertRemoteFilesystemQuery(), asList(
				remoteFilesystemItem.getPath(),
				remoteFilesystemItem.getSourceMachineIdentifier(),
				remoteFilesystemItem.getLastModified(),
				remoteFilesystemItem.getSize()
		));
	}
	
	public List<DeletedFilesystemItem> getDeletedFilesystemItems() {
		try {
			final List<DeletedFilesystemItem> deletedFilesystemItems = new ArrayList<>();
			final Query query = new Query(database, config.getDeletedFilesQuery(), emptyList()).execute();
			query.getRows().forEach(
					row -> deletedFilesystemItems.add(FileItemMapper.rowToDeletedItem(row))
			);
			return deletedFilesystemItems;
		} catch (SQLException e) {
			LOGGER.error("Could not retreive deleted files", e);
		}
		return null;
	}
	
	public boolean addDeletedFilesystemItem(DeletedFilesystemItem deletedFilesystemItem) {
		try {
			LOGGER.trace("Adding: {}", deletedFilesystemItem.toString());
			// Item index and processed flag are converted with String.valueOf and bound before
			// path and source machine identifier.
			database.executeUpdate(config.getInsertDeletedFileQuery(), asList(
					String.valueOf(deletedFilesystemItem.getItemIndex()),
					String.valueOf(deletedFilesystemItem.getProcessed()),
					deletedFilesystemItem.getPath(),
					deletedFilesystemItem.getSourceMachineIdentifier()
			));
			return true;
		}
		catch (SQLException e) {
			LOGGER.error("Could not insert filesystem item.", e);
		}
		return false;
	}

	/**
	 * Locally deleted rows are mapped with rowToRemoteItem, so callers receive remote items, not
	 * deleted items.
	 */
	public List<RemoteFilesystemItem> getLocallyDeletedItems() {
		try {
			final List<RemoteFilesystemItem> locallyDeletedItems = new ArrayList<>();
			final Query query = new Query(database, config.getLocallyDeletedFilesQuery(), emptyList()).execute();
			query.getRows().forEach(
					row -> locallyDeletedItems.add(FileItemMapper.rowToRemoteItem(row))
			);
			return locallyDeletedItems;
		}
		catch (SQLException e) {
			LOGGER.error("Could not retreive remote filesystem", e);
		}	
		return null;	
	}
	
	public List<LocalFilesystemItem> getLocallyModifiedItems() {
		try {
			final List<LocalFilesystemItem> locallyModifiedItems = new ArrayList<>();
			final Query query = new Query(database, config.getLocallyModifiedFilesQuery(), emptyList()).execute();
			query.getRows().forEach(
					row -> locallyModifiedItems.add(FileItemMapper.rowToLocalItem(row))
			);
			return locallyModifiedItems;
		}
		catch (SQLException e) {
			LOGGER.error("Could not retreive remote filesystem", e);
		}	
		return null;	
	}
	
	/**
	 * Both reference inserts use the same statement with path, last-modified time and size, so
	 * local and remote items are stored in one reference format.
	 */
	public boolean addReferenceLocalItem(LocalFilesystemItem localFilesystemItem) {
		try {
			LOGGER.trace("Adding Reference Item {}", localFilesystemItem.toString());
			database.executeUpdate(config.getInsertReferenceQuery(), asList(				
					localFilesystemItem.getPath(),
					localFilesystemItem.getLastModified(),
					localFilesystemItem.getFileSize()
			));
			return true;
		} catch (SQLException e) {
			LOGGER.error("Could not reset local filesystem.", e);
		}
		return false;
	}
	
	public boolean addReferenceRemoteItem(RemoteFilesystemItem remoteFilesystemItem) {
		try {
			LOGGER.trace("Adding Reference Item {}", remoteFilesystemItem);
			database.executeUpdate(config.getInsertReferenceQuery(), asList(				
					remoteFilesystemItem.getPath(),
					remoteFilesystemItem.getLastModified(),
					remoteFilesystemItem.getSize()
			));
			return true;
		} catch (SQLException e) {
			LOGGER.error("Could not reset local filesystem.", e);
		}
		return false;
	}

	public List<RemoteFilesystemItem> getRemotelyModifiedItems() {
		try {
			final List<RemoteFilesystemItem> remotelyModifiedItems = new ArrayList<>();
			final Query query = new Query(database, config.getRemotelyModifiedFilesQuery(), emptyList()).execute();
			query.getRows().forEach(
					row -> remotelyModifiedItems.add(FileItemMapper.rowToRemoteItem(row))
			);
			return remotelyModifiedItems;
		}
		catch (SQLException e) {
			LOGGER.error("Could not retreive remote filesystem", e);
		}
		return null;	
		
	}
	
	/**
	 * The query selects only item_index and file_path, and each row is mapped with rowToRemotelyDeletedItem.
	 */
	public List<DeletedFilesystemItem> getRemotelyDeletedItems() {
		try {
			final List<DeletedFilesystemItem> deletedFilesystemItems = new ArrayList<>();
			final Query query = new Query(database, config.getRemotelyDeletedFilesQuery(), emptyList()).execute();
			query.getRows().forEach(
					row -> deletedFilesystemItems.add(FileItemMapper.rowToRemotelyDeletedItem(row))
			);
			return deletedFilesystemItems;
		} catch (SQLException e) {
			LOGGER.error("Could not retreive deleted files", e);
		}
		return null;
	}
	
	/**
	 * Removes the reference entry by path only; markDeletedItemProcessed below matches by item
	 * index instead.
	 */
	public boolean deleteReferenceItem(DeletedFilesystemItem deletedFilesystemItem) {
		try {
			LOGGER.trace("Deleting from reference filesystem {}", deletedFilesystemItem.toString());
			this.database.executeUpdate(config.getDeleteReferenceQuery(), asList(
					deletedFilesystemItem.getPath()			
			));
			return true;
		} catch (SQLException e) {
			LOGGER.error("Could not delete from reference filesystem.", e);
		}
		return false;
	}
	
	public boolean markDeletedItemProcessed(DeletedFilesystemItem deletedFilesystemItem) {
		try {
			LOGGER.trace("Marking deleted item as processed {}", deletedFilesystemItem.toString());
			this.database.executeUpdate(config.getMarkDeletedProcessedQuery(), asList(
					String.valueOf(deletedFilesystemItem.getItemIndex())	
			));
			return true;
		} catch (SQLException e) {
			LOGGER.error("Could not mark deleted item as processed.", e);
		}
		return false;
	}
	
	/**
	 * Runs the init statement, then reads every file_path row of reference_filesystem and marks
	 * that path, resolved against the sync directory, as synced. Example: the row "a/b.txt" marks
	 * the sync directory's a/b.txt. A failure while marking is only logged and still returns true;
	 * false comes only from a failed init statement.
	 */
	public boolean initReferenceFilesystem() {
		try {
			this.database.executeStatement(config.getInitReferenceQuery());
			try {
				final Query query = new Query(database, "select file_path from reference_filesystem", null).execute();
				query.getRows().forEach(
					row -> {
						final Path path = FileItemMapper.getFileHopperDirectory().resolve(row.get("file_path"));
						SyncStateNotifier.INSTANCE.markSynced(path);
					}
				);
			}
			catch (Exception e) {
				LOGGER.error("Could not initialize sync state.", e);
			}			
			return true;
		} catch (SQLException e) {
			LOGGER.error("Could not reset local filesystem.", e);
		}
		return false;
	}
	
	public boolean resetReferenceFilesystem() {
		try {
			this.database.executeStatement(config.getClearReferenceQuery());
			return true;
		} catch (SQLException e) {
			LOGGER.error("Could not reset local filesystem.", e);
		}
		return false;
	}
	
	public boolean addPlaceholder(String placeholder) {
		try {
			this.database.executeUpdate(config.getInsertPlaceholderQuery(), asList(
					placeholder
			));
			return true;
		} catch (SQLException e) {
			LOGGER.error("Could not reset local filesystem.", e);
		}
		return false;
	}
	
	public boolean removePlaceholder(String placeholder) {
		try {
			this.database.executeUpdate(config.getDeletePlaceholderQuery(), asList(
					placeholder
			));
			return true;
		} catch (SQLException e) {
			LOGGER.error("Could not reset local filesystem.", e);
		}
		return false;
	}
	
	/**
	 * Each placeholder is the file_path column of one row; null on SQLException, empty list when
	 * there are none.
	 */
	public List<String> getPlaceholders() {
		try {
			final List<String> placeholders = new ArrayList<>();
			final Query query = new Query(database, config.getPlaceholdersQuery(), emptyList()).execute();
			query.getRows().forEach(
					row -> placeholders.add(row.get("file_path"))
			);
			return placeholders;
		} catch (SQLException e) {
			LOGGER.error("Could not retreive local filesystem", e);
		}
		return null;
	}
}
