package com.ibm.bds.db;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * The program's database: one connection per process (a DB_Oracle), opened on first use
 * from the settings. The statics live here, not in DB_Generic, because an interface's
 * statics are not inherited: DB_Oracle keeps its own instance getDefaultSchema().
 */
public interface DB
{
    /** The process's one database, opened on first use; null when it can't be opened. */
    static DB get()
    {
        synchronized (DB.class)
        {
            if (Shared.db == null)
            {
                try
                {
                    DB_Oracle db = new DB_Oracle();
                    db.openConnection();
                    Shared.db = db;
                }
                catch (SQLException e)
                {
                    DBLog.error(e, "can't open the database");
                }
            }
            return Shared.db;
        }
    }

    static String getDefaultSchema()
    {
        DB_Generic db = (DB_Generic) get();
        return db != null ? db.getDefaultSchema()
            : System.getProperty("database.user", "").toUpperCase();
    }

    static String qualifyTable(String table)
    {
        return getDefaultSchema() + "." + table;
    }

    /** Holds the process's connection. */
    class Shared
    {
        static DB_Generic db;
    }

    Connection getConnection();

    DatabaseMetaData getMetaData() throws SQLException;

    Statement createStatement() throws SQLException;

    void commit() throws SQLException;

    void setAutoCommit(boolean autoCommit) throws SQLException;

    /** True when the schema has a table or view of that name. */
    boolean tableExists(String schema, String table) throws SQLException;

    String getDatabaseName();

    String getUserName();

    boolean isDB2();

    boolean isOracle();

    String qualifyTable(String user, String table);

    Field[] getFields(String user, String table) throws SQLException;

    void copyTableNotLoggedInitially(String fromUser, String fromTableName,
        String toUser, String toTableName) throws SQLException;

    /** An SQL expression giving the date column as a day number. */
    String DateToInt(String fieldName);
}
