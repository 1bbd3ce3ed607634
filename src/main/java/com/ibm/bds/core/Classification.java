package com.ibm.bds.core;

/** The output dataset of an ApplyClassificationModel. */
public class Classification extends Dataset
{
  Classification(BDSMiningBase bds, ApplyClassificationModel producer) { super(bds, "cls"); }
}
