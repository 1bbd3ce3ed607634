package com.ibm.bds.core;

import com.ibm.bds.db.DB;

import java.sql.Connection;
import java.util.Hashtable;
import java.util.Vector;

/** What a CoreContext is opened with: the mining base, the engine's server and the databases. */
public class Preferences
{
  public String miningBaseName;
  public String imServerHost;
  public String imUserName;
  public String imPassword;
  /** Where mining bases are kept. */
  public String imWorkingDirectory;
  public String implicitTargetDatabase;
  public String implicitTargetSchema;

  private final Vector databases = new Vector();
  private final Hashtable dbUsers = new Hashtable();

  public void addDB(DB db) { databases.addElement(db); }

  /** The connection of the first database added, or null. */
  Connection connection() { return databases.isEmpty() ? null : ((DB) databases.firstElement()).getConnection(); }

  /** The user and password for the database dbName. */
  public void addDBUser(String dbName, String user, String passwd) { dbUsers.put(dbName, new String[] { user, passwd }); }
}
