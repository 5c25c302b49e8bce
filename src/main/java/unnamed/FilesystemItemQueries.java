/*
 * Singleton that passes four change queries straight to SyncDatabaseManager.INSTANCE and returns
 * its lists unchanged, giving callers one place for these reads.
 */
package unnamed;

import java.util.List;

public enum FilesystemItemQueries {
  INSTANCE;

  public List<LocalFilesystemItem> getLocallyModifiedItems() {
    return SyncDatabaseManager.INSTANCE.getLocallyModifiedItems();
  }

  public List<RemoteFilesystemItem> getLocallyDeletedItems() {
    return SyncDatabaseManager.INSTANCE.getLocallyDeletedItems();
  }

  public List<RemoteFilesystemItem> getRemotelyModifiedItems() {
    return SyncDatabaseManager.INSTANCE.getRemotelyModifiedItems();
  }

  public List<DeletedFilesystemItem> getRemotelyDeletedItems() {
    return SyncDatabaseManager.INSTANCE.getRemotelyDeletedItems();
  }
}
