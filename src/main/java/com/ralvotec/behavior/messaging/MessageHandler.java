/*
 * Handles a decoded message and can reply on the conversation it came from.
 */
package com.ralvotec.behavior.messaging;

public interface MessageHandler<T extends IMessage> {
    void handle(Conversation conversation, T message);
}
