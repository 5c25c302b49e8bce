/*
 * Turns a sync folder off after a controller check. It marks the folder inactive, stops and joins
 * its five engines, drops their references, sends a DISABLED event and records the disabled status
 * for the folder path. It returns false only when the controller reports sync as disabled; in that
 * case the DISABLED event is still sent and nothing else changes.
 */
package unnamed;

import com.ralvotec.model.SyncEvent;
import com.ralvotec.sync.SyncFolder;

import java.nio.file.Path;
import java.util.concurrent.Callable;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class DisableSyncFolderTask implements Callable<Boolean> {
    
    private static final Logger LOGGER = LogManager.getLogger(DisableSyncFolderTask.class);
    
    public static final String TASK_NAME = "Disable Sync Folder Task";
    
    private final SyncFolder syncFolder;
    private final Path syncFolderPath;
    
    public DisableSyncFolderTask(SyncFolder syncFolder, Path syncFolderPath) {
        this.syncFolder = syncFolder;
        this.syncFolderPath = syncFolderPath;
    }
    
    @Override
    public Boolean call() throws Exception {
        if (!checkPrerequisites()) {
            LOGGER.warn("Prerequisites not met. Sync folder could not be disabled.");
            return false;
        }
        
        // Marked inactive first, so engine iterations and tasks that check isActive stop starting
        // new work while the engines wind down.
        syncFolder.setActive(false);
        
        // Every stopAndJoin call finishes before any engine reference is cleared below.
        syncFolder.getChecksumEngine().stopAndJoin();        
        syncFolder.getDownloadEngine().stopAndJoin();
        syncFolder.getUploadEngine().stopAndJoin();
        syncFolder.getDeleteRemoteEngine().stopAndJoin();
        syncFolder.getDeleteLocalEngine().stopAndJoin();
        
        syncFolder.setChecksumEngine(null);
        syncFolder.setDownloadEngine(null);
        syncFolder.setUploadEngine(null);
        syncFolder.setDeleteLocalEngine(null);
        syncFolder.setDeleteRemoteEngine(null);
        
        AppContext.instance.getSyncFolderController()
                .getSyncEngine().notifySyncEvent(SyncEvent.DISABLED);
        
        FolderCreator.updateFolderStatus(
                syncFolderPath, 
                AppConfig.FolderStatus.DISABLED, 
                AccountSettings.INSTANCE.getMachineIdentifier().getValue());
        
        LOGGER.trace("Sync Folder Disabled");
        return true;
    }
    
    private boolean checkPrerequisites() {
        // A disabled controller means there is nothing to do. The DISABLED event is still sent so
        // listeners see the current state.
        if (!AppContext.instance.getSyncFolderController().isEnabled()) {
            LOGGER.warn("Sync Folder is disabled");
            AppContext.instance.getSyncFolderController()
                .getSyncEngine().notifySyncEvent(SyncEvent.DISABLED);
            return false;
        }
        
        return true;        
    }
}
