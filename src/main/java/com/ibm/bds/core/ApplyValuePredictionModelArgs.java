package com.ibm.bds.core;

import unnamed.IDMPredictionSettings;
import unnamed.IdmString;

/** The arguments of applying a value prediction model, rebuilt from its stored settings. */
public class ApplyValuePredictionModelArgs extends ApplyPredictionModelArgs
{
  public ApplyValuePredictionModelArgs(IDMPredictionSettings settings)
  {
    Object[] v = BuildValuePredictionModelArgs.values(settings);
    referenceFields = BuildValuePredictionModelArgs.strings(v[10]);
    scoreField = ((IdmString) v[11]).svValue;
    setSettings(settings);
  }
}
