package common.admin;

import com.ibm.bds.core.Log;
import com.ibm.bds.db.DB;
import com.ibm.bds.db.DBUtil;

import common.util.CGI;
import common.util.Page;
import common.util.State;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.MessageFormat;
import java.util.Locale;

/**
 * <p>
 * CreateProject is a class for taking in user input and creating a new
 * project from a data source listed in summary_tables.
 */

public class CreateProject extends AdminPg {

   /** CGI is an object that encapsulates all the data passed in by the submit
    * button on the HTML form that is generated within the
    * CreateProject.entry() method. It is obtained within the
    * CreateProject constructor.
    */
   private CGI cgi;

   /**
    * The constructor uses it's parent class's constructor method (AdminPg),
    * and when that is done, it takes the CGI object from the state.
    * @param state the state object which references data that the user
    * and their session may contain.
    */
   public CreateProject (State state) {
      super(state);

      this.cgi = state.getCgi();
   }

   /**
    * Simple helper method for creating this page's header.
    *
    * @param s a string for the table heading describing the page
    */
   private void createProjectHdr(String s) {
      adminHeader(super.msgCat.get("admin.createProjHdr"));
      System.out.println("<h2> <img src='/bda/images/newdir_m.gif'> " + s + " </h2>");
   }
   
   /**
    * Simple helper method to display an error message.
    *
    * @param s a string describing the error
    */
   private void error (String s) {
      String label = super.msgCat.get("admin.createProjErr");
      createProjectHdr(label);
      System.out.println(s);
   }

   /**
    * This is a helper method designed to display a screen saying there was a
    * data error, letting the user continue with the data already entered.
    *
    * @param msg The message to be displayed before continuing
    * @param projName   Project Name as a String
    * @param projType   Project Type as a String
    * @param projDesc   Project Description as a String
    * @param dsName       Data Source Name as a String
    */
   private void dataError(String msg, String projName, String projType, String projDesc, String dsName) {

      String label = super.msgCat.get("admin.checkTable.dataError");
      createProjectHdr(label);

      // This openForm allows the user to try again without
      // retyping the info already entered. Must then go to exit method
      //   in order to create the project.
      openForm("get", "Dispatcher", "common.admin.CreateProject", "exit", "MAIN", "openBusyWindow()");

      System.out.println(hidden("projName", projName));
      System.out.println(hidden("projType", projType));
      System.out.println(hidden("projDesc", projDesc));
      System.out.println(hidden("dataSrcName", dsName));

      System.out.println(msg);
      System.out.println(input("submit", "submit", super.msgCat.get("admin.continue")));
      footer();
   }

   public void entry () {
      Statement stmt = null;

      dbObject dbOb;

      //now we want to create a dropdown list of the data sources,
      //so we query out the values.

      try {
         dbOb = new dbObject(state);
         ResultSet rs = null;   //start rs as null, then execute a query to
         if (DB.get() != null)   //get all the values from within the table to
         {                       //turn into the drop down list
            stmt = DB.get().createStatement();
            rs = stmt.executeQuery("select * from summary_tables");
         }
         else
         {
            rs = dbOb.runSelect("select * from summary_tables");
         }


         // This is where we begin building the HTML Page!
         createProjectHdr(super.msgCat.get("admin.createNewProj"));
         System.out.println(super.msgCat.get("admin.createProjDesc"));


         openForm("get", "Dispatcher", "common.admin.CreateProject", "exit2", "MAIN", "openBusyWindow()");
         openTable(false);     //false because this isn't a report

         addTableData(super.msgCat.get("admin.projName"));
         addTableData(textInput("projName", 20, 20, true));
         newTableRow();

         //Now add the drop down list from the database and format it for HTML.

         addTableData(super.msgCat.get("admin.dataSource"));
         String showData = select("dataSrcName");

         try {
            while ( rs.next() ) {
               String dataSrc = rs.getString(1);               //grab column 1
               String dataSrcDescr = checkString(rs.getString(3));   //put them into proper fields

               String optionStr = "<option value=\"" + dataSrc + "\"> " + dataSrc;
               if (dataSrcDescr != null)
               {
                  optionStr = optionStr + " - " + dataSrcDescr;
               }
               showData = showData + optionStr + "\n";
            } //ends results loop
         } finally {
            rs.getStatement().close();   // stmt, or the fallback query's statement
         }

         if (DB.get() != null) {
            DB.get().setAutoCommit(true);
         }

         showData = showData + closeSelect() + super.msgCat.get("admin.required") + "\n";

         addTableData(showData);
         newTableRow();

         // Set up the drop down list of the project types

         addTableData(super.msgCat.get("admin.projType"));
         String btn = select("projType");
         btn = btn + addOption(state.getReportDisplayName(1), Integer.toString(1)) + "\n";
         btn = btn + addOption(state.getReportDisplayName(2), Integer.toString(2)) + "\n";
         btn = btn + addOption(state.getReportDisplayName(3), Integer.toString(3)) + "\n";
         btn = btn + addOption(super.msgCat.get("admin.createCrossSellLabel"), Integer.toString(4)) + "\n";
         btn = btn + closeSelect();
         addTableData(btn + super.msgCat.get("admin.required") + "\n");
         newTableRow();

         //Description:

         addTableData(super.msgCat.get("admin.description"));
         addTableData(textInput("projDesc", 50, 50, false));
         newTableRow();

         String checkForm  = "return (checkTextNoSubmit('projName'," + quoteJavaScriptMsg(super.msgCat.get("admin.noProjName")) +
                             ") && checkProjName(" + quoteJavaScriptMsg(super.msgCat.get("admin.projBadName2")) + ", " +
                             quoteJavaScriptMsg(super.msgCat.get("admin.projBadName")) + "))";

         System.out.println("<td colspan=2> " + input("submit", "Continue", super.msgCat.get("admin.continue"), checkForm) + input("reset", "reset", super.msgCat.get("admin.clearLabel"), "clearTextInput()") + "</td>");
         closeTable();

         System.out.println("<p><p><a href=javascript:displayHelp('/bda/help/" + lang + "/createpg.html','','" + lang + "')>" + " <img src='/bda/images/helpD.gif' alt='" + getFlyOver("helpD.gif") + "' border=0 align=_top></a>");

         //Close the form
         closeForm();

      } catch (SQLException e){
         Log.ex(this, 256, "Failure somewhere in a giant block.", e);
         error(super.msgCat.get("admin.dbConnectFailure"));
      }

   } //end entry()

   public void exit () {

      String tmp_projName = cgi.getVariableSingleValue("projName");
      String tmp_projDesc = cgi.getVariableSingleValue("projDesc");
      String tmp_projType = cgi.getVariableSingleValue("projType");
      String tmp_dsName   = cgi.getVariableSingleValue("dataSrcName");

      /*
       * trim the entered fields; an empty description
       * is set to the "none" message
       */
      tmp_projName = (tmp_projName != null) ? tmp_projName.trim() : null;
      tmp_projDesc = (tmp_projDesc != null) ? tmp_projDesc.trim() : super.msgCat.get("common.none");
      tmp_dsName = (tmp_dsName != null) ? tmp_dsName.trim() : null;

      Log.note(this, "projName: " + tmp_projName + "   projDesc: " + tmp_projDesc + "   projType: " + tmp_projType + "   dsName: " + tmp_dsName);

      Project newProj = new Project(getState());
      if ( newProj.createProject(tmp_projName, tmp_projDesc, tmp_projType, tmp_dsName) == 0 ) {

         // display message that the project was properly created
         createProjectHdr(super.msgCat.get("admin.projCreated"));
         System.out.println(super.msgCat.get("admin.projCreatedCont"));

         // Display the Project Information

         openForm("get", "Dispatcher", "common.admin.OpenProject", "exit", "_top");
         System.out.println(hidden("projName", tmp_projName));
         System.out.println(hidden("projTypeID", tmp_projType));

         openTable(true);

         newTableRow();
         addTableData(super.msgCat.get("admin.projName"));
         addTableData(checkString(tmp_projName));

         newTableRow();
         addTableData(super.msgCat.get("admin.projDescr"));
         addTableData(checkString(tmp_projDesc));

         newTableRow();
         addTableData(super.msgCat.get("admin.projType"));
         addTableData(state.getReportDisplayName(Integer.parseInt(tmp_projType)));

         newTableRow();
         addTableData(super.msgCat.get("admin.dataSource"));
         addTableData(tmp_dsName);
         closeTable();

         System.out.println(p(" "));
         System.out.println(input("submit", "submit", super.msgCat.get("admin.continue")));

         footer();

      } else {
         error(newProj.getError());
      }

   } // end exit

   /**
    * exit2 is the method the form generated in entry submits to.  It checks
    * the entered data and then calls the exit method to create the project.
    */
   public void exit2 () {

      /*
       *  First get the user input entered on the page generated
       *  by the "entry" method.
       */

      String tmp_projName = cgi.getVariableSingleValue("projName");
      String tmp_projDesc = cgi.getVariableSingleValue("projDesc");
      String tmp_projType = cgi.getVariableSingleValue("projType");
      String tmp_dsName   = cgi.getVariableSingleValue("dataSrcName");

      /*
       *  Outside the English locale, no spaces are admitted in the Project name.
       */
      if (!Locale.getDefault().getLanguage().equals(Locale.ENGLISH.getLanguage())) {
        Log.note(this, "CreateProject.exit:  checking for whitespace in NON-ENGLISH environment");
        int i;
        for (i = 0; i < tmp_projName.length(); i++) {
          if (Character.isWhitespace(tmp_projName.charAt(i))) {
            basicHeader(super.msgCat.get("admin.createProjErr"));
            logWarning_js(super.msgCat.get("admin.projBadName"));

            System.out.println("<script>");
            System.out.println("location.href=\"/bda/cgi-bin/Dispatcher?pageClass=common.admin.CreateProject&pageMethod=entry\"");
            System.out.println("</script>");
            System.out.println("</html>");

            return;
          }
        }
      }

      /*
       * trim the entered fields; an empty description
       * is set to the "none" message
       */
      tmp_projName = (tmp_projName != null) ? tmp_projName.trim() : null;
      tmp_projDesc = (tmp_projDesc != null) ? tmp_projDesc.trim() : super.msgCat.get("common.none");
      tmp_dsName = (tmp_dsName != null) ? tmp_dsName.trim() : null;

      // no project is created if the data source table is empty
      Project newProj = new Project(getState());
      try {
         if (DBUtil.emptyTable(DB.getDefaultSchema(), tmp_dsName) ) {
            String[] result = { tmp_dsName };
            error(MessageFormat.format( super.msgCat.get("admin.projCreateNoData"), result));
            return;
         }

      } catch (SQLException e) {
         error(super.msgCat.get("admin.dbConnectFailure"));
         return;
      }

      /*
       *  Validate the input data of the data source for this project type.
       */
      if (newProj.validateInputData(tmp_dsName, tmp_projType) == 0) {
         // no errors at this point call exit to complete the processing
         exit();
      } else {
         // validation failed; show the error and let the user continue
         String msg = newProj.getError();
         dataError(msg, tmp_projName, tmp_projType, tmp_projDesc, tmp_dsName);
      }

   }// end exit2()


} // end CreateProject.java
