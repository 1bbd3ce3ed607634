package com.ibm.bds.core;

/** A failure of the program's own logic, such as a name that is not found. */
public class BDSException extends RuntimeException
{
  public BDSException(String message) { super(message); }
}
