/*
 * Holds what building a prediction model needs: fields used, predicted field, passes and
 * fractions.
 */
package com.ibm.bds.core;

/** Arguments of BuildPredictionModel. */
public class BuildPredictionModelArgs extends Args
{
  public String[] activeFields;
  public String[] supplementalFields;
  public String predictField;
  public int maxPasses;
  public int modelBuildFraction;
  public int modelTestFraction;
}
