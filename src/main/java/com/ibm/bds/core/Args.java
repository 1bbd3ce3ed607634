package com.ibm.bds.core;

import java.io.Serializable;

import unnamed.IDMSettings;

/** The arguments of an operation; the operation hands them the engine settings it made. */
public class Args implements Cloneable, Serializable
{
  protected IDMSettings settings;

  public Args copy()
  {
    try {
      return (Args) clone();
    } catch (CloneNotSupportedException e) {
      throw new InternalError(e);
    }
  }

  void setSettings(IDMSettings settings) { this.settings = settings; }
}
