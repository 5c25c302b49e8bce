/*
 * Send-only message whose toString gives "ifolder_path_length " plus the character count of the
 * sync directory's path at that moment, e.g. "ifolder_path_length 4" for "/a/b".
 */
package com.ralvotec.sync.messaging;

import com.ralvotec.behavior.messaging.IMessage;
import com.ralvotec.behavior.messaging.MessageHandler;

import unnamed.FileItemMapper;

public class SyncFolderPathLengthMessage implements IMessage
{
  private static final String MESSAGE_MARKER = "ifolder_path_length ";

  @Override public Class<? extends MessageHandler> getHandlerClass()
  {
    throw new IllegalStateException("SyncFolderPathLengthMessage is a message which is only sent, not received");
  }

  @Override public String toString()
  {

    return MESSAGE_MARKER + FileItemMapper.getFileHopperDirectory().toString().length();
  }
}
