/*
 * Creates, validates, transfers and deletes analysis projects across the database, the file system
 * and the mining-base service. createProject reserves a project id through copyTable, records the
 * project and its attribute rows, makes the owner's directory and then the mining base, and on
 * failure hands off to projCreateRollback. deleteProject works the other way: it drops tables and
 * views, deletes metadata rows, removes the directory and then deletes the mining base. Results
 * come back as integer status codes, and the user-facing message is kept in the error field that
 * getError returns. Work on the shared DB connection turns auto-commit off around multi-step
 * changes and back on afterwards.
 */
package common.admin;

import com.ibm.bds.core.BDSObject;
import com.ibm.bds.core.CoreContext;
import com.ibm.bds.core.IMException;
import com.ibm.bds.core.Log;
import com.ibm.bds.core.Preferences;
import com.ibm.bds.db.DB;
import com.ibm.bds.security.Passwd;

import common.im.BDSUtilities;
import common.util.CGI;
import common.util.MsgCatalog;
import common.util.Page;
import common.util.Session;
import common.util.State;

import java.io.File;
import java.io.IOException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.MessageFormat;
import java.util.Enumeration;
import java.util.StringTokenizer;
import java.util.Vector;

public class Project {

  public static final String sccsid =
     "sccsid tags @(#) 1.75 bda/src/common/admin/Project.java, bdaserver, bds3.0 11/7/98 11:44:13 [1/19/99 22:23:08]";

  // Component and module names used for logging.
  //
  public static final String component = "admin";
  public static final String module = "Project";
  public static final Class thisClass = Project.class;

  /**
   * Drops the named table through DB.qualifyTable and returns true only when the drop ran without
   * an SQLException. A failed drop or a failed statement creation is logged and yields false, and
   * the statement is closed in the finally block either way.
   */
  private boolean dropTable (String tblname)   {
     boolean status = false;

     Log.entry(this, "dropTable");
     Log.note(this,"DB Dropping table '" + tblname + "'.");
     try {
        Statement stmt = DB.get().createStatement();
        try {
           stmt.executeUpdate("drop table " + DB.qualifyTable(tblname));
           Log.note(this,"Dropped table.");
           status = true;
        } catch ( SQLException e ) {
            Log.ex( this, 256, "dropTable", e );
        } finally {
           stmt.close();
        }
     } catch ( SQLException e ) {
        Log.ex( this, 256, "createStmt", e );
     }
     Log.exit(this, "dropTable");
     return status;
  }


  String project_name;
  String project_desc;
  String project_owner_id;
  /**
   * Message for the caller, replaced by setError, cleanup and processErrorMsgs; it may hold plain
   * catalog text or an HTML fragment.
   */
  String error;
  /**
   * Request state given to the constructor; cgi and msgCat are taken from it once there and supply
   * property lookups and localized messages.
   */
  State state;
  CGI cgi;

  /**
   * Name templates of per-project temporary tables. deleteDBItem replaces the first %s with the
   * project id and a second %s, if present, with the id again, so for project 12 'DEFAULT%s%s'
   * names DEFAULT1212 and 'ACCT_SUM%s_OUT' names ACCT_SUM12_OUT.
   */
  String[] tmpTables = {
     "RANDOM_TABLE%s",
     "DEFAULT%s%s",
     "SAVE_SUM%s",
     "DECILE%s",
     "OVERLAY%s",
     "ACCT_SUM%s_OUT",
     "TEST_DATA%s_OUT",
     "ACCT_SUM%s_ENT",
     "TEST_DATA%s_CLF",
     "DECILE%s_REC"
  };

  /**
   * View templates expanded the same way; for project 12 they name TEST_DATA12, TRAIN_DATA12 and
   * DECILE12V.
   */
  String[] tmpViews = { "TEST_DATA%s", "TRAIN_DATA%s", "DECILE%sV" };

  /**
   * Type tags passed to deleteDBItem: table_type keeps the int default of 0, and any other value,
   * such as view_type, selects the drop-view path.
   */
  int table_type;
  int view_type = 1;

  MsgCatalog msgCat;

  private void setError(String err) {
    error = err;
  }

  /**
   * Rolls back through the static dbObject.rollback when a handle was given, then records the
   * message; callers pass null when nothing was opened yet, as createProject does for a missing
   * name.
   */
  private void cleanup(dbObject cur, String err) {
    if(cur != null) dbObject.rollback();
    setError(err);
  }

  /**
   * @return error
   */
  public String getError() {
    // Returns the last message set by setError, cleanup or processErrorMsgs.
    return error.toString();
  }

  /**
   * Initialize a new instance of Project.
   */
  public Project(State state) {
    // The state must already carry a CGI and a message catalog, since both are fetched here and
    // used throughout the class.
    this.state = state;
    cgi = this.state.getCgi();
    msgCat = this.state.getMsgCatalog();
  }

  /**
   * copy a data table
   */
  public String copyTable( dbObject cur, String table ) throws SQLException {
     // Reserves the next project id and copies the given summary table to ACCT_SUM plus that id.
     // Returns the id as read before incrementing, or null when the copy fails or next_ids has no
     // row.
     String proj_id = null;
     Statement s = null;

     Log.note(this, "Project.java member copyTable -> before next_id processing");
     // make sure auto-commit is off
     DB.get().setAutoCommit(false);
     s = DB.get().createStatement();
     // The exclusive lock keeps two concurrent creations from reading the same next_proj_id; it
     // lasts until the commit below.
     s.executeUpdate( "lock table next_ids in exclusive mode" );

     ResultSet rs = s.executeQuery( "select next_proj_id from next_ids" );
     Log.note(this, "Project.java member copyTable -> after next_id processing");
     if (rs.next()) {
       proj_id = rs.getString( 1 );
       // A stored id that is not numeric throws NumberFormatException out of this method, and
       // createProject maps that to its own message.
       int nextid = Integer.parseInt( proj_id );
       ++nextid;
       if (DB.get() != null)   {
          Statement sttmnt = DB.get().createStatement();
          // The update is conditioned on the value just read: reading 41 sets next_proj_id to 42
          // where it is still 41, while the id handed back stays 41.
          sttmnt.execute("update next_ids " + "set next_proj_id = " +
                String.valueOf(nextid) + " where next_proj_id=" + proj_id);
          sttmnt.close();
       } else {
          cur.executeStmt("update next_ids " + "set next_proj_id = " + 
                String.valueOf(nextid) + " where next_proj_id=" + proj_id);
       }
       if (DB.get() != null)   {
          try {
             // Committing here releases the table lock before the copy, so the id counts as used
             // even if the copy then fails.
             DB.get().commit();
             DB.get().setAutoCommit(true);
           } catch ( SQLException e ) {
              Log.ex( this, 256, "Commit or AutoCommit has failed.", e );
           }
        } else {
           cur.commit();
           cur.setAutoCommit(true);
        }
     try{
        String inTbname = table;
        String outTbname = "ACCT_SUM" + proj_id;
        // make sure auto-commit is off
        DB.get().setAutoCommit(false);
        // Copies the source table within the default schema to ACCT_SUM<id>, e.g. ACCT_SUM41, with
        // auto-commit off so the copy is committed as one unit below.
        DB.get().copyTableNotLoggedInitially( DB.getDefaultSchema(), inTbname, DB.getDefaultSchema(), outTbname );
     }
     catch (SQLException e){
        // On copy failure the statement is closed, auto-commit is restored and null is returned to
        // signal failure.
        Log.ex( this, 8, "copyTable() failed.", e);
        s.close();
        DB.get().setAutoCommit(true);
        return null;
     }
     if (DB.get() != null)   {
        try {
           Log.note(this, "New form of DB commit performed");
           DB.get().commit();
        } catch ( SQLException e ) {
           Log.ex( this, 256, "Commit error after copyTable", e );
        }
     } else {
        cur.commit();
     }
   }
   // Closes the lock and select statement on the success path and also when next_ids had no row.
   s.close();

   if ( DB.get() != null )   {
      try {
        Log.note(this, "Project.copyTable:: setting AutoCommit(true)");
        // Auto-commit goes back on so later users of the shared connection get committed
        // statements again.
        DB.get().setAutoCommit(true);
      } catch ( SQLException e ) {
        Log.ex(this, 256, "AutoCommit failed to be set to true", e);
      }
    } else {
      cur.setAutoCommit(true);
    }
    Log.note(this, "Project.copyTable:: proj_id = " + proj_id);
    return proj_id;
  }

  /**
   * Roll back a failed project creation and drop its account summary table.
   */
  public void projCreateRollback(dbObject cur, String err, String proj_id) {
    // Rolls back and records err first. The drop, commit and auto-commit reset that follow run
    // only when an id was reserved, because without one copyTable made no account summary table.
    cleanup(cur, err);
    if (proj_id != null) {
      // delete the account_summary table that was made
      if (DB.get() != null)   {
         // Drops the table copyTable created for this id, e.g. acct_sum41.
         dropTable("acct_sum" + proj_id);
      } else {
         try {
            // Without a shared DB a new dbObject is opened, so a direct drop statement can be
            // tried again when dropTable reports failure.
            cur = new dbObject( state );
            String table = "acct_sum" + proj_id;
            BDSUtilities.note("dropping table " + table);
            boolean dropped = dropTable(table);
            if (!dropped) {
              Statement s = cur.createStatement();
              s.executeUpdate("drop table acct_sum" + proj_id);
              s.close();
            }
          } catch (SQLException e) {
            Log.ex( this, 256, e.getMessage(), e );
          }
      }
    BDSUtilities.note("Project:projCreateRollback:: What was last state of AutoCommit?");
    BDSUtilities.note("Project:projCreateRollback:: If it was off then BDS2.0 logic error");
    try {
      // Commits the drop and restores auto-commit on the handle, leaving the connection in its
      // default mode.
      cur.commit();
      cur.setAutoCommit(true);
    } catch (SQLException e) {
      Log.ex( this, 256, e.getMessage(), e );
    }
   }
  }

  /**
   * create a project
   */
  public int createProject( String proj_name, String proj_desc, 
       String proj_owner_id, String sumtbl) 
  {
    // Stays -1 until every step succeeds; only the path that creates the mining base and commits
    // sets 0.
    int exit_status=-1;
    dbProject proj;
    dbObject cur=null;
    String proj_id=null;

    if (proj_name != null) {
      try {
        cur = new dbObject(state);
        Statement stmt = null;
        ResultSet rs = null;

        // Check that the owner has no project with this name.
        //
        String remote_user = cgi.getPropertyValue("REMOTE_USER");
        
        if (DB.get() != null)   {
           stmt = DB.get().createStatement();
           Log.note(this, "CreateProject.createProject -> just before new select * from project_info");
           rs = stmt.executeQuery( "select * from project_info where project_name=" +
              cur.wrapString(proj_name) + " and " + "project_owner=" + cur.wrapString(remote_user));
           Log.note(this, "CreateProject.create project -> after select * from project_info ");
        } else  {
           rs = cur.runSelect("select * from project_info where project_name=" +
              cur.wrapString(proj_name) + " and " + "project_owner=" + cur.wrapString(remote_user));
        }

        // An empty result means the name is free; otherwise cleanup records projCreateErrMsg6 and
        // nothing is created.
        if (! rs.next())   {
           // Name is okay so proceed.
          // on OS/390 close the first statement before creating the second
          String osname = System.getProperty("os.name");
          // On OS/390 the first statement is closed before copyTable opens more; elsewhere it
          // stays open until the end of the try block.
          if(osname.equals("OS/390")){
             stmt.close();
             stmt = null;
          }
           BDSUtilities.note("Project:createProject:: performed select");
           // copyTable commits the id reservation and the data copy on its own, so they sit
           // outside the transaction started below; projCreateRollback undoes them by dropping the
           // table.
           proj_id = copyTable(cur, sumtbl);
           if (null == proj_id) {
              // Project creation failed.
              projCreateRollback(cur, msgCat.get("admin.projCreateErrMsg5"), proj_id);
           }
           else {
              if (DB.get() != null)  {
                 try {
                    Log.note(this, "Project:createProject:: setAutoCommit(false)");
                    // Auto-commit is turned off so the project row, the attribute rows and the
                    // mining base update commit together at cur.commit or are rolled back by
                    // cleanup.
                    DB.get().setAutoCommit(false);
                 } catch ( SQLException e ) {
                    Log.ex(this, 256, "setAutoCommit to false failed to execute",e);
                 }
              } else {
                 cur.setAutoCommit(false);
              }
              proj = new dbProject(proj_name, proj_desc, proj_owner_id, cur);
              Log.note(this, "Project.createProject:: select attr_info_table from summary_tables ...");
              Statement stmt2 = DB.get().createStatement();
              try {
                 // summary_tables maps the source table to its attribute-info table; when it has
                 // no row, the project is rolled back with projCreateErrMsg4.
                 ResultSet attrInfoRS = stmt2.executeQuery( "select attr_info_table from summary_tables where table_name = "
                    + cur.wrapString(sumtbl));
                 if (attrInfoRS.next())   {
                    Log.note(this, "Project.createProject:: after select attr_info_table from summary_tables ...");
                    String chrn_attr_info_tbl = attrInfoRS.getString(1);
                    // proj.insert writes the project_info row for the reserved id; false aborts
                    // with the admin.proCreateErrMsg3 message.
                    if (proj.insert(proj_id, chrn_attr_info_tbl) == true) {
                       new dbTable(chrn_attr_info_tbl, cur);
                       // Add the rows to the chrn_attr_info table.
                       try {
                          Statement stmnt = DB.get().createStatement();
                          // Copies the template attribute rows into the shared chrn_attr_info
                          // table. SQL errors are logged and rethrown to the outer handler, which
                          // rolls back with projCreateErrMsg7.
                          stmnt.execute("insert into chrn_attr_info select * from " + chrn_attr_info_tbl);
                          stmnt.close();
                       } catch (SQLException e)   {
                          Log.ex( this, 8,"Error: could not insert rows into chrn_attr_info", e);
                          throw e;
                       }
                       Log.note(this, "Project.createProject:: after new dbTable & before update chrn_attr_info ...");
                       try   {
                          Statement stmnt = DB.get().createStatement();
                          // Template rows carry project_id 0, so this tags the rows just copied
                          // with the new id, e.g. 0 becomes 41. It requires that no other rows
                          // with id 0 remain in chrn_attr_info.
                          stmnt.execute("update chrn_attr_info set project_id = " + proj_id + " where project_id = 0");
                          stmnt.close();
                        } catch (SQLException e)   {
                           Log.ex( this, 8, "Error: could not update chrn_attr_info with project_id", e);
                           throw e;
                        }

                       // The directory is made before the mining base. If the mining base fails,
                       // the new directory is deleted before the database rollback; if the
                       // directory fails, there is nothing on disk to remove.
                       if (createProjDir(proj_name) == 0) {
                          if (createMiningBase( cur, proj_name, proj_id ) == true)   {
                             cur.commit();
                             exit_status = 0 ;
                          } else {
                             delProjDir(proj_name, null);
                             projCreateRollback(cur, msgCat.get("admin.projCreateErrMsg1"), proj_id );
                          }
                       }
                       else {
                          projCreateRollback(cur, msgCat.get("admin.projCreateErrMsg2"), proj_id);
                       }
                    }
                    else
                       projCreateRollback(cur, msgCat.get("admin.proCreateErrMsg3"), proj_id);
                 }
                 else
                    projCreateRollback(cur, msgCat.get("admin.projCreateErrMsg4"), proj_id);
              } finally {
                 stmt2.close();
              }
              // Restores auto-commit after either outcome of the steps above; an SQLException
              // raised inside skips this and goes to the outer handler.
              cur.setAutoCommit(true);
           }
        }
        else
           cleanup(cur, msgCat.get("admin.projCreateErrMsg6"));
        if (stmt != null)
           stmt.close();
      } catch (SQLException e) {
         // Each exception type maps to its own catalog message. proj_id is non-null only once
         // copyTable has returned an id, so only then does the rollback drop ACCT_SUM<id>.
         projCreateRollback(cur, msgCat.get("admin.projCreateErrMsg7"), proj_id);
         Log.ex( this, 8, e.getMessage(), e );
        }
        catch (IOException e) {
           projCreateRollback(cur, msgCat.get("admin.projCreateErrMsg2"), proj_id);
           Log.ex( this, 8, e.getMessage(), e );
      } catch (NumberFormatException e) {
            projCreateRollback(cur, msgCat.get("admin.projCreateErrMsg8"), proj_id);
            Log.ex( this, 8, e.getMessage(), e );
      }
    }
    else
       cleanup(null, msgCat.get("admin.projCreateErrMsg9"));
    return exit_status;
  }

  /**
   * validateInputData
   */
  public int validateInputData(String sumtbl, String projectType) {
    // Returns 0 when the table passes every check and 1 when at least one check fails, with the
    // HTML list stored by processErrorMsgs. It returns 2 for an SQLException and 3 for any other
    // exception, each with its own catalog message.
    int exit_status = 0;
   
    String input_table = sumtbl.trim();

    DB db = DB.get();
    // The schema is upper-cased for the metadata lookups, while the table name is passed only
    // trimmed.
    String schemaName = DB.getDefaultSchema().toUpperCase();

    ResultSet rs;
    Vector attrInfoTableAttrs = new Vector();
    Vector inputTableAttrs = new Vector();
    Vector attrsNotFound = new Vector();
    Vector attrInfoTablePredictors = new Vector();
    Vector invalidPredictors = new Vector();
    Vector inputDataErrors = new Vector();
    int numCatPred = 0;
    int numNumPred = 0;
    int numCSPred = 0;
    Statement stmnt = null;

    Log.note(this, "data source: " + input_table + "  schema: " + schemaName + " project type: " + projectType);

    try {
       stmnt = db.createStatement();
  
       // Get the attrInfo Table
       rs = stmnt.executeQuery( "select attr_info_table from SUMMARY_TABLES where table_name ='" + input_table.replace("'", "''") + "'" );
       rs.next();
       String attrInfoTableName = (rs.getString(1)).trim();
       
       Log.note(this, "attr info table: " + attrInfoTableName);
  
       rs.close();
  
        // Get a list of attributes from the attr info table
       rs = stmnt.executeQuery( "select chrn_attr from " + attrInfoTableName );
  
       while ( rs.next() ) {
           attrInfoTableAttrs.addElement(rs.getString(1).trim());
         }
       rs.close();
       
       Log.note(this, "attrs from attr info table: " + attrInfoTableAttrs.toString());
  
       // Get a list of attributes from the input table
       rs = db.getMetaData().getColumns( null, schemaName,  input_table, null );
  
       while ( rs.next() )
          inputTableAttrs.addElement(rs.getString("COLUMN_NAME").trim());

       rs.close();
  
       Log.note(this, "attrs from data table: " + inputTableAttrs.toString());
  
       // Check that all attributes in attrInfoTable are in the DataTable
       for ( int i = 0; i < attrInfoTableAttrs.size(); i++ )   {
           String column_name = (String)attrInfoTableAttrs.elementAt(i);
           if ( inputTableAttrs.contains(column_name) == false) {
              attrsNotFound.addElement(column_name);
           }
       }
  
       if (attrsNotFound.size() > 0)   {
           exit_status = 1;
           inputDataErrors.addElement(msgCat.getWith("admin.checkTable.notInDataTable", attrsNotFound.toString()));
           Log.err(this, "Attributes not in DataTable: " + attrsNotFound.toString());
       }
  
       attrsNotFound.removeAllElements();
       invalidPredictors.removeAllElements();
  
       // Check that there is at least one key
       rs = db.getMetaData().getPrimaryKeys( null, schemaName, input_table );
  
       while ( rs.next() )   {
           if (rs.getShort("KEY_SEQ") > 0) {
              attrsNotFound.addElement(rs.getString( "COLUMN_NAME" ));
           }
           Log.note(this, "Keys: " + rs.getString( "COLUMN_NAME" ) + " " + rs.getShort( "KEY_SEQ" ));
        }
  
       rs.close();
  
       if (attrsNotFound.size() == 0 )   {
           exit_status = 1;
           inputDataErrors.addElement(msgCat.get("datamgr.edit66"));
           Log.err(this, "No primary key was found");
        }
  
       attrsNotFound.removeAllElements();
  
       // Check that all predictors meet naming convention &
       // get a list of all predictors & check that at least one exists
       rs = stmnt.executeQuery( "select chrn_attr, chrn_attr_type, prod_selector from " + attrInfoTableName + " where pred_attr='Y'" );
       
       while ( rs.next() )   {
          String attrName = rs.getString(1).trim();
          String attrType = rs.getString(2).trim();
  
          attrInfoTablePredictors.addElement(attrName);
  
          if (attrName.length() < 8) {
              invalidPredictors.addElement(attrName);
          }
          else  {
              if (attrName.substring(0,8).equals("BDA_PRED") == false) {
                 invalidPredictors.addElement(attrName);
              }
              else {
                 if (attrType.equals("C") == true)   {
                    numCatPred++;
                    if((rs.getString(3).trim()).equals("Y"))   {
                       numCSPred++;
                    }
                 }
                 else if (attrType.equals("N") == true) {
                    numNumPred++;
                 }
              }
          }
       }
       rs.close();

            
       // If the project type is attrition, check that at least 1 categorical predictor exists
       // If the project type is acquisition, check that at least 1 categorical predictor & 1 numeric predictor exists
       // If the project type is winback, check that at least 1 numeric predictor exists
       // If project type is cross-sell, check that at least 1 categorical predictor & 1 cross-sell product exists
       if ( attrInfoTablePredictors.size() == 0)  {
           exit_status = 1;
           inputDataErrors.addElement(msgCat.get("admin.checkTable.noPred"));
           Log.err(this, "No predictor was found");
       }
       else  {
        if ( invalidPredictors.size() > 0) {
           exit_status = 1;
           inputDataErrors.addElement(msgCat.getWith("admin.checkTable.nameError", invalidPredictors.toString()));
           Log.err(this, "Predictors do not meet name convention:" + invalidPredictors.toString());
        }
  
        // For acquisition and cross-sell only the first missing requirement is reported, because
        // the second test is an else branch.
        switch (Integer.parseInt(projectType))  {
          case 1: //attrition
            if (numCatPred == 0) {
               exit_status = 1;
               inputDataErrors.addElement(msgCat.get("admin.checkTable.noCatPred") + " - " + 
                  msgCat.get("admin.checkTable.Attr"));
               Log.err(this, "No cat predictor for attrition");
            }
            break;
          case 2: //acquisition
            if (numCatPred == 0) {
               exit_status = 1;
               inputDataErrors.addElement(msgCat.get("admin.checkTable.noCatPred") + " - " +
                  msgCat.get("admin.checkTable.Acq"));
               Log.err(this, "No cat predictor for Acquisition");
            }
            else if (numNumPred == 0) {
               exit_status = 1;
               inputDataErrors.addElement(msgCat.get("admin.checkTable.noNumPred") + " - " +
                  msgCat.get("admin.checkTable.Acq"));
               Log.err(this, "No num predictor for Acquisition");
            }
            break;
          case 3: //winback
            if (numNumPred == 0) {
               exit_status = 1;
               inputDataErrors.addElement(msgCat.get("admin.checkTable.noNumPred") + " - " +
                  msgCat.get("admin.checkTable.Winback"));
               Log.err(this, "No num predictor for winback");
            }
            break;
          case 4: //cross-sell
            if (numCatPred == 0) {
                exit_status = 1;
                inputDataErrors.addElement(msgCat.get("admin.checkTable.noCatPred") + " - " +
                  msgCat.get("admin.checkTable.Cs"));
                Log.err(this, "No cat predictor for cross-sell");
            }
            else if (numCSPred == 0) {
                exit_status = 1;
                inputDataErrors.addElement(msgCat.get("admin.checkTable.noCrossProd"));
                Log.err(this, "No cross-sell product");
                }
            break;
          default:
           }
        }

       attrsNotFound.removeAllElements();
       invalidPredictors.removeAllElements();
  
       // Check for all combined predictors and scores
       for (int i = 0; i <= 9; i++) {
          if (!inputTableAttrs.contains("BDA_PRED_COMBO" + i)) {
             attrsNotFound.addElement("BDA_PRED_COMBO" + i);
             }
          if (!inputTableAttrs.contains("BDA_SCORE_COMBO" + i)) {
              invalidPredictors.addElement("BDA_SCORE_COMBO" + i);
             }
         }

       if (attrsNotFound.size() > 0)  {
          exit_status = 1;
          inputDataErrors.addElement(msgCat.getWith("admin.checkTable.noComboPred", attrsNotFound.toString()));
          Log.err(this, "No combo predictor:" + attrsNotFound.toString());
       }
       if (invalidPredictors.size() > 0)  {
          exit_status = 1 ;
          inputDataErrors.addElement(msgCat.getWith("admin.checkTable.noComboScore", invalidPredictors.toString()));
          Log.err(this, "No combo score:" + invalidPredictors.toString());
       }

        // Check that there is a score field for each of the predictors
        attrsNotFound.removeAllElements();
        invalidPredictors.removeAllElements();

        // Check 5: each BDA_PRED attribute in the info table needs a BDA_SCORE attribute with the
        // same suffix in that same table, e.g. BDA_PRED_AGE needs BDA_SCORE_AGE. The suffix is
        // everything after the first eight characters.
        for (int i = 0; i < attrInfoTableAttrs.size(); i++)
        {
            String column_name = (String)attrInfoTableAttrs.elementAt(i);
  
            if (column_name.length() < 8)  {
               // column_name is not a predictor field
               continue;
            }
            else if (column_name.substring(0,8).equals("BDA_PRED") == true)    {
               String score_column = "BDA_SCORE" + column_name.substring(8);
               if (attrInfoTableAttrs.contains(score_column) == false)   {
                  // column_name is a predictor field but there is no corresponding score field
                  // flag an error
                  attrsNotFound.addElement(column_name);
               }
            }
        }
       if ( attrsNotFound.size() > 0)   {
           exit_status = 1;
           inputDataErrors.addElement(msgCat.getWith("admin.checkTable.noScore", attrsNotFound.toString()));
           Log.err(this, "No score field for:" + attrsNotFound.toString());
       }
  
       attrsNotFound.removeAllElements();
       invalidPredictors.removeAllElements();
  
       // Check that there is a product selector field
       rs = stmnt.executeQuery( "select chrn_attr,chrn_attr_type from " + attrInfoTableName + " where prod_selector='Y'" );
  
       while (rs.next()) {
           String column_name = rs.getString(1).trim();
           attrsNotFound.addElement(column_name);
           String column_type = rs.getString(2).trim();
           if (column_type.equals("C") == false)    { // product selector is not categorical
              invalidPredictors.addElement(column_name);
           }
       }
       rs.close();
  
       if (attrsNotFound.size() == 0)   {
           exit_status = 1;
           inputDataErrors.addElement(msgCat.get("datamgr.error20"));
           Log.err(this, "No Product selector");
       }
  
       if (invalidPredictors.size() > 0)  {
           exit_status = 1 ;
           inputDataErrors.addElement(msgCat.getWith("admin.checkTable.catProd", invalidPredictors.toString()));
           Log.err(this, "Product selector is not a cat type" + invalidPredictors.toString());
       }
  
       attrsNotFound.removeAllElements();
       invalidPredictors.removeAllElements();
  
       // Check that there is a group selector field
       rs = stmnt.executeQuery( "select chrn_attr, chrn_attr_type from " + attrInfoTableName + " where group_selector='Y'" );
  
       while ( rs.next() )   {
           String column_name = rs.getString(1).trim();
           attrsNotFound.addElement(column_name);
           String column_type = rs.getString(2).trim();
           if (column_type.equals("C") == false) {
              // group selector is not categorical
              invalidPredictors.addElement(column_name);
           }
       }
       rs.close();
  
       if (attrsNotFound.size() == 0)  {
           exit_status = 1;
           inputDataErrors.addElement(msgCat.get("datamgr.error21"));
       }
       else if (invalidPredictors.size() > 0) {
           exit_status = 1;
           inputDataErrors.addElement(msgCat.getWith("admin.checkTable.catGroup", invalidPredictors.toString()));
           Log.err(this, "No Group selector");
       }

      // Finally check if there is any message we got to show to the user.
      if(inputDataErrors.size() > 0) {
        // Errors are collected rather than stopping at the first one, so the user sees the whole
        // list in a single message.
        processErrorMsgs(inputDataErrors);
        exit_status = 1;
      }
    }
    catch (SQLException e)
   {
      exit_status =2;
      setError(msgCat.get("admin.checkTable.checkErr"));
      Log.err(this, "SQL Exception while checking input data: " + e.getMessage());
   }
   catch (Exception e)
      {
      exit_status = 3;
      setError(msgCat.get("admin.checkTable.checkErr2"));
      Log.err(this, "Other Exception while checking input data: " + e.getMessage());
    }
    finally {
      try {
        // The statement is closed whichever path was taken; result sets are closed one by one
        // above.
        if (stmnt != null) stmnt.close();
      } catch (SQLException e) {
        Log.ex( this, 256, "close", e );
      }
    }

    return exit_status;
  }

  /**
   * Builds the HTML error block stored by setError: an intro paragraph, the messages as a bulleted
   * list, closing text with a link to the localized db2load help page, and a blue prompt to
   * continue. The help path uses the LANG system property and falls back to en_US, giving
   * /bda/help/en_US/db2load.html.
   */
  private void processErrorMsgs(Vector messages){
    Page page = new Page();
    String msgBeg = msgCat.get("admin.checkTable.msgBegin");
    String msgEnd = msgCat.get("admin.checkTable.msgEnd");
    String help_db2load =
           "<a href=\"/bda/help/" + System.getProperty("LANG", "en_US") + "/db2load.html\" target=\"_blank\">" +
           msgCat.get("admin.checkTable.loadData") + "</a>";

     String msgCont = msgCat.get("admin.continue");
     String msg = "";
     String err = "";

     msg = msg + page.p(msgBeg);
     msg = msg + page.br();
     msg = msg + page.ul(messages);
     msg = msg + page.br();
     msg = msg + page.p(msgEnd + "  " + 
                        msgCat.getWith("admin.checkTable.msgEnd2", help_db2load));
     msg = msg + "<FONT COLOR=\"BLUE\">";
     msg = msg + page.p(msgCat.getWith("admin.checkTable.Cont", page.em(msgCont)));
     msg = msg + "</FONT>";

     err = msg + page.br();

     setError(err);
  }

  // =======================================================
  // Move a project directory from the old owner to the new
  // owner and create the ACL file for the new owner.
  // ======================================================
  private int mvProjDir(String proj_name, String proj_tonew, String oldowner, String newowner) {
        // Returns 0 on success, 1 when the Windows rename fails, mv's exit code on other systems,
        // and -1 when either path leaves its owner's directory or an exception occurs.
        String dir = null;
        String oldpath = null;
        String newpath = null;
        String winpath = null;
        int ret = 0;
        Process p = null;
        String cmd = "";
        dir = cgi.getPropertyValue("BDADATAROOT");

        // Paths have the form BDADATAROOT/user/<owner>/<trimmed project name>, e.g.
        // /data/user/bob/Sales; on Windows they are rebuilt with backslashes.
        oldpath = dir + "/user/" + oldowner + "/" + proj_name.trim() ;

        newpath = dir + "/user/" + newowner + "/" + proj_tonew.trim() ;

        if (System.getProperty("os.name").indexOf("Windows") >= 0) {
          winpath = cgi.getPropertyValue("BDADATAROOT") + "\\user\\" + oldowner + "\\" + proj_name.trim();

          newpath = cgi.getPropertyValue("BDADATAROOT") + "\\user\\" + newowner + "\\" + proj_tonew.trim();

          // cmd is only logged. The move itself uses File.renameTo on Windows and an argument
          // array for mv elsewhere, so no shell splits the names.
          cmd = "cmd /c move " + winpath + " " + newpath;
        }
        else {

	  cmd = "mv " + oldpath +  " "  + newpath ;
        }
        BDSUtilities.note("Contents of command buffer is " + cmd);
 
        try {
                  // isInside compares canonical paths and rejects names such as '../alice/X' that
                  // would resolve outside the owner's user directory.
                  if (!isInside(dir + "/user/" + oldowner, oldpath)
                      || !isInside(dir + "/user/" + newowner, newpath)) {
                     ret = -1;
                  }
                  else {
                     if (winpath != null) {
                        ret = new File(winpath).renameTo(new File(newpath)) ? 0 : 1;
                     }
                     else {
                        p = Runtime.getRuntime().exec(new String[] { "mv", oldpath, newpath });
                        p.waitFor();
                        ret = p.exitValue();
                     }
                     BDSUtilities.note("return code from mv is " + ret);
                     User u = new User(state);
                     // Creates the access-control file for the project directory under the new
                     // owner through User.
                     u.createACLFile(newowner,proj_tonew.trim());
                  }
         }
	     catch (Exception e)  {
		     ret = -1;
    		 Log.ex( this, 8, "caught exception while transfering project directory", e );
		     Page.checkException(e);
	    }
        return ret;
    }

  // ======================================================
  // detects that the owner already owns a project with the given name
  // ======================================================

  private boolean nameCollision(dbObject cur, String owner, String proj_name) throws SQLException {
        // True when project_info already has a row with this name for the owner; only the first
        // row is inspected.
        java.sql.ResultSet rs = null;
        rs = cur.runSelect("select * from project_info where project_name=" +
            cur.wrapString(proj_name) + " and project_owner=" + cur.wrapString(owner));
 
        if (rs.next()) {
          return true;
        }
        else
          return false;
  }


  // ======================================================
  // change the owner of a project
  // ======================================================
  public int changeOwner(dbObject cur, String proj_name, 
		      String oldowner, String newowner) 
  {
     // Moves ownership in the database first and then on disk: project_info is updated with
     // auto-commit off and committed only when mvProjDir returns 0, otherwise cleanup rolls it
     // back. Returns 0 on success and -1 otherwise.
     String buf;
     int exit_status=-1;
     Statement s = null;

    try   {
      if (nameCollision(cur, newowner, proj_name) == false)    {
        cur.setAutoCommit(false);
        buf = "update project_info set project_owner=" + cur.wrapString(newowner) + " where project_owner="  +
          cur.wrapString(oldowner) + " and project_name=" + cur.wrapString(proj_name);

        s = DB.get().createStatement();
        s.executeUpdate(buf);
        s.close();
        if (mvProjDir(proj_name, proj_name, oldowner, newowner) == 0) {
           cur.commit();
           exit_status = 0;
        } else {
           cleanup(cur, msgCat.get("admin.projTransferErrMsg1"));
        }
        cur.setAutoCommit(true);
      }
      else  {
         // The catalog text gets newowner as {0} and proj_name as {1} through MessageFormat.
         String[] args = { newowner, proj_name };
         setError(MessageFormat.format(msgCat.get("admin.projTransferErrMsg2"), args));
      }
     }
     catch (SQLException e)  {
        cleanup(cur, msgCat.get("admin.projTransferErrMsg3"));
        Log.ex( this, 8, e.getMessage(), e );
    }
    return exit_status;
  }

  /**
   * Creates BDADATAROOT/user/<current user>/<projName> and then its ACL file. Returns -1 when the
   * path escapes the user's directory or waiting fails, 1 when mkdirs fails on Windows, or mkdir's
   * exit code; once the directory exists it returns createACLFile's result.
   */
  private int createProjDir(String projName) throws IOException {
     int ret = 0;
     String[] cmd = new String[3];
     Process p = null;
     String proj_dir = "";

     User u = new User( state );
     String owner = u.getUserName();

     String base = cgi.getPropertyValue("BDADATAROOT") + "/user/" + owner;
     proj_dir = base + "/" + projName;
     cmd[0] = "mkdir";

     // The containment check runs on the slash-form path, before the Windows path is built.
     if (!isInside(base, proj_dir))
       return -1;

     if (System.getProperty("os.name").indexOf("Windows") >= 0) {

       proj_dir = cgi.getPropertyValue("BDADATAROOT") + "\\user\\" + owner + "\\" + projName;
       cmd[1] = proj_dir;
       ret = new File(proj_dir).mkdirs() ? 0 : 1;
     }
     else {
       // -p creates missing parents and does not fail when the directory already exists.
       cmd[1] = "-p";
       cmd[2] = proj_dir;
       p = Runtime.getRuntime().exec(cmd);
     }

    try {
      if (p != null) {
        p.waitFor();
        ret = p.exitValue();
      }
    }
    catch (Exception e) {
         Log.ex( this, 8, e.getMessage(), e );
         Page.checkException(e);
         ret = -1;
     }
    if (ret == 0)
      ret = u.createACLFile(owner, projName);
    return ret;
  }

  /**
   * Removes the project directory of the given user, or of REMOTE_USER when user is null. Returns
   * 0 on success, -1 for a path outside that user's directory or a failed wait, 1 when the Windows
   * tree delete fails, and otherwise rm's exit code.
   */
  private int delProjDir(String projName, String user) throws IOException {
     int ret = 0;
     String owner = "";
     String cmd = null;
     String dir = null;
     Process p = null;

     if (user == null)
        owner = cgi.getPropertyValue("REMOTE_USER");
     else
        owner = user;

     String base = cgi.getPropertyValue("BDADATAROOT") + "/user/" + owner.trim();
     dir = base + "/" + projName;
     BDSUtilities.note("dir = " + dir);
     // cmd is built only for the log messages; deletion uses deleteTree on Windows and an rm
     // argument array elsewhere.
     cmd = "/usr/bin/rm -rf " + dir.trim();

     boolean windows = System.getProperty("os.name").indexOf("Windows") >= 0;
     if (windows) {
       dir = cgi.getPropertyValue("BDADATAROOT") + "\\user\\" + owner.trim() + "\\" + projName;

       cmd = "cmd /c rd /s /q " + dir.trim() ;
     }
     Log.note(this, 8, "error occurred.  Command is " + cmd);

     // This also blocks deleting the user directory itself, since isInside requires the path to
     // lie strictly below base.
     if (!isInside(base, dir.trim()))
       return -1;

     if (windows)
       return deleteTree(new File(dir.trim())) ? 0 : 1;

     p = Runtime.getRuntime().exec(new String[] { "/usr/bin/rm", "-rf", dir.trim() });
     try {
       p.waitFor();
       ret = p.exitValue();
     }
     catch(Exception ex) {
       Log.ex( this, 8, "error occurred.  Command is " + cmd, ex);
       Page.checkException(ex);
       ret = -1;
     }
     return ret;
   }

  /**
   * Compares canonical paths, which resolve '..' and symbolic links, so /data/user/bob/../alice/P
   * falls outside /data/user/bob. Appending the separator keeps /data/user/bobby from matching
   * /data/user/bob and means the base itself does not count as inside. IOException propagates if
   * canonicalization fails.
   */
  private static boolean isInside(String base, String path) throws IOException {
     String b = new File(base).getCanonicalPath();
     String t = new File(path).getCanonicalPath();
     return t.startsWith(b + File.separator);
  }

  /**
   * Deletes children depth-first so each directory is empty when its own delete runs; listFiles
   * gives null for plain files, which are deleted directly. Only the top-level result is returned,
   * so a failed child delete shows up as the parent failing.
   */
  private static boolean deleteTree(File f) {
     File[] children = f.listFiles();
     if (children != null) {
        for (int i = 0; i < children.length; i++)
           deleteTree(children[i]);
     }
     return f.delete();
  }

  /**
   * getCorePrefs
   */		
  protected static Preferences getCorePrefs(CGI cgi, String miningBaseName)  {

    // Fills the preferences for a mining-base context from request properties: host, user, decoded
    // password and working directory. The database is added either as the shared DB connection
    // with its default schema or, without one, as name, user and decoded password from dbObject
    // properties.
    Preferences prefs = new Preferences();

    // Set Mining Base Name.
    //
    prefs.miningBaseName = miningBaseName;

    // Set Server Connection Information.
    //
    prefs.imServerHost = cgi.getPropertyValue("bda.im.server");
    prefs.imUserName = cgi.getPropertyValue("bda.im.user");
    prefs.imPassword =
        Passwd.decode(cgi.getPropertyValue("bda.im.passwd"));

    // I/M working directory.
    //
    prefs.imWorkingDirectory = cgi.getPropertyValue("bda.im.workingdir");

    if ( DB.get() != null )   {
       prefs.addDB(DB.get());
       prefs.implicitTargetDatabase = DB.get().getDatabaseName();
       prefs.implicitTargetSchema = DB.getDefaultSchema();
    } else {
       // The database name is upper-cased here; the user value is passed as stored.
       prefs.addDBUser(dbObject.getProperty( "database.name" ).toUpperCase(),
                      dbObject.getProperty( "database.user" ),
                      Passwd.decode( dbObject.getProperty( "database.passwd" ) ));
    }
    return prefs;
  }

  /**
   * createMiningBase
   */		
  private boolean createMiningBase (dbObject cur, String projName, String proj_id)throws SQLException {
     // Create the mining base.
     //
     boolean okay = true ;
     // The mining base name is the project name, '.' and the id, e.g. Sales.41. It matches the
     // '.41' stored as mbase_ext, so deleteProject can rebuild the name.
     String name_ext = projName + "." + proj_id;
     // Clears the current session's cached project state before the new mining base is created.
     Session.currentSession().clearProjectState();
     Preferences prefs = getCorePrefs(cgi, name_ext);
 
     CoreContext ctx = null;
     try  {
        ctx = new CoreContext(prefs);
        ctx.setConnection(dbObject.getConnection());
        ctx.createMiningBase();
        // The uniquifier P<id>, e.g. P41, is set on the context after the base exists.
        ctx.setUniquifier("P" + proj_id);

        Log.note(this, "Updating 'project_info'.");
        cur.executeStmt("update project_info set mbase_ext = " + cur.wrapString("." + proj_id) + " where project_id = " + proj_id);

        String acctSumTable = "ACCT_SUM" + proj_id;
        String dbName = dbObject.getProperty("database.name").toUpperCase();
        String userName = dbObject.getProperty("database.user").toUpperCase();

        // The account summary table is imported as RDB data named 'Account Summary' only when
        // there is no shared DB or it is DB2 or Oracle; other databases only get a log note.
        if (DB.get() == null || DB.get().isDB2() || DB.get().isOracle())
        {
           Log.note(this, "Importing 'RDBData'.");

           BDSObject rbdata = ctx.importRDBData(dbName, userName, acctSumTable );
           rbdata.setName("Account Summary");
        }
        else
        {
           Log.note(this, "** NOT importing 'RDBData'.  This omission will certainly cause problems. **");  
        }

        // Let the core context save itself.
        Log.note(this, "Saving the core context.");
        ctx.save();

        Log.note(this, "Closing the core context.");
        ctx.close();
      }  catch (Exception e)  {
         // Any failure closes the context if it was opened and returns false, and createProject
         // then removes the directory and rolls back; Page.checkException receives the exception
         // after logging.
         Log.ex( this, 8, "Error creating mining base", e );
         if (ctx != null) ctx.close();
         okay = false;
         Page.checkException(e);
      }
      return okay;
   }

  /**
   * deleteMiningBase
   */		
  private boolean deleteMiningBase(String mbName) {
     // Delete this Mining Base.
     //
     Session.currentSession().clearProjectState();
     // Deletes the mining base named as createMiningBase named it and closes the context in all
     // cases. It returns true whenever ctx.deleteMiningBase returns, and exceptions from that call
     // propagate to deleteProject.
     Preferences prefs = getCorePrefs(state.getCgi(), mbName);
     
     CoreContext ctx = new CoreContext(prefs);
     ctx.setConnection(dbObject.getConnection());
     try {
        ctx.deleteMiningBase();
     } finally {
        ctx.close();
     }
     return true;
  }
  
  /**
   * deleteMetaTableEntries
   */		  
  public void deleteMetaTableEntries(String proj_id, dbObject cur) throws SQLException
  {
     // Deletes this project's rows from each of the six metadata tables in turn, with a new
     // statement per table on the shared DB. An SQLException stops the loop and propagates,
     // leaving the remaining tables to the caller's rollback.
     Statement s = null;
     StringTokenizer st = new StringTokenizer("chrn_attr_info pop_sub_rule_info dprep_rule_info proj_mod_info proj_score_info cust_view_info", " ");
     while (st.hasMoreTokens()) {
        String curTab = st.nextToken();
        // delete rows from this curTab
        String sqlq = "delete from " + curTab + " where project_id=" + proj_id;
        s = DB.get().createStatement();
        s.executeUpdate(sqlq);
        s.close();
     }
  }

  /**
   * deleteProjects
   */		
  public int deleteProjects(String owner) {
    // Deletes every project of the owner and keeps going after failures: a nonzero deleteProject
    // result sets -1, and an IMException is logged and remembered, with the last one rethrown
    // after all ids were tried. An SQLException while listing projects prints the connection
    // message and returns -1.
    java.util.Vector projIds = null;
    int exit_status=0;

    dbObject cur = null;

    try {
      // Get the projects.
      cur = new dbObject( state );
      dbProject project = new dbProject(cur);
      projIds = project.getProjectIds(owner);

      IMException lastException = null;

      // delete the different projects
      Enumeration e = projIds.elements();
	  while (e.hasMoreElements()) 	  {
	    try
	    {
	  	  if (deleteProject((String)e.nextElement()) != 0)
	  	     exit_status = -1;
        }
        catch (IMException ime)
        {
           lastException = ime;
           Log.ex(this, 8, ime.getMessage(), ime);
        }
	  }
	  if (lastException != null)
	  {
	     // IMException needs no throws clause here, so it is an unchecked exception.
	     throw( lastException );
	  }
	}
	catch (SQLException e)
    {
 	  System.out.println(msgCat.get("admin.dbConnectFailure"));
      Log.ex( this, 8, e.getMessage(), e );
      exit_status = -1;
   	}
   	return exit_status;
  }

  /**
   * deleteDBItem
   */		
  public void deleteDBItem(String tmp, String proj_id, int type) throws SQLException
  {
     int indx;
     String item;
     // We are purging a form of temporary input from this project.
     BDSUtilities.note("Processing : " + tmp);
     // Expands the template: the text before the first %s plus the id, then either the id again
     // for a second %s or the text after the first %s. Templates must contain %s, since otherwise
     // indexOf returns -1 and substring throws.
     indx = tmp.indexOf("%s");
     item = tmp.substring(0, indx) + proj_id;
     if (tmp.indexOf("%s", indx + 1) != -1)
        item = item + proj_id;
     else if (tmp.length() > (indx+2))
        item = item + tmp.substring(indx+2);

     // is it a table or a view?
     if (type == table_type)   {
        // lookup the DB tables. Catalog
        BDSUtilities.note("Checking to see if " + item + " exists.");
        // Items are looked up in the default schema and dropped only if present, so a missing
        // temporary item is not an error.
        if (DB.get().tableExists(DB.getDefaultSchema(), item)) {
           dropTable(item);
        }
     } else   {
        // lookup the DB views
        if (DB.get().tableExists(DB.getDefaultSchema(), item)) {
           Statement s = DB.get().createStatement();
           s.executeUpdate("drop view " + DB.qualifyTable(item));
           s.close();
        }
     }
  }

  // ============================================================
  // removes a project's temporary tables and views, including
  // the custom views created in the project
  // ============================================================
  private void deleteTmpTables(String proj_id, dbObject cur) throws SQLException 
  {
     // Drops the fixed temporary tables and views for the id, then every custom view listed in
     // cust_view_info for the project. For each custom view found, a second view named with the id
     // appended, e.g. MYVIEW41, is dropped as well, but only when the base view existed.
     Statement s=null;
     ResultSet rs = null;
     String viewName = null; 

     for (int i=0; i < tmpTables.length ; i++) {
        BDSUtilities.note("deleting table " + tmpTables[ i ]);
        deleteDBItem(tmpTables[ i ], proj_id, table_type);
     }

     for (int i=0;i<tmpViews.length;i++) {
     BDSUtilities.note("deleting view " + tmpViews[ i ]);
        deleteDBItem(tmpViews[ i ], proj_id, view_type);
     }

     // delete all custom views created in the project
     s = cur.createStatement();
     rs = s.executeQuery("select view_name from cust_view_info where project_id=" + proj_id);
     while( rs.next() )  {
        // Names are trimmed and upper-cased before the existence check and the drop, and the drop
        // is not schema-qualified.
        viewName = rs.getString( 1 ).trim().toUpperCase();
        Log.note(this, "Checking to see if " + viewName + " exists.");
        if (DB.get().tableExists(DB.getDefaultSchema(), viewName)) {
           // drop the view
           Statement stmnt = DB.get().createStatement();
           stmnt.executeUpdate("drop view " + viewName);

           stmnt.close();

           viewName = viewName.trim().concat(proj_id) ;
           if (DB.get().tableExists(DB.getDefaultSchema(), viewName.toUpperCase())) {
              stmnt = DB.get().createStatement();
              stmnt.executeUpdate("drop view " + viewName.toUpperCase());
              stmnt.close();
           }
        }
     }
     rs.close();
     s.close();
  }

  /**
   * deleteProject
   */		
  public int deleteProject(String proj_id) 
  {
    // Returns 0 only when the database changes are committed and the mining base deletion returns.
    // Handled failures leave -1 with a message from cleanup, while an IMException from the mining
    // base deletion is rethrown.
    int exit_status = -1;

    dbObject cur = null;
    String mbName = null;

    try   {
      cur = new dbObject(state);
      // Auto-commit is off so the row deletions below are committed only after the directory
      // removal succeeds.
      cur.setAutoCommit(false);
      // get the project
      dbProject proj = new dbProject(Integer.parseInt(proj_id), cur);
      String proj_tbl = proj.getAcctSumTbl().trim();

      new dbTable(proj_tbl, cur);

      // check that the data table exists first
      if( DB.get().tableExists( DB.getDefaultSchema(), proj_tbl ) )
         dropTable(proj_tbl);

      deleteTmpTables(proj_id, cur);

      deleteMetaTableEntries(proj_id, cur);

      // Lookup the mining base name with extension.
      //
      mbName = proj.getProjectName().trim();
      // The mining base name is rebuilt as the project name plus the stored extension, e.g. Sales
      // plus .41 gives Sales.41; with no extension the bare name is used.
      String mbToAppend = proj.getMiningBaseExt();
      if (null != mbToAppend)   {
          mbName = mbName + mbToAppend.trim();
      }
      // Name and owner are read before proj.deleteProject removes the row, because delProjDir
      // needs them.
      String pname = proj.getProjectName();
      String powner = proj.getProjectOwner();
      // delete from project_info
      proj.deleteProject();
      // now delete from file system

      if (delProjDir(pname, powner) == 0)   {
        // The database work is committed before the mining base is deleted, so a mining base
        // failure cannot undo it; the else branch recreates the directory instead.
        cur.commit();
        try {
          if (deleteMiningBase(mbName)) {
             cur.setAutoCommit(true);
             exit_status = 0;
          } else {
             // recreate project directory because delete from  db succeeded
             // but delete of mining base failed.
             createProjDir(pname) ;
             cleanup(cur, msgCat.get("admin.projDeleteErrMsg1"));
          }
          }
          catch(IMException e)          {
            Log.ex(this, 8, "Project.deleteProject() re-throwing IMException from " +
              "deleteMiningBase(mbName)", e );
            throw( e );
          }
       }
       else {
         cleanup(cur, msgCat.get("admin.projDeleteErrMsg2"));
      }
     }
    catch (SQLException e)  {
      cleanup(cur, msgCat.get("admin.projDeleteErrMsg3"));
      Log.ex( this, 8, e.getMessage(), e );
    }
    catch (NumberFormatException e) {
      cleanup(cur, msgCat.get("admin.projDeleteErrMsg4"));
      Log.ex(this, 8, e.getMessage(), e);
    }
    catch (IOException e)    {
      // Reached through an IOException from delProjDir or from createProjDir's attempt to recreate
      // the directory.
      Log.ex(this, 8, "IO Exception occurred while creating project.  Project was not deleted.", e );
      cleanup(cur, msgCat.get("admin.projDeleteErrMsg5"));
    }
    return exit_status;
  }

}
