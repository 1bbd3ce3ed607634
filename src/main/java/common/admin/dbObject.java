package common.admin;

import com.ibm.bds.core.Log;
import com.ibm.bds.db.DB;

import common.util.State;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * SQL on the process's one database connection (DB.get()) for the pages of a request.
 */
public class dbObject {

   final State state;

   public dbObject(State state) {
      this.state = state;
   }

   public static Connection getConnection() {
      return DB.get().getConnection();
   }

   /** A System property: each process copies the settings there at start. */
   public static String getProperty(String key) {
      return System.getProperty(key);
   }

   public static void commit() throws SQLException {
      DB.get().commit();
   }

   public static void rollback() {
      try {
         getConnection().rollback();
      } catch (SQLException e) {
         Log.ex(dbObject.class, 8, "rollback", e);
      }
   }

   public Statement createStatement() throws SQLException {
      return DB.get().createStatement();
   }

   /** The rows of a query; the statement stays open with them. */
   public ResultSet runSelect(String sql) throws SQLException {
      return createStatement().executeQuery(sql);
   }

   public int executeStmt(String sql) throws SQLException {
      Statement s = createStatement();
      try {
         return s.executeUpdate(sql);
      } finally {
         s.close();
      }
   }

   public void setAutoCommit(boolean on) throws SQLException {
      DB.get().setAutoCommit(on);
   }

   /** The string as an SQL literal. */
   public String wrapString(String s) {
      return "'" + s.replace("'", "''") + "'";
   }
}
