package com.ibm.bds.core;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.sql.Connection;

/**
 * The caller's handle on one mining base, Preferences.miningBaseName, kept as a file of that name
 * under Preferences.imWorkingDirectory: opened when it exists, else made by createMiningBase().
 */
public class CoreContext
{
  private final Preferences prefs;
  private BDSMiningBase mb;
  private Connection connection;

  public CoreContext(Preferences prefs)
  {
    this.prefs = prefs;
    File f = file();
    if (!f.exists()) return;
    try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(f))) {
      mb = (BDSMiningBase) in.readObject();
    } catch (IOException | ClassNotFoundException e) {
      Log.ex(this, 8, "opening mining base " + f, e);
      throw new IMException("cannot open mining base " + prefs.miningBaseName);
    }
    attach();
  }

  private File file()
  {
    return new File(prefs.imWorkingDirectory == null ? "." : prefs.imWorkingDirectory, prefs.miningBaseName);
  }

  private void attach()
  {
    mb.workingDirectory = prefs.imWorkingDirectory;
    mb.connection = (connection != null) ? connection : prefs.connection();
  }

  /** The connection on which tables are read for datasets (else that of the preferences' database). */
  public void setConnection(Connection connection)
  {
    this.connection = connection;
    if (mb != null) attach();
  }

  /** A new, empty mining base (written by save()). */
  public void createMiningBase()
  {
    mb = new BDSMiningBase();
    attach();
  }

  public BDSMiningBase getMiningBase()
  {
    if (mb == null) throw new IMException("no mining base " + prefs.miningBaseName);
    return mb;
  }

  /** Goes into the names assigned from now on. */
  public void setUniquifier(String uniquifier) { getMiningBase().setUniquifier(uniquifier); }

  /** A dataset for the table userName.table of the database dbName. */
  public Dataset importRDBData(String dbName, String userName, String table)
  {
    Log.note(this, "import " + dbName + " " + userName + "." + table);
    Dataset ds = new Dataset(getMiningBase(), userName, table);
    getMiningBase().add(ds);
    return ds;
  }

  /** The object of that name, or null. */
  public BDSObject getObjectIfExists(String name) { return getMiningBase().find(name); }

  public void save()
  {
    File f = file();
    f.getAbsoluteFile().getParentFile().mkdirs();
    try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(f))) {
      out.writeObject(getMiningBase());
    } catch (IOException e) {
      Log.ex(this, 8, "saving mining base " + f, e);
      throw new IMException("cannot save mining base " + prefs.miningBaseName);
    }
  }

  /** Lets go of the mining base without saving it. */
  public void close()
  {
    mb = null;
    connection = null;
  }

  public void deleteMiningBase()
  {
    if (!file().delete()) throw new IMException("cannot delete mining base " + prefs.miningBaseName);
    mb = null;
  }
}
