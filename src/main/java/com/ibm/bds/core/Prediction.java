package com.ibm.bds.core;

/** The output dataset of an ApplyPredictionModel. */
public class Prediction extends Dataset
{
  Prediction(BDSMiningBase bds, ApplyPredictionModel producer) { super(bds, "prd"); }
}
