/*
 * Keeps the latest sync event and passes events to a listener that may be set later. initialize
 * registers a SyncEventMessageHandler on the message bus and sends a SyncEventHandlerMessage.
 * Setting the listener immediately replays the current event, which is DISABLED until one arrives,
 * so a late listener starts with the current state. Events that arrive while no listener is set
 * are only stored.
 */
package com.ralvotec.sync;

import com.ralvotec.model.SyncEvent;
import com.ralvotec.sync.messaging.SyncEventHandlerMessage;
import com.ralvotec.sync.messaging.SyncEventMessageHandler;

import unnamed.AppContext;
import unnamed.SyncEventEngine;

public class MessagingSyncEngine implements SyncEventEngine {
    private SyncEventEngine.Listener syncEventHandler;
    private SyncEvent currentEvent = SyncEvent.DISABLED;

    @Override
    public void initialize() {
        AppContext.instance.getMessageBus().register(new SyncEventMessageHandler());
        AppContext.instance.getMessageBus().send(new SyncEventHandlerMessage());
    }

    public synchronized void setSyncEventHandler(SyncEventEngine.Listener syncEventHandler) {
        this.syncEventHandler = syncEventHandler;
        notifySyncEvent(currentEvent);
    }

    @Override
    public synchronized void notifySyncEvent(SyncEvent syncEvent) {
        this.currentEvent = syncEvent;
        if (syncEventHandler != null) {
            this.syncEventHandler.onSyncEvent(syncEvent);
        }
    }
}
