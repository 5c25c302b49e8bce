package com.ralvotec.behavior.messaging;

/**
 * One connection of the message bus.
 */
public interface Conversation {
    void send(IMessage message);

    boolean isActive();

    void removeHandler(MessageHandler<?> handler);
}
