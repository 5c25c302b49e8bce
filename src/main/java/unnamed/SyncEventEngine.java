package unnamed;

import com.ralvotec.model.SyncEvent;

/**
 * Carries sync events from the sync folder to its listener.
 */
public interface SyncEventEngine {

    interface Listener {
        void onSyncEvent(SyncEvent event);
    }

    void initialize();

    void notifySyncEvent(SyncEvent syncEvent);

    void setSyncEventHandler(Listener syncEventHandler);
}
