package com.ibm.bds.core;

import java.util.Vector;

/** A prediction model; what it knows comes from the BuildPredictionModel that builds it. */
public class PredictionModel extends Model
{
  private final BuildPredictionModel builder;

  PredictionModel(BDSMiningBase bds, BuildPredictionModel builder)
  {
    super(bds, "pmm");
    this.builder = builder;
  }

  protected Vector getActiveFields() { return builder.getActiveFields(); }

  protected int getPredType() { return builder.getPredType(); }

  protected boolean isValidApply(ApplyModelArgs args) { return builder.isValidApply(args); }
}
