/*
 * Keeps the database's view of the server in step and pushes derived files back. reconcile
 * replaces the stored remote listing with a fresh one from RemoteClient and then loads the
 * server's "ifolder.deleted" list; uploadChecksum refreshes the listing, uploads two checksum
 * files and a quota total; uploadDeletedList writes the stored deleted items back to
 * "ifolder.deleted". All three public methods synchronize on the singleton, so they never overlap,
 * and the private helpers run inside that lock in the calls shown.
 */
package unnamed;

import com.ralvotec.sync.SyncFolder;

import java.nio.file.Path;
import java.sql.SQLException;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public enum RemoteFilesystemSync {
  INSTANCE;

  private static final Logger LOGGER = LogManager.getLogger(RemoteFilesystemSync.class);

  public synchronized boolean reconcile(SyncFolder syncFolder) {
    // && short-circuits: if the remote reset fails, deleted items are not loaded and false is
    // returned.
    return resetRemoteFilesystem() && insertDeletedItems(syncFolder);
  }

  private static boolean resetRemoteFilesystem() {
    List<Path> remoteFilesystemRaw = new RemoteClient().listFiles(
        AccountSettings.INSTANCE.getServerUrl().getValue(),
        AccountSettings.INSTANCE.getUsername().getValue(),
        AccountSettings.INSTANCE.getPassword().getValue(),
        AccountSettings.INSTANCE.getRemoteRoot().getValue(),
        true
    );

    // Collecting into a Set drops listed paths that parse to equal items, so each is inserted
    // once.
    Set<RemoteFilesystemItem> remoteFilesystem =
        remoteFilesystemRaw.stream()
            .map(remotePath -> FileItemMapper.parseRemoteItem(remotePath))
            .collect(Collectors.toSet());

    // Listing and parsing are done before this reset, so a failure in them leaves the stored
    // remote listing as it was.
    SyncDatabaseManager.INSTANCE.resetRemoteFilesystem();

    Transaction transaction = new Transaction("Reset Remote Filesystem");
    remoteFilesystem.forEach((remoteFilesystemItem) -> {
          transaction.add(() -> SyncDatabaseManager.INSTANCE.addRemoteFilesystemItem(remoteFilesystemItem));
        }
    );

    try {
      // On SQLException only the log and false report it; the reset above has already run.
      SyncDatabaseManager.INSTANCE.getDatabase().execute(transaction);
    } catch (SQLException ex) {
      LOGGER.error("Could not insert new remote filesystem in database, will retry later.", ex);
      return false;
    }

    return true;
  }

  private static boolean insertDeletedItems(SyncFolder syncFolder) {
    List<String> deletedInformationRaw = FileItemMapper.splitDeletedContents(
        new ChecksumRequest().download(
            AccountSettings.INSTANCE.getServerUrl().getValue(),
            AccountSettings.INSTANCE.getUsername().getValue(),
            AccountSettings.INSTANCE.getRemoteRoot().getValue(),
            "ifolder.deleted"
        )
    );

    // Each entry is parsed with its position: three downloaded entries get indexes 0, 1 and 2.
    List<DeletedFilesystemItem> deletedItems = IntStream.range(0, deletedInformationRaw.size())
        .boxed()
        .map(index -> FileItemMapper.parseDeletedItem(index, deletedInformationRaw.get(index)))
        .collect(Collectors.toList());

    Transaction transaction = new Transaction("Insert new deleted items");
    deletedItems.forEach((deletedItem) -> {
          transaction.add(() -> {
            // A failed insert rolls the whole transaction back, so the size below is not set.
            if (!SyncDatabaseManager.INSTANCE.addDeletedFilesystemItem(deletedItem)) {
              throw new SQLException("Could not insert " + deletedItem);
            }
          });
        }
    );

    try {
      SyncDatabaseManager.INSTANCE.getDatabase().execute(transaction);
    } catch (SQLException ex) {
      LOGGER.error("Could not insert new deleted items in database, will retry later.", ex);
      return false;
    }

    // Reached only when every insert succeeded; with an empty download the size becomes 0.
    syncFolder.setDeletedListSize(deletedItems.size());
    return true;
  }

  public synchronized void uploadChecksum() {
    // A fresh listing is stored first, so the checksum is computed from the server's current files
    // rather than an older stored copy.
    if (!resetRemoteFilesystem()) {
      LOGGER.warn("Could not reset remote filesystem.");
      return;
    }

    List<RemoteFilesystemItem> remoteFilesystem = SyncDatabaseManager.INSTANCE.getRemoteFilesystemItems();
    if (remoteFilesystem == null) {
      LOGGER.warn("Could not read remote filesystem.");
      return;
    }

    // One Checksum feeds both uploads: its file hash goes to "ifolder.check" and its encoded form
    // to "ifolder2.check".
    Checksum checksum = Checksums.fromRemoteFilesystem(remoteFilesystem);

    boolean uploadSuccessful = new ChecksumRequest().upload(
        AccountSettings.INSTANCE.getServerUrl().getValue(),
        AccountSettings.INSTANCE.getUsername().getValue(),
        AccountSettings.INSTANCE.getPassword().getValue(),
        AccountSettings.INSTANCE.getRemoteRoot().getValue(),
        "ifolder.check",
        Checksums.fileHashOf(checksum)
    );

    // The second upload is attempted only if the first succeeded.
    uploadSuccessful = uploadSuccessful && new ChecksumRequest().upload(
        AccountSettings.INSTANCE.getServerUrl().getValue(),
        AccountSettings.INSTANCE.getUsername().getValue(),
        AccountSettings.INSTANCE.getPassword().getValue(),
        AccountSettings.INSTANCE.getRemoteRoot().getValue(),
        "ifolder2.check",
        Checksums.encode(checksum)
    );

    // A failed upload is only logged; the quota is still computed and set below.
    if (!uploadSuccessful) {
      LOGGER.warn("Could not upload remote checksum.");
    }

    // Quota is the sum of all remote sizes parsed as long, e.g. "100" and "250" give 350; an empty
    // listing gives 0, and a non-numeric size throws NumberFormatException out of this method.
    long quota = 0;

    for (RemoteFilesystemItem remoteFilesystemItem : remoteFilesystem) {
      quota += Long.parseLong(remoteFilesystemItem.getSize());
    }

    if (!new ChecksumRequest().setQuota(
        AccountSettings.INSTANCE.getServerUrl().getValue(),
        AccountSettings.INSTANCE.getUsername().getValue(),
        AccountSettings.INSTANCE.getPassword().getValue(),
        AccountSettings.INSTANCE.getRemoteRoot().getValue(),
        quota
    )) {
      LOGGER.warn("Could not set quota.");
    }
  }

  public synchronized void uploadDeletedList() {
    List<DeletedFilesystemItem> deletedFilesystemItems = SyncDatabaseManager.INSTANCE.getDeletedFilesystemItems();
    if (deletedFilesystemItems == null) {
      LOGGER.warn("Could not read deleted list.");
      return;
    }
    List<String> deletedItems = deletedFilesystemItems
        .stream().map(deletedItem -> FileItemMapper.serializeDeletedItem(deletedItem))
        .collect(Collectors.toList());

    // Writes to "ifolder.deleted", the same file insertDeletedItems downloads and splits with
    // splitDeletedContents.
    if (!new ChecksumRequest().upload(
        AccountSettings.INSTANCE.getServerUrl().getValue(),
        AccountSettings.INSTANCE.getUsername().getValue(),
        AccountSettings.INSTANCE.getPassword().getValue(),
        AccountSettings.INSTANCE.getRemoteRoot().getValue(),
        "ifolder.deleted",
        FileItemMapper.joinDeletedContents(deletedItems)
    )) {
      LOGGER.warn("Could not upload deleted list.");
    }
  }
}
