package com.ibm.bds.db;

import com.ibm.bds.core.Log;

/** Times the database layer's steps: startTiming, then elapsedTime writes the time (level 32). */
public class DBTiming
{
    private static final ThreadLocal<Object> timer = new ThreadLocal<Object>();

    public static void startTiming()
    {
        timer.set(Log.stime("com.ibm.bds.db.DB", "timing"));
    }

    public static void elapsedTime(String what)
    {
        if (timer.get() != null)
            Log.etime("com.ibm.bds.db.DB", what, timer.get());
    }
}
