package common.admin;

import com.ibm.bds.core.Log;

import common.util.Page;
import common.util.Session;
import common.util.State;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Vector;

/**
 * The base of the administration pages.
 */
public class AdminPg extends Page {

   /** Set while the data-preparation rules are checked or applied. */
   protected boolean isApplyRules;

   public AdminPg(State state) {
      super(state);
      Session.currentSession().setState(state);
   }

   protected void adminHeader(String title) {
      basicHeader(title);
   }

   /**
    * Shows msg and a form listing the owner's projects (variable projName),
    * submitted to pageClass.pageMethod. Returns the number of projects listed,
    * -1 (with a message) when the owner has none or they can't be read.
    */
   protected int displayProjSelectionBox(String owner, String msg, String pageClass, String pageMethod,
         String target, String submitLabel, String clearLabel, boolean multiple) {
      Vector names = new Vector();
      try {
         PreparedStatement ps = dbObject.getConnection().prepareStatement(
               "select project_name from project_info where project_owner = ? order by project_name");
         try {
            ps.setString(1, owner);
            ResultSet rs = ps.executeQuery();
            while (rs.next())
               names.addElement(rs.getString(1).trim());
         } finally {
            ps.close();
         }
      } catch (SQLException e) {
         Log.ex(this, 8, "displayProjSelectionBox", e);
         System.out.println(msgCat.get("admin.dbConnectFailure"));
         return -1;
      }
      if (names.isEmpty()) {
         System.out.println(msgCat.get("admin.noProjects"));
         return -1;
      }
      System.out.println(msg);
      openForm("get", "Dispatcher", pageClass, pageMethod, target);
      System.out.println("<select name=\"projName\" size=5" + (multiple ? " multiple>" : ">"));
      for (int i = 0; i < names.size(); i++)
         System.out.println(addOption((String) names.elementAt(i), (String) names.elementAt(i)));
      System.out.println(closeSelect());
      System.out.println(p(input("submit", "Continue", submitLabel) + input("reset", "reset", clearLabel)));
      closeForm();
      return names.size();
   }
}
