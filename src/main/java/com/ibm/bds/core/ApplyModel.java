package com.ibm.bds.core;

/** Applies a model to an input dataset. */
public abstract class ApplyModel extends Operation
{
  protected Dataset inputData;
}
