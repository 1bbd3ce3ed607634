/*
 * Holds one project_info row and reads, inserts or deletes it over the connection from
 * dbObject.getConnection(). The constructor chosen decides how the row is found: by name and
 * signed-in user, by id, built in memory for insert, or left empty for getProjectIds. Loaded
 * values are kept as the database returns them, so callers trim fields such as the name and type.
 * The id, data table and attribute table are set only by load or by a successful insert.
 */
package common.admin;

import com.ibm.bds.core.CoreContext;
import com.ibm.bds.core.Log;

import common.util.CGI;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Vector;

/**
 * A project's row of project_info.
 */
public class dbProject {

   /**
    * Column values kept as strings; any a constructor leaves unset stay null.
    */
   private String id;
   private String name;
   private String desc;
   private String type;
   private String owner;
   private String acctSumTbl;
   private String attrInfoTab;
   private String mbaseExt;

   /** For queries over the projects. */
   public dbProject(dbObject cur) {
   }

   /** A new project of the signed-in user; insert writes it. */
   public dbProject(String name, String desc, String type, dbObject cur) {
      this.name = name;
      this.desc = desc;
      this.type = type;
      // The owner is the request's REMOTE_USER, read through User.
      this.owner = new User(cur.state).getUserName();
   }

   /** The signed-in user's project of that name. */
   public dbProject(String name, dbObject cur) throws SQLException {
      // Matching on the owner as well as the name means each user reaches only their own project
      // of that name.
      load("project_name = ? and project_owner = ?", name, new User(cur.state).getUserName());
   }

   public dbProject(int id, dbObject cur) throws SQLException {
      // Boxed so that load binds it through setObject as an integer.
      load("project_id = ?", Integer.valueOf(id));
   }

   /**
    * The where text holds one ? per value, bound in order from index 1; only the first matching
    * row is read, and no row throws with the first value, e.g. 'no project 42'.
    */
   private void load(String where, Object... values) throws SQLException {
      PreparedStatement ps = dbObject.getConnection().prepareStatement("select project_id, project_name, project_desc, "
            + "project_type, project_owner, acct_sum_tbl, attr_info_tab, mbase_ext from project_info where " + where);
      try {
         for (int i = 0; i < values.length; i++)
            ps.setObject(i + 1, values[i]);
         ResultSet rs = ps.executeQuery();
         if (!rs.next())
            throw new SQLException("no project " + values[0]);
         id = rs.getString(1);
         name = rs.getString(2);
         desc = rs.getString(3);
         type = rs.getString(4);
         owner = rs.getString(5);
         acctSumTbl = rs.getString(6);
         attrInfoTab = rs.getString(7);
         mbaseExt = rs.getString(8);
      } finally {
         ps.close();
      }
   }

   /** Writes the project's row, its data in ACCT_SUM<id>; false when it fails. */
   public boolean insert(String projId, String attrInfoTable) {
      try {
         PreparedStatement ps = dbObject.getConnection().prepareStatement("insert into project_info (project_id, project_name, "
               + "project_desc, project_type, project_owner, acct_sum_tbl, attr_info_tab) values (?, ?, ?, ?, ?, ?, ?)");
         try {
            // projId and type must parse as int; a NumberFormatException is not an SQLException,
            // so it reaches the caller rather than returning false.
            ps.setInt(1, Integer.parseInt(projId));
            ps.setString(2, name);
            ps.setString(3, desc);
            ps.setInt(4, Integer.parseInt(type));
            ps.setString(5, owner);
            // The data table name is derived from the id: projId 42 gives ACCT_SUM42.
            ps.setString(6, "ACCT_SUM" + projId);
            ps.setString(7, attrInfoTable);
            ps.executeUpdate();
         } finally {
            ps.close();
         }
      } catch (SQLException e) {
         Log.ex(this, 8, "insert into project_info", e);
         return false;
      }
      // Fields change only after the row is written, so a failed insert leaves the object as it
      // was.
      id = projId;
      acctSumTbl = "ACCT_SUM" + projId;
      attrInfoTab = attrInfoTable;
      return true;
   }

   /** The ids of the owner's projects. */
   public Vector getProjectIds(String projOwner) throws SQLException {
      Vector ids = new Vector();
      // With no ORDER BY, the ids come back as strings in no set order.
      PreparedStatement ps = dbObject.getConnection().prepareStatement("select project_id from project_info where project_owner = ?");
      try {
         ps.setString(1, projOwner);
         ResultSet rs = ps.executeQuery();
         while (rs.next())
            ids.addElement(rs.getString(1));
      } finally {
         ps.close();
      }
      return ids;
   }

   /** Deletes the project's row. */
   public void deleteProject() throws SQLException {
      PreparedStatement ps = dbObject.getConnection().prepareStatement("delete from project_info where project_id = ?");
      try {
         // Needs the id set by load or insert; on an object without one, parseInt throws.
         ps.setInt(1, Integer.parseInt(id));
         ps.executeUpdate();
      } finally {
         ps.close();
      }
   }

   /** Opens the project's mining base (its name plus the stored extension). */
   public CoreContext openMiningBase(CGI cgi) {
      // E.g. name 'sales ' with extension '_v2' gives 'sales_v2'; a null extension adds nothing.
      String mbName = name.trim() + (mbaseExt == null ? "" : mbaseExt.trim());
      CoreContext ctx = new CoreContext(Project.getCorePrefs(cgi, mbName));
      // The context uses the same connection as dbObject's queries.
      ctx.setConnection(dbObject.getConnection());
      return ctx;
   }

   public String getProjectID() { return id; }

   public String getProjectName() { return name; }

   public String getProjectDesc() { return desc; }

   public String getProjectType() { return type; }

   public String getProjectOwner() { return owner; }

   public String getAcctSumTbl() { return acctSumTbl; }

   public String getAttrInfoTab() { return attrInfoTab; }

   public String getMiningBaseExt() { return mbaseExt; }
}
