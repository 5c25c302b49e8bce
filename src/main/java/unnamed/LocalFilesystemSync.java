/*
 * Rebuilds the database's record of local files from disk. resetLocalFilesystem first deletes
 * placeholder files and their list entries, then resets the database's local filesystem, walks the
 * sync directory with LocalFilesystemVisitor queuing one insert per kept file into a Transaction,
 * and runs that transaction only after the walk ends. syncFolder.checkActive is called between
 * stages and in every visitor callback. Failures surface as IllegalStateException.
 */
package unnamed;

import com.ralvotec.sync.SyncFolder;

import java.io.IOException;
import java.nio.file.FileVisitResult;
import java.nio.file.FileVisitor;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributes;
import java.sql.SQLException;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public enum LocalFilesystemSync {
  INSTANCE;

  private static final Logger LOGGER = LogManager.getLogger(LocalFilesystemSync.class);

  /**
   * synchronized on the enum singleton, so two resets never run at once.
   */
  public synchronized void resetLocalFilesystem(SyncFolder syncFolder) {

    // Placeholders are removed before the database is reset, and a failure there throws before the
    // database reset is attempted.
    deletePlaceholders(syncFolder);
    syncFolder.checkActive();

    if (!SyncDatabaseManager.INSTANCE.resetLocalFilesystem()) {
      throw new IllegalStateException("Could not reset local filesystem in database, will retry later.");
    }

    Path syncFolderPath = FileItemMapper.getFileHopperDirectory();

    try {
      // Inserts are only queued during the walk; nothing from it reaches the database unless the
      // whole walk finishes and execute succeeds.
      Transaction transaction = new Transaction("Reset Local Filesystem");

      syncFolder.checkActive();
      Files.walkFileTree(syncFolderPath, new LocalFilesystemVisitor(syncFolder, syncFolderPath, transaction));
      syncFolder.checkActive();

      SyncDatabaseManager.INSTANCE.getDatabase().execute(transaction);
    } catch (IOException ex) {
      // An unreadable file ends up here, since visitFileFailed rethrows its IOException and ends
      // the walk.
      throw new IllegalStateException("Could not crawl sync folder, will retry later.", ex);
    } catch (SQLException ex) {
      throw new IllegalStateException("Could not insert new local filesystem in database, will retry later.", ex);
    }
  }

  private void deletePlaceholders(SyncFolder syncFolder) {
    List<String> placeholders = SyncDatabaseManager.INSTANCE.getPlaceholders();
    if (placeholders == null) {
      throw new IllegalStateException("Placeholders list unavailable.");
    }

    for (String placeholder : placeholders) {
      syncFolder.checkActive();
      Path placeholderPath = FileItemMapper.resolveFileHopperPath(placeholder);
      // The boolean from delete is ignored; the exists check below decides, so a placeholder
      // already gone from disk still counts as deleted.
      placeholderPath.toFile().delete();

      if (placeholderPath.toFile().exists()) {
        throw new IllegalStateException("Could not delete placeholder " + placeholder);
      }

      syncFolder.checkActive();
      // The list entry is removed only after the file is gone, so a failed delete throws above and
      // leaves it listed for the next run.
      if (!SyncDatabaseManager.INSTANCE.removePlaceholder(placeholder)) {
        throw new IllegalStateException("Could not remove placeholder from list " + placeholder);
      }
    }
  }

  /**
   * Adds every non-ignored local file to the given database transaction.
   */
  private class LocalFilesystemVisitor implements FileVisitor<Path> {
    private final Path basePath;
    private final SyncFolder syncFolder;
    private final Transaction transaction;

    /**
     * start becomes basePath, against which createLocalItem builds each item.
     */
    public LocalFilesystemVisitor(SyncFolder syncFolder, Path start, Transaction transaction) {
      this.syncFolder = syncFolder;
      this.basePath = start;
      this.transaction = transaction;
    }

    @Override
    public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs) throws IOException {
      syncFolder.checkActive();
      return FileVisitResult.CONTINUE; // no database entries for directories
    }

    @Override
    public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
      syncFolder.checkActive();

      // Only the file name, not the full path, is tested for being ignored.
      if (FileItemMapper.isIgnoredFile(file.getFileName().toString())) {
        LOGGER.trace("Ignoring: {}", file);
        return FileVisitResult.CONTINUE;
      }

      LOGGER.trace("Local Filesystem Item Detected: " + file);
      // The lambda runs when the transaction executes, but file and attrs are captured now from
      // this visit.
      transaction.add(() -> SyncDatabaseManager.INSTANCE.addLocalFilesystemItem(
          FileItemMapper.createLocalItem(basePath, file, attrs)));
      return FileVisitResult.CONTINUE;
    }

    @Override
    public FileVisitResult visitFileFailed(Path file, IOException exc) throws IOException {
      syncFolder.checkActive();
      throw exc;
    }

    @Override
    public FileVisitResult postVisitDirectory(Path dir, IOException exc) throws IOException {
      syncFolder.checkActive();
      return FileVisitResult.CONTINUE;
    }
  }
}
