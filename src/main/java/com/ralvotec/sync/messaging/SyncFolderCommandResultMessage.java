/*
 * Reply to a SyncFolderCommandMessage: it echoes that request's id and the boolean the controller
 * returned, and is routed to SyncFolderCommandResultWaiter, which keeps it only if the id matches.
 */
package com.ralvotec.sync.messaging;

import com.ralvotec.behavior.messaging.IMessage;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * A message carrying a result of a specific command.
 */
@XmlRootElement
public class SyncFolderCommandResultMessage implements IMessage
{
  private long requestId;
  private boolean successful;

  /**
   * JAXB rebuilds the message through this constructor and the two setters; both fields default to
   * 0 and false.
   */
  public SyncFolderCommandResultMessage()
  {
    // jaxb
  }

  public SyncFolderCommandResultMessage(long requestId, boolean successful)
  {
    this.requestId = requestId;
    this.successful = successful;
  }

  @XmlAttribute
  public void setRequestId(long requestId)
  {
    this.requestId = requestId;
  }

  public long getRequestId()
  {
    return requestId;
  }

  @XmlAttribute
  public void setSuccessful(boolean successful)
  {
    this.successful = successful;
  }

  public boolean getSuccessful()
  {
    return successful;
  }

  @Override public Class<SyncFolderCommandResultWaiter> getHandlerClass()
  {
    return SyncFolderCommandResultWaiter.class;
  }
}
