/*
 * Counts rows on the process's shared database, closing the statement whether or not the query
 * fails.
 */
package com.ibm.bds.db;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/** Small queries on the process's database. */
public class DBUtil
{
    /** count(column) of the table: "*" counts the rows. */
    public static int countRows(String user, String table, String column) throws SQLException
    {
        DB db = DB.get();
        // A database that could not be opened surfaces here as an SQLException.
        if (db == null)
            throw new SQLException("no database");
        Statement stmt = db.createStatement();
        try
        {
            // The column text goes into the SQL as is: "*" counts rows, while a column name counts
            // its non-null values.
            ResultSet rs = stmt.executeQuery(
                "select count(" + column + ") from " + db.qualifyTable(user, table));
            rs.next();
            return rs.getInt(1);
        }
        finally
        {
            stmt.close();
        }
    }

    public static boolean emptyTable(String user, String table) throws SQLException
    {
        return countRows(user, table, "*") == 0;
    }
}
