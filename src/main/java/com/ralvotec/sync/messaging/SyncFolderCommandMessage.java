/*
 * JAXB-mapped request wrapping a SyncFolderCommand with a process-wide request id;
 * SyncFolderCommandHandler copies that id into its reply and SyncFolderCommandResultWaiter matches
 * on it.
 */
package com.ralvotec.sync.messaging;

import com.ralvotec.behavior.messaging.IMessage;

import java.util.concurrent.atomic.AtomicLong;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * A message carrying a command, which might return a boolean result, or may not.
 */
@XmlRootElement
public class SyncFolderCommandMessage implements IMessage
{
  /**
   * Shared by all instances in the JVM; getAndIncrement hands out 0, 1, 2 and so on, each once,
   * even across threads.
   */
  private static final AtomicLong requestCounter = new AtomicLong();

  private long requestId;
  private SyncFolderCommand command;

  /**
   * Leaves requestId 0 and command null; JAXB then fills both through the setters.
   */
  public SyncFolderCommandMessage()
  {
    // required for jaxb
  }

  public SyncFolderCommandMessage(SyncFolderCommand command)
  {
    this();
    this.requestId = requestCounter.getAndIncrement();
    this.command = command;
  }

  @XmlAttribute
  public long getRequestId()
  {
    return requestId;
  }

  public void setRequestId(long requestId)
  {
    this.requestId = requestId;
  }

  @XmlElement
  public SyncFolderCommand getCommand()
  {
    return command;
  }

  public void setCommand(SyncFolderCommand command)
  {
    this.command = command;
  }

  @Override public Class<SyncFolderCommandHandler> getHandlerClass()
  {
    return SyncFolderCommandHandler.class;
  }
}
