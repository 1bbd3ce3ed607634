/*
 * Forwards database-layer messages to Log under fixed level bits, all attributed to one name.
 */
package com.ibm.bds.db;

import com.ibm.bds.core.Log;

/** The database layer's trace: note_l1 major (4), note_l2 (16), note and note_l3 detail (64). */
public class DBLog
{
    /**
     * Log prints a String caller as given, so every message shows this name.
     */
    private static final String who = "com.ibm.bds.db.DB";

    public static void note_l1(String text) { Log.note(who, 4, text); }

    public static void note_l2(String text) { Log.note(who, 16, text); }

    public static void note_l3(String text) { Log.note(who, 64, text); }

    public static void note(String text) { Log.note(who, 64, text); }

    /**
     * Log.ex prints whatever the trace mask holds.
     */
    public static void error(Exception e, String text) { Log.ex(who, 8, text, e); }
}
