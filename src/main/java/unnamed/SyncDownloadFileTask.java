/*
 * Downloads one remote item into the sync folder. It ensures a local file exists, downloads the
 * encrypted payload, decrypts it into a temporary file, copies that over the local file and
 * applies the server's last-modified time. On success it marks the file synced, logs a SUCCESS
 * download event, adds a reference entry and drops the placeholder. Otherwise it logs FAILED and
 * removes what it created. Several stages recheck SyncFolder.isActive, and both cancel tokens
 * report cancellation once the folder turns inactive.
 */
package unnamed;

import com.ralvotec.model.LogRecord;
import com.ralvotec.sync.SyncFolder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileLock;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.concurrent.Callable;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class SyncDownloadFileTask implements Callable<Void> {

    private static final Logger LOGGER = LogManager.getLogger(SyncDownloadFileTask.class);

    public static final String TASK_NAME = "SyncDownloadFileTask";

    private final RemoteFilesystemItem remoteItem;
    private final SyncFolder syncFolder;
    private final DownloadMonitor downloadMonitor = new DownloadMonitor();
    private final DecryptMonitor decryptMonitor = new DecryptMonitor();

    public SyncDownloadFileTask(SyncFolder syncFolder, RemoteFilesystemItem remoteFilesystemItem) {
        this.syncFolder = syncFolder;
        this.remoteItem = remoteFilesystemItem;
    }

    @Override
    public Void call() throws Exception {
        if (!syncFolder.isActive()) {
            return null;
        }
        File localFile = FileItemMapper.resolveFileHopperPath(remoteItem.getPath()).toFile();
        // Tracks whether this call created the empty file, so the failure path deletes only that
        // file and never pre-existing local content.
        boolean placeholderCreated = false;
        if (!localFile.exists()) {
            // The placeholder is recorded in the database before the empty file appears; the
            // success path removes this record.
            SyncDatabaseManager.INSTANCE.addPlaceholder(remoteItem.getPath());
            localFile.getParentFile().mkdirs();
            // createNewFile returns false if the file appeared since the exists check or could not
            // be made; the task then gives up without downloading.
            if (!localFile.createNewFile()) {
                LOGGER.warn("Could not create placeholder on " + localFile.getAbsolutePath());
                return null;
            }
            placeholderCreated = true;
        }
        boolean downloadSuccessful = false;
        File decryptedFile = null;
        // the local file stays locked, and its content kept, while the decrypted copy is being downloaded
        try (FileOutputStream fileOutputStream = new FileOutputStream(localFile, true);
             FileLock lock = fileOutputStream.getChannel().lock()) {
            if (syncFolder.isActive()) {
                // The decrypted copy goes to the temp directory under a name built from the local
                // file's name, so the local file is untouched until the copy below.
                decryptedFile = File.createTempFile(localFile.getName() + "...", ".decrypted", AppConfig.Paths.Local.TEMP_DIR);
                downloadSuccessful = downloadInto(decryptedFile);
            }
        }
        // The copy runs only after the local file's lock is released, when the try block above
        // closes its stream.
        if (downloadSuccessful) {
            try {
                Files.copy(decryptedFile.toPath(), localFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
                // The server time is a millisecond string; "1000" sets the modified time to one
                // second after the epoch. If the time cannot be set, this is only logged.
                if (!localFile.setLastModified(Long.parseLong(remoteItem.getLastModified()))) {
                    LOGGER.warn("Could not set last modified as on the server.");
                }
            } catch (IOException ex) {
                LOGGER.error("Could not move downloaded file.", ex);
                downloadSuccessful = false;
            } finally {
                decryptedFile.delete();
            }
        }
        if (downloadSuccessful) {
            SyncStateNotifier.INSTANCE.markSynced(FileItemMapper.resolveFileHopperPath(remoteItem.getPath()));
            EventLogger.INSTANCE.log(new LogRecord(System.currentTimeMillis(),
                    EventTypes.Operation.DOWNLOAD.getCode(),
                    FileItemMapper.resolveFileHopperPath(remoteItem.getPath()).getFileName().toString(),
                    FileItemMapper.resolveFileHopperPath(remoteItem.getPath()).toString(),
                    Long.parseLong(remoteItem.getSize()),
                    LogRecord.Status.SUCCESS.getCode()));
            // A failed reference update is only logged; the download still counts as successful.
            if (!SyncDatabaseManager.INSTANCE.addReferenceRemoteItem(remoteItem)) {
                LOGGER.trace("Downloaded, but could not be added to the reference filesystem: {}", remoteItem);
            }
            SyncDatabaseManager.INSTANCE.removePlaceholder(remoteItem.getPath());
        } else {
            EventLogger.INSTANCE.log(new LogRecord(System.currentTimeMillis(),
                    EventTypes.Operation.DOWNLOAD.getCode(),
                    FileItemMapper.resolveFileHopperPath(remoteItem.getPath()).getFileName().toString(),
                    FileItemMapper.resolveFileHopperPath(remoteItem.getPath()).toString(),
                    Long.parseLong(remoteItem.getSize()),
                    LogRecord.Status.FAILED.getCode()));
            if (placeholderCreated) {
                localFile.delete();
            }
            // decryptedFile is still null here if the folder went inactive before the temp file
            // was made.
            FileUtils.deleteQuietly(decryptedFile);
        }
        // The root folder is refreshed after both outcomes.
        FileUtils.refreshFolder(FileItemMapper.getFileHopperDirectory(), true);
        return null;
    }

    /**
     * Writes the decrypted content into the given file while holding an exclusive lock on it.
     * Returns false on a download error, a payload that is too short, an IOException, or when the
     * folder goes inactive before decryption.
     */
    private boolean downloadInto(File decryptedFile) {
        // Holds the encrypted payload. It is null after a DownloadException or when the folder was
        // inactive, and both cases lead to a false result.
        File temporaryFile = null;
        try (FileOutputStream fileOutputStream = new FileOutputStream(decryptedFile);
             FileLock lock = fileOutputStream.getChannel().lock() ) {
            if (syncFolder.isActive()) {
                String remoteFilePath = FileItemMapper.remoteSourceFileName(remoteItem);
                try {
                    temporaryFile = new RemoteClient().download(
                            AccountSettings.INSTANCE.getServerUrl().getValue(),
                            AccountSettings.INSTANCE.getUsername().getValue(),
                            AccountSettings.INSTANCE.getPassword().getValue(),
                            FileItemMapper.remoteParentDirectory(remoteItem),
                            remoteFilePath,
                            AccountSettings.INSTANCE.getMachineIdentifier().getValue(),
                            Long.valueOf(remoteItem.getLastModified()),
                            Long.valueOf(remoteItem.getSize()),
                            remoteFilePath,
                            FileCipher.INSTANCE,
                            downloadMonitor);
                } catch (DownloadException ex) {
                    temporaryFile = null;
                }
            }

            if (temporaryFile == null) {
                LOGGER.warn("Download error on " + remoteItem);
                return false;
            }
            // With MIN_CONTENT_LENGTH at 128, a 40-byte payload is treated as an error, and its
            // contents are logged instead of decrypted.
            if (temporaryFile.length() < FileCipher.MIN_CONTENT_LENGTH) {
                LOGGER.warn("Download error on " + remoteItem + " unexpected file contents " + FileNameUtils.readContents(temporaryFile));
                return false;
            }
            if (!syncFolder.isActive()) {
                return false;
            }
            // Decryption writes through the locked stream, so the lock is held for the whole
            // write.
            FileCipher.INSTANCE.decryptFile(temporaryFile, fileOutputStream, decryptMonitor);
        } catch (IOException ex) {
            LOGGER.warn("Sync download failed", ex);
            return false;
        } finally {
            // The encrypted payload is deleted on every exit from the try block, including early
            // returns.
            FileUtils.deleteQuietly(temporaryFile);
        }
        return true;
    }


    /**
     * Both tokens cancel work as soon as the folder turns inactive and ignore progress reports.
     */
    private class DownloadMonitor implements CancelToken {

        @Override
        public boolean isCancelled() {
            return !syncFolder.isActive();
        }

        @Override
        public void onProgress(int i) {
        }
    }

    private class DecryptMonitor implements CancelToken {

        @Override
        public boolean isCancelled() {
            return !syncFolder.isActive();
        }

        @Override
        public void onProgress(int i) {
        }
    }
}
