/*
 * Holds the services the running program shares, reached through the static instance once it is
 * assigned. Settings and the bus are fixed at construction. The sync folder controller is set
 * later, stays null until then, and is volatile so other threads see the update.
 */
package unnamed;

import com.ralvotec.behavior.messaging.MessageBus;

/**
 * What the running program shares: its settings, its message bus and its sync folder controller.
 */
public class AppContext {
    public static AppContext instance;

    private final Settings settings;
    private final MessageBus messageBus;
    private volatile SyncFolderController syncFolderController;

    public AppContext(Settings settings, MessageBus messageBus) {
        this.settings = settings;
        this.messageBus = messageBus;
    }

    public Settings getSettings() {
        return settings;
    }

    public MessageBus getMessageBus() {
        return messageBus;
    }

    public SyncFolderController getSyncFolderController() {
        return syncFolderController;
    }

    public void setSyncFolderController(SyncFolderController syncFolderController) {
        this.syncFolderController = syncFolderController;
    }
}
