/*
 * Controls the sync folder from a console process. Each controller call becomes a
 * SyncFolderCommand, which is sent over the application message bus, and the caller blocks until
 * the reply arrives. Every operation, the two queries included, goes through sendCommand. It pairs
 * the command message with a result waiter keyed by the message's request id. Sync events come
 * from a MessagingSyncEngine created along with the object. The two path-message getters always
 * throw, because a console never supplies those messages.
 */
package com.ralvotec.sync;

import com.ralvotec.behavior.messaging.IMessage;
import com.ralvotec.sync.messaging.SyncFolderCommand;
import com.ralvotec.sync.messaging.SyncFolderCommandMessage;
import com.ralvotec.sync.messaging.SyncFolderCommandResultWaiter;

import java.nio.file.Path;

import unnamed.AppContext;
import unnamed.SyncEventEngine;
import unnamed.SyncFolderController;
import unnamed.ThreadUtils;

public class ConsoleSyncFolderManager implements SyncFolderController {
    private final SyncEventEngine syncEngine = new MessagingSyncEngine();

    @Override
    public boolean enable() {
        return sendCommand(new SyncFolderCommand(SyncFolderCommand.Name.ENABLE));
    }

    @Override
    public boolean disable(Path syncFolderPath) {
        // Only the command name is sent; the path argument is not part of the command.
        return sendCommand(new SyncFolderCommand(SyncFolderCommand.Name.DISABLE));
    }

    @Override
    public synchronized boolean move(String oldParentPath, String newParentPath) {
        return sendCommand(new SyncFolderCommand(SyncFolderCommand.Name.MOVE, oldParentPath, newParentPath));
    }

    @Override
    public boolean isEnabled() {
        return sendCommand(new SyncFolderCommand(SyncFolderCommand.Name.IS_ENABLED));
    }

    @Override
    public boolean isWanted() {
        return sendCommand(new SyncFolderCommand(SyncFolderCommand.Name.IS_WANTED));
    }

    /**
     * Blocks the caller with no timeout: the loop ends only once the waiter reports a received
     * answer. The waiter's success flag then becomes the result of enable, disable, move,
     * isEnabled or isWanted.
     */
    private boolean sendCommand(SyncFolderCommand command) {
        SyncFolderCommandMessage commandMessage = new SyncFolderCommandMessage(command);
        SyncFolderCommandResultWaiter answerHandler = new SyncFolderCommandResultWaiter(commandMessage.getRequestId());
        // The waiter is registered before the command is sent, so a reply that arrives quickly
        // still finds a handler waiting for its request id.
        AppContext.instance.getMessageBus().register(answerHandler);
        AppContext.instance.getMessageBus().send(commandMessage);
        // Poll until the answer to the command has arrived
        while (!answerHandler.isReceived()) {
            ThreadUtils.waitBriefly();
        }
        return answerHandler.isSuccessful();
    }

    @Override
    public SyncEventEngine getSyncEngine() {
        return syncEngine;
    }

    public IMessage getSyncFolderPathLengthMessage() {
        throw new IllegalStateException(
            "syncFolderPathLengthMessage is not required in a Console context"
        );
    }

    public IMessage getSyncFolderPathMessage() {
        throw new IllegalStateException(
            "syncFolderPathMessage is not required in a Console context"
        );
    }
}
