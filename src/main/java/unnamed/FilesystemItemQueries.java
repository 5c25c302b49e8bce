package unnamed;

import java.util.List;

/**
 * Pass-through to SyncDatabaseManager. Each getter returns exactly what its database call returns.
 */
public enum FilesystemItemQueries {
  INSTANCE;

  public List<LocalFilesystemItem> getFileEntries() {
    return SyncDatabaseManager.INSTANCE.getLocallyModifiedItems();
  }

  public List<RemoteFilesystemItem> getRemoteItems() {
    return SyncDatabaseManager.INSTANCE.getLocallyDeletedItems();
  }

  public List<RemoteFilesystemItem> getLocalItems() {
    return SyncDatabaseManager.INSTANCE.getRemotelyModifiedItems();
  }

  public List<DeletedFilesystemItem> getDeletedEntries() {
    return SyncDatabaseManager.INSTANCE.getRemotelyDeletedItems();
  }
}
