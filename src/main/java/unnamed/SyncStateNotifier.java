/*
 * Remembers the last reported sync state of each path and announces changes on the app's message
 * bus. Each change sends a state-changed message followed by an overlay refresh for that path. A
 * repeated report of the same state sends nothing.
 */
package unnamed;

import com.ralvotec.sync.messaging.RefreshOverlayMessage;
import com.ralvotec.sync.messaging.SyncStateChangedMessage;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

public enum SyncStateNotifier {
    INSTANCE;

    /**
     * Keys are path strings, so two spellings of the same location are tracked apart.
     */
    private final Map<String, Boolean> syncedByPath = new HashMap<>();

    public void markSynced(String path) {
        markSynced(Paths.get(path));
    }

    public void markUnsynced(String path) {
        markUnsynced(Paths.get(path));
    }

    public void markSynced(Path path) {
        setSyncState(path, true);
    }

    public void markUnsynced(Path path) {
        setSyncState(path, false);
    }

    /**
     * Synchronized so that the check and the update of the map happen together; the first report
     * for a path always sends.
     */
    public synchronized void setSyncState(Path path, boolean synced) {
        Boolean lastKnownSyncedState = syncedByPath.get(path.toString());

        // Only notify the driver and the tray when the state actually changes
        if (lastKnownSyncedState == null || lastKnownSyncedState != synced) {
            AppContext.instance.getMessageBus().send(new SyncStateChangedMessage(path, synced));
            AppContext.instance.getMessageBus().send(new RefreshOverlayMessage(path));

            syncedByPath.put(path.toString(), synced);
        }
    }
}
