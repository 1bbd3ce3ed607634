package apps.telcoatt.modules.dataprep;

import com.ibm.bds.core.Log;

import common.util.State;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * The project's data-preparation rules, kept in dprep_rule_info: each recodes a value
 * (old_value, null for a missing one) of a column (chrn_attr) to new_value. They are
 * applied, in rule_id order, to the project's table.
 */
public class ApplyRules {

   private final String table;
   private final Connection conn;
   private final int projID;

   public ApplyRules(State state, String table, Connection conn, String projID) {
      this.table = table;
      this.conn = conn;
      this.projID = Integer.parseInt(projID.trim());
   }

   /** True when the project has rules. */
   public boolean ifTablesExist() throws SQLException {
      PreparedStatement ps = conn.prepareStatement("select count(*) from dprep_rule_info where project_id = ?");
      try {
         ps.setInt(1, projID);
         ResultSet rs = ps.executeQuery();
         rs.next();
         return rs.getInt(1) > 0;
      } finally {
         ps.close();
      }
   }

   /** Applies every rule to the table; "applyRulesDel" then deletes them. */
   public void applyAllRules(String applyRule) throws SQLException {
      PreparedStatement ps = conn.prepareStatement(
            "select chrn_attr, old_value, new_value from dprep_rule_info where project_id = ? order by rule_id");
      try {
         ps.setInt(1, projID);
         ResultSet rs = ps.executeQuery();
         while (rs.next()) {
            String column = rs.getString(1).trim();
            String oldValue = rs.getString(2);
            PreparedStatement upd = conn.prepareStatement("update " + table + " set " + column + " = ? where "
                  + column + (oldValue == null ? " is null" : " = ?"));
            try {
               upd.setString(1, rs.getString(3));
               if (oldValue != null)
                  upd.setString(2, oldValue);
               Log.note(this, "rule on " + column + ": " + upd.executeUpdate() + " rows");
            } finally {
               upd.close();
            }
         }
      } finally {
         ps.close();
      }
      if (applyRule.equals("applyRulesDel"))
         deleteAllRules(applyRule);
   }

   /** Deletes the project's rules. */
   public void deleteAllRules(String applyRule) throws SQLException {
      PreparedStatement ps = conn.prepareStatement("delete from dprep_rule_info where project_id = ?");
      try {
         ps.setInt(1, projID);
         ps.executeUpdate();
      } finally {
         ps.close();
      }
   }
}
