/*
 * Installs a JVM signal handler that calls a public no-argument method by reflection; obj may be
 * the Class itself or an instance whose class is searched.
 */
package com.ibm.bds.core;

import java.lang.reflect.Method;
import sun.misc.Signal;

/**
 * Calls a static method when the process gets a signal (2 = SIGINT, 15 = SIGTERM).
 */
public class CatchSignal
{
  public static void handleSignal(Object obj, String method, int signo)
  {
    try {
      final Method handler = ((obj instanceof Class) ? (Class) obj : obj.getClass()).getMethod(method);
      String name = (signo == 2) ? "INT" : (signo == 15) ? "TERM" : String.valueOf(signo);
      Signal.handle(new Signal(name), sig -> {
        try {
          handler.invoke(null);
        } catch (Exception e) {
          Log.ex(CatchSignal.class, 8, "signal handler " + method, e);
        }
      });
    } catch (Exception e) {
      // A missing method or a rejected signal name is logged, not thrown.
      Log.ex(CatchSignal.class, 8, "can't handle signal " + signo, e);
    }
  }
}
