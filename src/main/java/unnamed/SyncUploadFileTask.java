/*
 * Uploads one local item from the sync folder to the server. It builds the remote path, takes a
 * per-path lock from SyncLock, encrypts the file into chunk files and uploads the chunks. On
 * success it marks the file synced and adds it to the reference filesystem. Each outcome is logged
 * as a SUCCESS, FAILED or ERROR upload event, and afterwards the chunk files are deleted and the
 * lock is released.
 */
package unnamed;

import com.ralvotec.model.LogRecord;
import com.ralvotec.sync.SyncFolder;

import java.io.File;
import java.io.IOException;
import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.Callable;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class SyncUploadFileTask implements Callable<Void> {

    private static final Logger LOGGER = LogManager.getLogger(SyncUploadFileTask.class);

    public static final String TASK_NAME = "SyncUploadFileTask";

    private final LocalFilesystemItem localItem;
    private final SyncFolder syncFolder;
    private final UploadMonitor uploadMonitor = new UploadMonitor();
    private final EncryptMonitor encryptMonitor = new EncryptMonitor();

    public SyncUploadFileTask(SyncFolder syncFolder, LocalFilesystemItem localFilesystemItem) {
        this.localItem = localFilesystemItem;
        this.syncFolder = syncFolder;
    }

    @Override
    public Void call() throws Exception {
        LOGGER.trace("Uploading {}", localItem);
        if (!syncFolder.isActive()) {
            return null;
        }
        String remoteFilePath = FileItemMapper.localParentDirectory(localItem);
        String fileName = FileItemMapper.localFileName(localItem);
        // Backslashes become forward slashes, so the lock key uses one separator: on Windows,
        // parent "docs\sub" and name "a.txt" give "docs/sub/a.txt".
        String fullRemoteFilePath = Paths.get(remoteFilePath, fileName).toString().replace("\\", "/");
        // If another task holds the lock for this path, the item is skipped and the task returns
        // without uploading.
        if (!SyncLock.FILE_LOCK.acquire(fullRemoteFilePath)) {
            LOGGER.warn("Could not upload " + localItem + " with lock on " + fullRemoteFilePath + ". Will retry later.");
            return null;
        }
        // Chunks are encrypted only after the lock is held; encryptChunks yields null when
        // encryption throws an IOException.
        List<File> chunks = encryptChunks();
        try {
            // A false result from upload is logged as FAILED, while an UploadException is logged
            // as ERROR and rethrown to the caller.
            if (new RemoteClient().upload(
                    AccountSettings.INSTANCE.getServerUrl().getValue(),
                    AccountSettings.INSTANCE.getUsername().getValue(),
                    AccountSettings.INSTANCE.getPassword().getValue(),
                    AccountSettings.INSTANCE.getMachineIdentifier().getValue(),
                    remoteFilePath,
                    fileName,
                    localItem.getLastModified(),
                    localItem.getFileSize(),
                    chunks,
                    uploadMonitor)) {
                SyncStateNotifier.INSTANCE.markSynced(FileItemMapper.resolveFileHopperPath(localItem.getPath()));
                EventLogger.INSTANCE.log(new LogRecord(System.currentTimeMillis(),
                        EventTypes.Operation.UPLOAD.getCode(),
                        fileName,
                        FileItemMapper.resolveFileHopperPath(localItem.getPath()).toString(),
                        Long.parseLong(localItem.getFileSize()),
                        LogRecord.Status.SUCCESS.getCode()));
                // A failed reference update is only logged; the upload still counts as successful.
                if (!SyncDatabaseManager.INSTANCE.addReferenceLocalItem(localItem)) {
                    LOGGER.warn("{} uploaded but could not be updated to the referece filesystem.", localItem.toString());
                }
            } else {
                EventLogger.INSTANCE.log(new LogRecord(System.currentTimeMillis(),
                        EventTypes.Operation.UPLOAD.getCode(),
                        fileName,
                        FileItemMapper.resolveFileHopperPath(localItem.getPath()).toString(),
                        Long.parseLong(localItem.getFileSize()),
                        LogRecord.Status.FAILED.getCode()));
            }
        } catch (UploadException ex) {
            EventLogger.INSTANCE.log(new LogRecord(System.currentTimeMillis(),
                    EventTypes.Operation.UPLOAD.getCode(),
                    fileName,
                    FileItemMapper.resolveFileHopperPath(localItem.getPath()).toString(),
                    Long.parseLong(localItem.getFileSize()),
                    LogRecord.Status.ERROR.getCode()));
            throw ex;
        } finally {
            if (chunks != null) {
                chunks.forEach(chunk -> chunk.delete());
            }
            SyncLock.FILE_LOCK.release(fullRemoteFilePath);
        }
        return null;
    }

    /**
     * Encrypts the file in chunks of ChunkSizes.Upload.DEFAULT_CHUNK_SIZE, cancelled when the
     * folder turns inactive.
     */
    private List<File> encryptChunks() {
        File originalFile = FileItemMapper.resolveFileHopperPath(localItem.getPath()).toFile();
        try {
            return FileCipher.INSTANCE.encryptFile(originalFile, ChunkSizes.Upload.DEFAULT_CHUNK_SIZE, encryptMonitor);
        } catch (IOException ex) {
            LOGGER.error("Could not encrypt.", ex);
        }
        return null;
    }

    /**
     * Cancels the upload as soon as the folder turns inactive; progress reports are ignored.
     */
    private class UploadMonitor implements CancelToken {

        @Override
        public boolean isCancelled() {
            return !syncFolder.isActive();
        }

        @Override
        public void onProgress(int i) {
        }
    }

    private class EncryptMonitor implements CancelToken {

        @Override
        public boolean isCancelled() {
            return !syncFolder.isActive();
        }

        @Override
        public void onProgress(int i) {
        }
    }
}
