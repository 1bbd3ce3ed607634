package com.ibm.bds.core;

import java.io.Serializable;

/** A named object of a mining base; saved with it. */
public abstract class BDSObject implements Serializable
{
  protected String name;
  protected BDSMiningBase m_contents;

  public void setName(String newName)
  {
    imRename(newName);
    name = newName;
  }

  /** Renames the engine's object, if it keeps one under this name. */
  protected void imRename(String newName) {}

  public String toString() { return name; }
}
