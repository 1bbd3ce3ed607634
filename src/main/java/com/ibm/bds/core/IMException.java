package com.ibm.bds.core;

/** A failure reported by the mining engine (a negative status or an engine exception). */
public class IMException extends RuntimeException
{
  public IMException(String message) { super(message); }
}
