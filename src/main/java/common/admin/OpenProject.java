/*
 * Shows one of the signed-in user's projects, named by the request variable projName: its
 * description, report type and data table. Below these come links to the refresh page and the
 * attrition-cutoff page, which carry the project's name, id and type as query parameters.
 */
package common.admin;

import com.ibm.bds.core.Log;

import common.util.Session;
import common.util.State;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.sql.SQLException;

/**
 * The project's page: what the Continue forms open, with the links to the project's pages.
 */
public class OpenProject extends AdminPg {

   public OpenProject(State state) {
      super(state);
   }

   public void exit() {
      String projName = state.getCgi().getVariableSingleValue("projName").trim();
      // The session's project state is cleared before the lookup, so a failed load leaves no
      // earlier project selected.
      Session.currentSession().clearProjectState();
      dbProject prj;
      try {
         // The lookup matches the signed-in user as owner, so a project of that name owned by
         // someone else fails here.
         prj = new dbProject(projName, new dbObject(state));
      } catch (SQLException e) {
         Log.ex(this, 8, "OpenProject.exit", e);
         adminHeader(msgCat.get("admin.openProjHdr"));
         System.out.println(msgCat.get("admin.dbConnectFailure"));
         return;
      }
      // The type is stored as a number in a string, and parseInt below needs exactly that after
      // trimming.
      String type = prj.getProjectType().trim();
      adminHeader(msgCat.get("admin.openProjHdr"));
      System.out.println("<h2> " + checkString(projName) + " </h2>");
      openTable(true);
      newTableRow();
      addTableData(msgCat.get("admin.projDescr"));
      addTableData(checkString(prj.getProjectDesc()));
      newTableRow();
      addTableData(msgCat.get("admin.projType"));
      addTableData(state.getReportDisplayName(Integer.parseInt(type)));
      newTableRow();
      addTableData(msgCat.get("admin.dataTable"));
      addTableData(prj.getAcctSumTbl());
      closeTable();

      // The name is URL-encoded and sent as both projName and projectName; the trimmed id and the
      // numeric type go in unchanged.
      String args = "&projName=" + enc(projName) + "&projectName=" + enc(projName)
            + "&projID=" + prj.getProjectID().trim() + "&projTypeID=" + type;
      System.out.println(p("<a href=\"Dispatcher?pageClass=common.admin.RefreshProjData&pageMethod=middle" + args
            + "\" target=MAIN>" + msgCat.get("admin.refreshProjHdr") + "</a>"));
      System.out.println(p("<a href=\"Dispatcher?pageClass=apps.telcoatt.modules.custfocus.PopFilter&pageMethod=entry" + args
            + "\" target=MAIN>" + msgCat.get("admin.attritCutoffLink") + "</a>"));
      footer();
   }

   /**
    * Form encoding in UTF-8, so a space in a name becomes '+'.
    */
   private static String enc(String s) {
      return URLEncoder.encode(s, StandardCharsets.UTF_8);
   }
}
