package common.admin;

import apps.telcoatt.modules.dataprep.ApplyRules;

import com.ibm.bds.core.BDSObject;
import com.ibm.bds.core.CoreContext;
import com.ibm.bds.core.Dataset;
import com.ibm.bds.core.Log;
import com.ibm.bds.db.DB;
import com.ibm.bds.db.DBUtil;

import common.im.BDSUtilities;
import common.util.CGI;
import common.util.Page;
import common.util.Session;
import common.util.State;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.MessageFormat;

/**
 * This class repopulates selected project data with data from a data
 * source selected by the user. The data is entirely replaced.  Unless a
 * saved copy already exists, the current table is kept by renaming it
 * to SAVE_SUM followed by the project id.
 *
 */
public class RefreshProjData extends AdminPg {

  private CGI cgi;

  public RefreshProjData(State state) {
    super(state);
    this.cgi = state.getCgi();
 }

  // Simple helper method to set the page's title and heading.
  private void RefreshProjDataHdr(String s) {
    adminHeader(super.msgCat.get("admin.refreshProjHdr"));
    System.out.println("<h2> <img src='/bda/images/STG_import_m.gif'> " + s + " </h2>");
  }

  private void error (String s) {
     RefreshProjDataHdr(super.msgCat.get("admin.refreshProjDataErr"));
     System.out.println(s);
  }

  public void entry() {
    String username = (new User(state)).getUserName();
    final int noProjects = -1;
    String msg = super.msgCat.get("admin.refreshProjMsg1");

    // Make a page title as Refresh Project Data page....
    RefreshProjDataHdr(super.msgCat.get("admin.refreshProjHdr"));

    // Secondly, display the Project Listing Selection Box for the user
    // to select a project.
    if (super.displayProjSelectionBox(username, msg, "common.admin.RefreshProjData",
                                      "middle", "MAIN", super.msgCat.get("admin.continue"),
                                      super.msgCat.get("admin.clearLabel"), false) != noProjects) {
      System.out.println("<p><p><a href=javascript:displayHelp('/bda/help/" + lang + "/refrespg.html','','" + lang + "')>" + " <img src='/bda/images/helpD.gif' alt='" + getFlyOver("helpD.gif") + "' border=0 align=_top></a>");
    }
  }

  /**
   * This method lists the available tables for the Project Name passed in from
   * the projName passed in via CGI from the HTML.  This variable is the value of
   * the user's project choice made on the former page.
   */
  public void middle() {
    Log.entry(this, "middle");

    String projName = cgi.getVariableSingleValue("projName");
    try {

      dbObject dbOb   = new dbObject(state);
      dbProject dbPrj = new dbProject(projName, dbOb);
      String projID   = dbPrj.getProjectID();
      String curDsName = dbPrj.getAcctSumTbl().trim();

      // see if rules tables exist or not for this dataset
      ApplyRules applyRules = new ApplyRules(state,
          curDsName,
          dbObject.getConnection(),
          projID);
      boolean ifAppliedRules = true;

      isApplyRules           = true;  // check if there exist rules tables for this dataset; if not, don't show the rule buttons
      ifAppliedRules         = applyRules.ifTablesExist();
      isApplyRules           = false;

      // Make a page title as Refresh Project Data page....
      RefreshProjDataHdr(super.msgCat.get("admin.refreshProjHdr"));

      if (ifAppliedRules) {
        System.out.println(super.msgCat.get("admin.refreshProjMsg2"));
      } else {
        String[] label2Use = { projName };
        System.out.println(MessageFormat.format( super.msgCat.get("admin.refreshProjMsg3"), label2Use));
      }

      // open a form to make selection as the list box is to be generated
      // which will supposed to be the list of data sources
      openForm("get", "Dispatcher", "common.admin.RefreshProjData", "exit", "MAIN");

      // query to generate a list box for user to select
      String attrInfo = dbPrj.getAttrInfoTab();
      Statement stmt = DB.get().createStatement();
      ResultSet rs = stmt.executeQuery("Select * from summary_tables where attr_info_table=" + dbOb.wrapString(attrInfo));

      System.out.println(hidden("projectName", projName.trim()));
      System.out.println(hidden("projName", projName));
      System.out.println(hidden("curDsName", curDsName));
      openTable(false);
      System.out.println("<td valign=\"top\">");

      System.out.println(super.msgCat.get("admin.dataSource"));
      System.out.println("</td>");
      System.out.println("<tr>");
      System.out.println("<td>");
      System.out.println("<select name=\"dataSrcName\" size=5>");

      while ( rs.next() ) {
        // Display the summary tables available
        String dsName = rs.getString(1);
        String descr  = checkString(rs.getString(3));

        String option = "<option value=\"" + dsName + "\"> " + dsName;
        if ( descr != null ) {
          option = option + " - " + descr;
        }
        System.out.println(option);
      } //ends results loop
      stmt.close();
      System.out.println(closeSelect());
      System.out.println("</tr>");
      System.out.println("</td>");

      // add a new table row, add continue
      newTableRow();

      addTableData("");

      if (ifAppliedRules)
      {
        System.out.println("<tr>");
        addTableData("<input type=radio name=applyrules checked value=applyRulesNoDel>" + super.msgCat.get("dataprep.ApplyRules.NoDelBtn"));
        System.out.println("</tr>");
        System.out.println("<tr>");
        addTableData("<input type=radio name=applyrules value=applyRulesDel>" + super.msgCat.get("dataprep.ApplyRules.DelBtn"));
        System.out.println("</tr>");
        System.out.println("<tr>");
        addTableData("<input type=radio name=applyrules value=noRules>" + super.msgCat.get("dataprep.ApplyRules.NoneBtn"));
        System.out.println("</tr>");
      }

      newTableRow();
      String validDSNameCheck = "if (adminValidate('dataSrcName'," + quoteJavaScriptMsg(super.msgCat.get("admin.refreshProjDataNoDSSelected")) + ")) openBusyWindow()";
      addTableData(input("button", "Continue", super.msgCat.get("admin.continue"), validDSNameCheck) + input("reset", "reset", super.msgCat.get("admin.clearLabel")));

      closeTable();

      System.out.println("<p><p><a href=javascript:displayHelp('/bda/help/" + lang + "/refrespg.html','','" + lang + "')>" + " <img src='/bda/images/helpD.gif' alt='" + getFlyOver("helpD.gif") + "' border=0 align=_top></a>" );
      closeForm();
    } catch (SQLException e) {
         Log.ex(this, 8, e.getMessage(), e);
      }
    Log.exit(this, "middle");

   }
// end middle method

  /**
   * <p>Rename the current Table to save name,
   *    copy the selected data source into the current table,
   *    import it to the Dataset and apply the chosen rules.
   */
  public void exit() {
    String dataSrcName = cgi.getVariableSingleValue("dataSrcName");
    String projName    = cgi.getVariableSingleValue("projName");
    String applyRule   = cgi.getVariableSingleValue("applyrules");

    Log.entry(this, "exit");

    try {

       if (DBUtil.emptyTable(DB.getDefaultSchema(), dataSrcName) ) {
          String[]  values = { dataSrcName };
          String msg = MessageFormat.format(super.msgCat.get("admin.refreshEmptyTableErr"),
                                            values);
          error(msg) ;
          return;
       }

       RefreshProjDataHdr(super.msgCat.get("admin.refreshProjHdr"));

       dbObject dbOb   = new dbObject(getState());
       dbProject dbPrj = new dbProject(projName, dbOb);
       String projID   = dbPrj.getProjectID();
       String curDsName = dbPrj.getAcctSumTbl().trim();
       Statement stmt = DB.get().createStatement();

       String saveTableName = "SAVE_SUM" + projID;

       DB db = DB.get();
       try {

         if (!db.tableExists(DB.getDefaultSchema(), curDsName)) {
           stmt.close();
           Log.err(this, "Source Table " + curDsName + " does not exist!");
           error(super.msgCat.get("admin.refreshProjSQLErr"));
           return;
         }

         if (db.tableExists(DB.getDefaultSchema(), saveTableName)) {
           stmt.executeUpdate("drop table " + curDsName);
         } else {

           deleteViews(projID);    // drop the project's views before the table is renamed

           if (DB.get().isDB2())
           {
              stmt.executeUpdate("rename table " + DB.getDefaultSchema() + "." + curDsName + " to " + saveTableName);
           }
           if (DB.get().isOracle())
           {
              stmt.executeUpdate("rename " + curDsName + " to " + saveTableName);
           }
           db.commit();
         }
       } catch (SQLException e) {
         stmt.close();
         Log.ex(this, 8, "RefreshProjData.exit() could not save old summary table", e);
         error(super.msgCat.get("admin.refreshProjSQLErr"));
         return;
       }
       stmt.close();

       db.copyTableNotLoggedInitially(DB.getDefaultSchema(), dataSrcName, DB.getDefaultSchema(), curDsName);
       db.commit();

       //now we want to load the sync
       String dbName = cgi.getPropertyValue("database.name");
       String dbUser = cgi.getPropertyValue("database.user");

       CoreContext c = Session.currentSession().getCoreContext();
       Dataset dsObj = (Dataset)c.getObjectIfExists("Account Summary");
       if (dsObj == null) {
         BDSObject obj = c.importRDBData
               (dbName, dbUser, curDsName);

         obj.setName("Account Summary");
         Log.err(this, "Re-import Source Table " + curDsName + " to Dataset \"Account Summary\"");
       }
       else
       {
         dsObj.underlyingDataChanged();
         Log.note(this,"Reset dataset: underlyingDataChanged");
       }
       c.save();

       // (a) refresh chrn_attr_info table for this project
       refreshChrnAttr(projID, dataSrcName);

       // (b) call ApplyRules to perform Apply Rules for current Dataset only
       if (applyRule != null)
       {
         ApplyRules applyRules = new ApplyRules(state, curDsName, dbObject.getConnection(), projID);
         if (applyRule.equals("applyRulesDel") || applyRule.equals("applyRulesNoDel"))
         {
            BDSUtilities.note("RefreshProjData: Applying Rules.....");
            isApplyRules           = true;
            applyRules.applyAllRules(applyRule);
            isApplyRules           = false;
         }
         else
         {
            BDSUtilities.note("RefreshProjData: NO Rules Applied.....");
            isApplyRules           = true;
            applyRules.deleteAllRules(applyRule);
            isApplyRules           = false;
         }
       }

       // Display the Program Completed Successfully~
       System.out.println(super.msgCat.get("admin.refreshProjSuccess"));
       openForm("get", "Dispatcher", "common.admin.OpenProject", "exit", "_top");
       System.out.println(hidden("projName", projName));
       System.out.println(hidden("projectName", projName.trim()));
       System.out.println("<p><p><a href=javascript:document.mainForm.submit()> <img src='/bda/images/nextD.gif' alt='" + super.msgCat.get("common.next") + "' border=0 target=_top></a>");
       footer();

     } catch (SQLException e) {
         Log.ex(this, 8, e.getMessage(), e);
        System.out.println(super.msgCat.get("admin.refreshProjSQLErr"));
      } finally {
        state.clearBusyNote();
      }
     Log.exit(this, "exit");
  }

  // deletes all of the views associated with a project
  public void deleteViews(String projID) throws SQLException {
    Project proj    = new Project(getState());
    Statement stmt2 = DB.get().createStatement();
    Statement stmt  = DB.get().createStatement();

    Log.entry(this, "deleteViews");
    try {
      //first delete any Test or Train views
      proj.deleteDBItem("TEST_DATA%s", projID, proj.view_type);
      proj.deleteDBItem("TRAIN_DATA%s", projID, proj.view_type);
      proj.deleteDBItem("RANDOM_TABLE%s", projID, proj.table_type);

      //now we need to find all the views and delete them
      ResultSet rs = stmt2.executeQuery("SELECT view_name FROM cust_view_info WHERE project_id=" + projID);

      while ( rs.next() ) {
        //extract the view name, and then build the string
        String view = rs.getString(1).trim().toUpperCase();
        Log.note(this, "Checking to see if " + view + " exists.");
        if ( DB.get().tableExists(DB.getDefaultSchema(), view) ) {
          stmt.executeUpdate("drop view " + view);
        }
      }
      //now we just need to delete the view information data
      stmt.executeUpdate("delete from cust_view_info where project_id=" + projID);
    } finally {
      stmt.close();
      stmt2.close();    // and its result set
    }
    Log.exit(this, "deleteViews");
  }

  /**
   * This is helper method to refresh the project's chrn_attr_info records in
   * the process to refresh this Project's data.
   *
   * @param projID      Project number
   * @param dataSrcName data source name
   */
  public void refreshChrnAttr(String projID,  String dataSrcName) throws SQLException {
    Log.entry(this, "refreshChrnAttr");

    Statement stmt= DB.get().createStatement();
    try {
      DB.get().setAutoCommit(false);
      //delete all previous chrn_attr records for this project.
      stmt.executeUpdate("delete from chrn_attr_info where project_id = " + projID);

      dbObject dbOb   = new dbObject(state);
      ResultSet rs = stmt.executeQuery("select attr_info_table from summary_tables where table_name = " + dbOb.wrapString(dataSrcName));

      if(rs.next()){
        // get the attr info table name
        String attrInfoTable= rs.getString(1);
        //insert all records from attr_info_table to chrn_attr_info table.
        stmt.executeUpdate("insert into chrn_attr_info select * from " + attrInfoTable);
        //update chrn_attr_info with provided project_id.
        stmt.executeUpdate("update chrn_attr_info set project_id = " + projID + " where project_id = 0");
      }
      DB.get().commit();
    } catch (SQLException e) {
        Log.ex(this, 8, e.getMessage(), e);
        dbObject.rollback();    // keep the project's old records
        throw e;
    } catch (NumberFormatException e){
        Log.ex(this, 8, e.getMessage(), e);
    } finally {
        stmt.close();
        DB.get().setAutoCommit(true);
    }

   Log.exit(this, "refreshChrnAttr");

 }
 }
