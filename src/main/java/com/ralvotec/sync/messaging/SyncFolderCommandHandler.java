/*
 * Runs the named folder command on the app's sync folder controller and replies on the same
 * conversation with a SyncFolderCommandResultMessage carrying the request's id and the
 * controller's boolean, which lets a SyncFolderCommandResultWaiter for that id pick it up.
 */
package com.ralvotec.sync.messaging;

import com.ralvotec.behavior.messaging.Conversation;
import com.ralvotec.behavior.messaging.MessageHandler;

import unnamed.AppContext;
import unnamed.FileItemMapper;

/**
 * Handles actions such as Enabled, Disabled, etc.
 */
public class SyncFolderCommandHandler implements MessageHandler<SyncFolderCommandMessage>
{
  @Override public void handle(final Conversation conversation, SyncFolderCommandMessage message)
  {
    // A null command or command name throws NullPointerException here, and nothing is sent.
    switch (message.getCommand().getName())
    {
      case ENABLE:
        conversation.send(new SyncFolderCommandResultMessage(
            message.getRequestId(),
            AppContext.instance.getSyncFolderController().enable()));
        break;
      case DISABLE:
        // DISABLE passes the current sync directory, read at handling time, to the controller.
        conversation.send(new SyncFolderCommandResultMessage(
            message.getRequestId(),
            AppContext.instance.getSyncFolderController().disable(FileItemMapper.getFileHopperDirectory())));
        break;
      case IS_ENABLED:
        conversation.send(new SyncFolderCommandResultMessage(
            message.getRequestId(),
            AppContext.instance.getSyncFolderController().isEnabled()));
        break;
      case IS_WANTED:
        conversation.send(new SyncFolderCommandResultMessage(
            message.getRequestId(),
            AppContext.instance.getSyncFolderController().isWanted()));
        break;
      case MOVE:
        // MOVE is the only case that reads the command's old and new parent folder strings.
        conversation.send(new SyncFolderCommandResultMessage(
            message.getRequestId(),
            AppContext.instance.getSyncFolderController().move(
                message.getCommand().getOldParentFolder(),
                message.getCommand().getNewParentFolder())));
        break;
      // All five current names have cases, so this is reached only by a Name constant without one;
      // nothing is sent then.
      default:
        throw new IllegalArgumentException("Unknwon command name:" + message.getCommand().getName());
    }
  }
}
