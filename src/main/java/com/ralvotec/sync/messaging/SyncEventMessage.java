/*
 * JAXB-mapped message carrying one SyncEvent to SyncEventMessageHandler; the no-arg constructor
 * and setter let JAXB rebuild it.
 */
package com.ralvotec.sync.messaging;

import com.ralvotec.behavior.messaging.IMessage;
import com.ralvotec.model.SyncEvent;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * Informs caller about latest sync event.
 */
@XmlRootElement
public class SyncEventMessage implements IMessage
{
  /**
   * May be null: SyncEventHandler replies with its last seen event, which is null until the first
   * event arrives.
   */
  private SyncEvent syncEvent;

  public SyncEventMessage(){}
  public SyncEventMessage(SyncEvent syncEvent)
  {
    this.syncEvent = syncEvent;
  }

  public SyncEvent getSyncEvent()
  {
    return syncEvent;
  }

  public void setSyncEvent(SyncEvent syncEvent)
  {
    this.syncEvent = syncEvent;
  }

  @Override public Class<SyncEventMessageHandler> getHandlerClass()
  {
    return SyncEventMessageHandler.class;
  }
}
