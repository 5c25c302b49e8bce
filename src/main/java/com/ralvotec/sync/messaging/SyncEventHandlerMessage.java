package com.ralvotec.sync.messaging;

import com.ralvotec.behavior.messaging.IMessage;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * Handler should respond with last known sync state.
 */
@XmlRootElement
public class SyncEventHandlerMessage implements IMessage
{
  /**
   * SyncEventHandler answers with the last known event and keeps this conversation for later
   * events.
   */
  @Override public Class<SyncEventHandler> getHandlerClass()
  {
    return SyncEventHandler.class;
  }
}
