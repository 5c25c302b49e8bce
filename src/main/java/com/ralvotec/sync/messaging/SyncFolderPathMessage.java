/*
 * Send-only message whose toString gives "ifolder_path " plus the sync directory's path, read each
 * time toString runs; getHandlerClass throws because it is never dispatched as incoming.
 */
package com.ralvotec.sync.messaging;

import com.ralvotec.behavior.messaging.IMessage;
import com.ralvotec.behavior.messaging.MessageHandler;

import unnamed.FileItemMapper;

public class SyncFolderPathMessage implements IMessage
{
  private static final String MESSAGE_MARKER = "ifolder_path ";
  private static final String RESET_MARKER = "\tresexp";

  @Override public Class<? extends MessageHandler> getHandlerClass()
  {
    throw new IllegalStateException("SyncFolderPathMessage is a message which is only sent, not received");
  }

  @Override public String toString()
  {

    return MESSAGE_MARKER + FileItemMapper.getFileHopperDirectory().toString();
  }
}
