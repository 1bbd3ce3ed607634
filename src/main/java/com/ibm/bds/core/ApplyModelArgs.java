package com.ibm.bds.core;

/** Arguments of applying a model: the reference fields, the score field, run in parallel or not. */
public class ApplyModelArgs extends Args
{
  public String[] referenceFields;
  public String scoreField;
  public boolean runParallel;

  public boolean getRunParallel() { return runParallel; }
}
