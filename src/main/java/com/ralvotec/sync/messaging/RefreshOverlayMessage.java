/*
 * Send-only message whose wire text is its toString, "refresh " followed by the path, e.g.
 * "refresh /a/b"; getHandlerClass throws, so it can't be dispatched as an incoming message.
 */
package com.ralvotec.sync.messaging;

import com.ralvotec.behavior.messaging.IMessage;
import com.ralvotec.behavior.messaging.MessageHandler;

import java.nio.file.Path;

public class RefreshOverlayMessage implements IMessage
{
  private static final String MESSAGE_MARKER = "refresh ";
  private final Path path;

  public RefreshOverlayMessage(Path path)
  {
    this.path = path;
  }

  @Override public Class<? extends MessageHandler> getHandlerClass()
  {
    throw new IllegalStateException("RefreshOverlayMessage is a message which is only sent, not received");
  }

  @Override public String toString()
  {

    return MESSAGE_MARKER + path.toString();
  }
}
