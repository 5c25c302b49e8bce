/*
 * Passes sync events to a single listener. initialize creates a SyncEventHandler, stores it as the
 * listener and registers it on the application message bus. notifySyncEvent forwards each event to
 * that listener while holding the object's lock. initialize must run before notifySyncEvent, since
 * until then no listener is set.
 */
package com.ralvotec.sync;

import com.ralvotec.model.SyncEvent;
import com.ralvotec.sync.messaging.SyncEventHandler;

import unnamed.AppContext;
import unnamed.SyncEventEngine;

public class BusSyncEngine implements SyncEventEngine {
    private SyncEventEngine.Listener syncEventHandler;

    @Override
    public void initialize() {
        SyncEventHandler messageHandler = new SyncEventHandler();
        this.syncEventHandler = messageHandler;
        AppContext.instance.getMessageBus().register(messageHandler);
    }

    public void setSyncEventHandler(SyncEventEngine.Listener syncEventHandler) {
        this.syncEventHandler = syncEventHandler;
    }

    @Override
    public synchronized void notifySyncEvent(SyncEvent syncEvent) {
        syncEventHandler.onSyncEvent(syncEvent);
    }
}
