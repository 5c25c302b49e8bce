/*
 * Send-only message reporting one path's sync state as tab-separated text built in toString;
 * getHandlerClass throws.
 */
package com.ralvotec.sync.messaging;

import com.ralvotec.behavior.messaging.IMessage;
import com.ralvotec.behavior.messaging.MessageHandler;

import java.nio.file.Path;

public class SyncStateChangedMessage implements IMessage
{
  private static final String MESSAGE_MARKER = "sync_state\t";
  private static final String SYNCED_MARKER = "2\t";
  private static final String UNSYNCED_MARKER = "1\t";

  private final Path path;
  private final boolean synced;

  public SyncStateChangedMessage(Path path, boolean synced)
  {
    this.path = path;
    this.synced = synced;
  }

  @Override public Class<? extends MessageHandler> getHandlerClass()
  {
    throw new IllegalStateException("SyncStateChangedMessage is a message which is only sent, not received");
  }

  @Override public String toString()
  {
    // For a synced path "/a" this yields "sync_state\t2\t/a"; an unsynced one gives
    // "sync_state\t1\t/a".
    return MESSAGE_MARKER + (synced ? SYNCED_MARKER : UNSYNCED_MARKER) + path.toString();
  }
}
