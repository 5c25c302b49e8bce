/*
 * Holds the first reply whose id matches its request; callers poll isReceived and then read
 * isSuccessful.
 */
package com.ralvotec.sync.messaging;

import com.ralvotec.behavior.messaging.Conversation;
import com.ralvotec.behavior.messaging.MessageHandler;

/**
 * Stores the first SyncFolderCommandResultMessage matching the request id, allowing caller to wait, then get the result.
 */
public class SyncFolderCommandResultWaiter implements MessageHandler<SyncFolderCommandResultMessage>
{
  private final long requestId;
  private volatile boolean received;
  private SyncFolderCommandResultMessage result;

  public SyncFolderCommandResultWaiter(long requestId)
  {
    this.requestId = requestId;
  }

  @Override public void handle(Conversation conversation, SyncFolderCommandResultMessage message)
  {
    if (requestId == message.getRequestId() && !received)
    {
      conversation.removeHandler(this);
      // result is assigned before the volatile write to received, so a thread that sees received
      // true also sees result.
      result = message;
      received = true;
    }
  }

  public boolean isReceived()
  {
    return received;
  }

  /**
   * Call only once isReceived returns true; before that result is null and this throws
   * NullPointerException.
   */
  public boolean isSuccessful()
  {
    return result.getSuccessful();
  }
}
