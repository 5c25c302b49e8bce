/*
 * Turns the sync folder on as a Callable that returns true on success and false when a
 * prerequisite fails. It first publishes an in-progress sync event and checks prerequisites. It
 * then prepares the root folder, marks the folder active, registers listeners and reconciles
 * remote state. After preparing checksums and the reference filesystem, it creates and starts the
 * five sync engines. The checksum and reference-filesystem failures throw IllegalStateException
 * instead of returning false.
 */
package unnamed;

import com.ralvotec.model.SyncEvent;
import com.ralvotec.settings.model.SettingName;
import com.ralvotec.sync.SyncFolder;
import com.ralvotec.sync.messaging.SyncFolderPathLengthMessage;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.Callable;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class EnableSyncFolderTask implements Callable<Boolean> {

    private static final Logger LOGGER = LogManager.getLogger(EnableSyncFolderTask.class);

    public static final String TASK_NAME = "Enable Sync Folder Task";

    private final SyncFolder syncFolder;

    public EnableSyncFolderTask(SyncFolder syncFolder) {
        this.syncFolder = syncFolder;
    }

    @Override
    public Boolean call() throws Exception {
        AppContext.instance.getSyncFolderController().getSyncEngine().notifySyncEvent(SyncEvent.IN_PROGRESS);

        // On failure the DISABLED event replaces the IN_PROGRESS one sent above, so observers are
        // not left in progress.
        if (!checkPrerequisites()) {
            LOGGER.warn("Prerequisites not met. Sync folder could not be enabled.");
            AppContext.instance.getSyncFolderController().getSyncEngine().notifySyncEvent(SyncEvent.DISABLED);
            return false;
        }
        FolderCreator.customizeFolder(FileItemMapper.getFileHopperDirectory(), AppConfig.Paths.Resources.Icons.SYNC_FOLDER_ICON, "FileHopper", AppInfo.product.getDescription());
        SyncStateNotifier.INSTANCE.markSynced(FileItemMapper.getFileHopperDirectory().resolve("desktop.ini"));
        AppContext.instance.getMessageBus().send(new SyncFolderPathLengthMessage());
        // The folder is marked active before any engine starts; the transfer tasks check isActive
        // and return early while it is false.
        syncFolder.setActive(true);
        SyncFolderListeners.INSTANCE.register(syncFolder);
        RemoteFilesystemSync.INSTANCE.reconcile(syncFolder);
        if (!ChecksumCalculator.INSTANCE.ensureRemoteChecksums()) {
            throw new IllegalStateException("Could not initialize remote checksum.");
        }
        // Short-circuit: the reference filesystem is initialized only after a successful reset,
        // and a failure of either throws.
        if (!SyncDatabaseManager.INSTANCE.resetReferenceFilesystem() || !SyncDatabaseManager.INSTANCE.initReferenceFilesystem()) {
            throw new IllegalStateException("Could not initialize reference filesystem");
        }
        syncFolder.setChecksumEngine(new ChecksumSyncEngine(syncFolder));
        syncFolder.setDeleteRemoteEngine(new DeleteRemoteEngine(syncFolder));
        syncFolder.setDeleteLocalEngine(new DeleteLocalEngine(syncFolder));
        syncFolder.setDownloadEngine(new DownloadEngine(syncFolder));
        syncFolder.setUploadEngine(new UploadEngine(syncFolder));
        // Engines start in a different order from their creation: upload starts before download.
        syncFolder.getChecksumEngine().start();
        syncFolder.getDeleteRemoteEngine().start();
        syncFolder.getDeleteLocalEngine().start();
        syncFolder.getUploadEngine().start();
        syncFolder.getDownloadEngine().start();
        LOGGER.trace("Sync Folder Enabled");
        return true;
    }

    /**
     * Returns false at the first failed check: already enabled, not wanted, not registered, a
     * parent setting that is missing or not a directory, or a root folder that cannot be ensured.
     * The root folder is refreshed only when every check passes.
     */
    private boolean checkPrerequisites() {
        if (AppContext.instance.getSyncFolderController().isEnabled()) {
            LOGGER.warn("Sync Folder is enabled");
            return false;
        }
        if (!AppContext.instance.getSyncFolderController().isWanted()) {
            LOGGER.warn("Disabled by user");
            return false;
        }
        if (!AccountSettings.INSTANCE.isRegistered()) {
            LOGGER.warn("User not registered");
            return false;
        }
        Path syncFolderParent = Paths.get(AppContext.instance.getSettings().getSetting(SettingName.SYNC_FOLDER_PARENT).getValue());
        if (!syncFolderParent.toFile().exists() || !syncFolderParent.toFile().isDirectory()) {
            LOGGER.warn("Sync Folder parent does not exist or is not a directory: " + syncFolderParent.toString());
            return false;
        }
        Path rootPath = FileItemMapper.getFileHopperDirectory();
        LOGGER.trace("Ensuring root folder exists {}...", rootPath.toString());
        if (!FileUtils.ensureDirectoryExists(rootPath)) {
            LOGGER.warn("Could not create Sync Folder");
            return false;
        }
        FileUtils.refreshFolder(rootPath, true);
        return true;
    }
}
