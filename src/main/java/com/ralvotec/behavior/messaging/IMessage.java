package com.ralvotec.behavior.messaging;

/**
 * A message on the bus. A received message goes to each registered handler of its handler class.
 */
public interface IMessage {
    Class<? extends MessageHandler> getHandlerClass();
}
