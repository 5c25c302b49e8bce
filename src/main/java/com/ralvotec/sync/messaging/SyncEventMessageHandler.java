/*
 * On receipt, hands the carried sync event, null included, to the sync engine reached through the
 * AppContext singleton's folder controller.
 */
package com.ralvotec.sync.messaging;

import com.ralvotec.behavior.messaging.Conversation;
import com.ralvotec.behavior.messaging.MessageHandler;

import unnamed.AppContext;

public class SyncEventMessageHandler implements MessageHandler<SyncEventMessage>
{
  @Override public void handle(Conversation conversation, SyncEventMessage message)
  {
    AppContext.instance.getSyncFolderController().getSyncEngine().notifySyncEvent(message.getSyncEvent());
  }
}
