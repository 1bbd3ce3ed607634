package com.ibm.bds.core;

import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * The program's trace log. Each message carries a level bit; it is written to System.err (time,
 * thread, the caller's class, text) when the process's LogManager traces that bit. err and ex are
 * always written; ex adds the stack trace.
 */
public class Log
{
  public static final int NOTE = 4;
  public static final int WARN = 8;
  public static final int TIMING = 32;
  public static final int ENTRY_EXIT = 128;

  private static LogManager manager = new LogManager();

  public static LogManager getManager() { return manager; }

  public static void setManager(LogManager mgr) { manager = mgr; }

  public static void entry(Object who, String method) { write(who, ENTRY_EXIT, "entry " + method); }

  public static void exit(Object who, String method) { write(who, ENTRY_EXIT, "exit " + method); }

  public static void note(Object who, String text) { write(who, NOTE, text); }

  public static void note(Object who, int level, String... texts) { write(who, level, String.join(" ", texts)); }

  /** A note traced under either of two levels. */
  public static void note(Object who, int level, int otherLevel, String text) { snote(who, level, otherLevel, text); }

  /** A note traced under either of two levels. */
  public static void snote(Object who, int level, int otherLevel, String text) { write(who, level | otherLevel, text); }

  public static void warn(Object who, String text) { write(who, WARN, "warning: " + text); }

  public static void err(Object who, String text) { print(who, "error: " + text); }

  public static void err(Object who, String text, int status) { print(who, "error: " + text + " (status " + status + ")"); }

  public static void ex(Object who, int level, String text, Throwable t)
  {
    synchronized (Log.class) {
      print(who, "exception: " + text + ": " + t);
      t.printStackTrace(System.err);
    }
  }

  /** Starts a timer; etime writes the time since then. */
  public static Object stime(Object who, String what)
  {
    write(who, TIMING, "start " + what);
    return Long.valueOf(System.currentTimeMillis());
  }

  public static void etime(Object who, String what, Object timer)
  {
    if (manager.isTraced(TIMING))
      print(who, "end " + what + ": " + (System.currentTimeMillis() - ((Long) timer).longValue()) + " ms");
  }

  private static void write(Object who, int level, String text)
  {
    if (manager.isTraced(level)) print(who, text);
  }

  private static synchronized void print(Object who, String text)
  {
    String name = (who == null) ? "-" : (who instanceof Class) ? ((Class) who).getName()
      : (who instanceof String) ? (String) who : who.getClass().getName();
    PrintStream err = System.err;
    err.println(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date()) + " ["
      + Thread.currentThread().getName() + "] " + name + ": " + text);
  }
}
