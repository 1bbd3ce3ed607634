package com.ibm.bds.core;

import unnamed.IDMBase;
import unnamed.IdmJniException;

/** A mining operation: engine settings kept under the operation's name, run by its mining base. */
public abstract class Operation extends BDSObject
{
  protected boolean runParallel;

  abstract void run();

  /** The engine's type code of the settings. */
  protected abstract int imType();

  /** Deletes the engine's settings; the engine's status. */
  protected abstract int imDelete() throws IdmJniException;

  protected abstract void delete();

  /** Joins the mining base (the apply operations set m_contents only here). */
  protected void addToMb(BDSMiningBase bds)
  {
    m_contents = bds;
    bds.add(this);
  }

  protected IDMBase getIDMMiningBase() { return m_contents.getIDM(); }
}
