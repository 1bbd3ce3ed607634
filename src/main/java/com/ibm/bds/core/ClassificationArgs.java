package com.ibm.bds.core;

/** Arguments of Classify: the input fields and the field to classify. */
public class ClassificationArgs extends Args
{
  public String[] inputFields;
  public String classifyField;

  /** The engine's classification kind: one kind is used. */
  int idmClfType() { return 1; }
}
