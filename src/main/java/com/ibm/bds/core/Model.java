package com.ibm.bds.core;

/** The result of a building operation; its name is the settings' result name. */
public abstract class Model extends BDSObject
{
  protected Model(BDSMiningBase bds, String prefix)
  {
    m_contents = bds;
    name = bds.assignSettingsName(prefix);
  }
}
