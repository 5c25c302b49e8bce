/*
 * The console's ConsoleSyncFolderManager is one implementation; each action returns whether it
 * succeeded, and the console prints these booleans as its command results.
 */
package unnamed;

import com.ralvotec.behavior.messaging.IMessage;

import java.nio.file.Path;

/**
 * Enables, disables and moves the sync folder.
 */
public interface SyncFolderController {
    boolean enable();

    boolean disable(Path syncFolderPath);

    boolean move(String oldParentPath, String newParentPath);

    boolean isEnabled();

    boolean isWanted();

    SyncEventEngine getSyncEngine();

    IMessage getSyncFolderPathLengthMessage();

    IMessage getSyncFolderPathMessage();
}
