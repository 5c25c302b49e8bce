/*
 * JAXB value naming one folder control command, with the name and both parent folder strings
 * written as XML attributes through the getters.
 */
package com.ralvotec.sync.messaging;

import com.ralvotec.util.jaxb.JaxbObject;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlEnum;

/**
 * Represents control commands with optional parameters.
 */
public class SyncFolderCommand implements JaxbObject
{
  /**
   * Each name maps to one controller call in SyncFolderCommandHandler, which answers every one of
   * them with a boolean result.
   */
  public static @XmlEnum enum Name implements JaxbObject
  {
    ENABLE,
    DISABLE,
    MOVE,
    IS_ENABLED,
    IS_WANTED
  }

  private Name name;
  /**
   * Only MOVE reads the two parent folder fields; commands built with the one-argument constructor
   * leave them null.
   */
  private String oldParentFolder;
  private String newParentFolder;

  /**
   * JAXB needs this; it leaves every field null until the setters run.
   */
  public SyncFolderCommand()
  {
    // jaxb
  }

  public SyncFolderCommand(Name name)
  {
    this.name = name;
  }

  public SyncFolderCommand(Name name, String oldParentFolder, String newParentFolder)
  {
    this.name = name;
    this.oldParentFolder = oldParentFolder;
    this.newParentFolder = newParentFolder;
  }

  @XmlAttribute
  public Name getName()
  {
    return name;
  }

  public void setName(Name name)
  {
    this.name = name;
  }

  public void setNewParentFolder(String newParentFolder)
  {
    this.newParentFolder = newParentFolder;
  }

  public void setOldParentFolder(String oldParentFolder)
  {
    this.oldParentFolder = oldParentFolder;
  }

  @XmlAttribute
  public String getNewParentFolder()
  {
    return newParentFolder;
  }

  @XmlAttribute
  public String getOldParentFolder()
  {
    return oldParentFolder;
  }
}
