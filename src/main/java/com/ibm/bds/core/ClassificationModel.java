package com.ibm.bds.core;

import java.util.Vector;

/** A classification model; what it knows comes from the Classify that builds it. */
public class ClassificationModel extends Model
{
  private final Classify builder;

  ClassificationModel(BDSMiningBase bds, Classify builder)
  {
    super(bds, "clm");
    this.builder = builder;
  }

  protected Vector getActiveFields() { return builder.getActiveFields(); }

  protected int getClfType() { return builder.classificationArgs.idmClfType(); }
}
