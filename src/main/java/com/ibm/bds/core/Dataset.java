package com.ibm.bds.core;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Vector;

import unnamed.IDMData;

/** Data of a mining base: a database table (its column names), or an operation's output. */
public class Dataset extends BDSObject
{
  private String table;
  private IDMData idmData;

  /** An output dataset: the engine's data named like the dataset, no fields yet. */
  protected Dataset(BDSMiningBase bds, String prefix)
  {
    m_contents = bds;
    name = bds.assignSettingsName(prefix);
    idmData = new IDMData(name, new Vector());
  }

  /** The table userName.table; its columns are read over the mining base's connection. */
  Dataset(BDSMiningBase bds, String userName, String table)
  {
    this(bds, "ds");
    this.table = userName + "." + table;
    underlyingDataChanged();
  }

  public IDMData getIDMData() { return idmData; }

  /** The table changed: reads its column names again. */
  public void underlyingDataChanged()
  {
    if (table == null) return;
    try (Statement st = m_contents.connection.createStatement();
         ResultSet rs = st.executeQuery("select * from " + table + " where 1=0")) {
      ResultSetMetaData md = rs.getMetaData();
      Vector fields = new Vector();
      for (int i = 1; i <= md.getColumnCount(); i++) fields.addElement(md.getColumnName(i));
      idmData = new IDMData(table, fields);
    } catch (SQLException e) {
      Log.ex(this, 8, "reading the columns of " + table, e);
      throw new BDSException("cannot read table " + table + ": " + e.getMessage());
    }
  }
}
