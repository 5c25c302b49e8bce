package com.ralvotec.sync.messaging;

import com.ralvotec.behavior.messaging.Conversation;
import com.ralvotec.behavior.messaging.MessageHandler;
import com.ralvotec.model.SyncEvent;

import unnamed.SyncEventEngine;

/**
 * Forwards sync events from the event bus to the last conversation that asked for them.
 */
public class SyncEventHandler implements SyncEventEngine.Listener, MessageHandler<SyncEventHandlerMessage>
{
  private Conversation conversation;
  private SyncEvent lastEvent;

  /**
   * Replaces any earlier conversation, so only the latest requester gets later events. It is sent
   * lastEvent first, which may be null.
   */
  @Override public void handle(Conversation conversation, SyncEventHandlerMessage message)
  {
    this.conversation = conversation;
    conversation.send(new SyncEventMessage(lastEvent));
  }

  @Override public void onSyncEvent(SyncEvent event)
  {
    // only broadcast when the state changed
    if (lastEvent != null && lastEvent.equals(event))
      return;

    lastEvent = event;
    // The event is recorded even with no active conversation, so the next requester still receives
    // it.
    if (conversation != null && conversation.isActive())
    {
      conversation.send(new SyncEventMessage(event));
    }
  }
}
