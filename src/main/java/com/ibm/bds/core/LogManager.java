package com.ibm.bds.core;

import java.io.Serializable;

/**
 * Holds a process's trace mask: a message is written when the mask has the message's level bit.
 * Serializable, so that BDSControl can fetch an application server's manager, change it and send it
 * back.
 */
public class LogManager implements Serializable
{
  private static final long serialVersionUID = 1L;

  /** Errors (8) and major notes (4). */
  public static final int LEVEL_ONE = 4 | 8;
  /** Level one plus the level-two notes (16). */
  public static final int LEVEL_TWO = LEVEL_ONE | 16;
  /** Level two plus the level-three notes (64). */
  public static final int LEVEL_THREE = LEVEL_TWO | 64;
  /** Every level the program's messages use, timing and page traces included. */
  public static final int ALL_LEVELS = 0xFFFF;
  /** Every bit. */
  public static final int EXTREME = -1;
  /** Level one plus the timing (32), entry/exit (128) and page (256) traces. */
  public static final int DEVELOPMENT = LEVEL_ONE | 32 | 128 | 256;

  private int traceMask = LEVEL_ONE;

  /** Takes the mask as a number (decimal, or 0x hex); a value that is no number leaves it as it is. */
  public void setTraceLevel(String level)
  {
    try {
      traceMask = Integer.decode(level.trim());
    } catch (RuntimeException e) {
      Log.warn(this, "trace level '" + level + "' is not a number; kept " + traceMask);
    }
  }

  public int getTraceLevel() { return traceMask; }

  public boolean isTraced(int level) { return (traceMask & level) != 0; }

  public void levelOneSupport() { traceMask = LEVEL_ONE; }

  public void levelTwoSupport() { traceMask = LEVEL_TWO; }

  public void levelThreeSupport() { traceMask = LEVEL_THREE; }

  public void allLevels() { traceMask = ALL_LEVELS; }

  public void extreme() { traceMask = EXTREME; }

  public void development() { traceMask = DEVELOPMENT; }

  public String toString() { return "LogManager[traceMask=" + traceMask + "]"; }
}
