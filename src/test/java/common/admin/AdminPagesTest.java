/*
 * Runs the administration pages against a database built from the bundled SQL scripts in a
 * temporary folder. The pages are called through the Dispatcher as an application server would
 * call them. Each test checks the returned HTML and the rows, tables, views and files left behind.
 * setUp points the database, data root and mining working directory at temporary folders through
 * System properties before it loads settings and runs the scripts, so it must come before any
 * other call here. Every test shares one database, which is why they use different owners or
 * project names.
 */
package common.admin;

import static org.junit.Assert.*;

import com.ibm.bds.core.CoreContext;
import com.ibm.bds.db.DB;
import com.ibm.bds.db.RunSQL;

import common.util.CGI;
import common.util.Dispatcher;
import common.util.MsgCatalog;
import common.util.State;

import java.io.File;
import java.nio.file.Files;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.MessageFormat;
import java.util.Locale;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The administration pages through the Dispatcher, Project's public calls, on the sample data. */
public class AdminPagesTest {

   /**
    * As a class rule, the folders exist for every test in the class and are removed once all have
    * run.
    */
   @ClassRule public static TemporaryFolder tmp = new TemporaryFolder();
   static File data;
   static MsgCatalog cat;

   @BeforeClass public static void setUp() throws Exception {
      // These are set before loadSettings and the scripts run, so those calls see the temporary
      // locations.
      System.setProperty("database.dir", tmp.newFolder("db").getPath());
      System.setProperty("database.name", "TEST");
      System.setProperty("database.user", "bda");
      System.setProperty("database.passwd", "YmRh");
      data = tmp.newFolder("data");
      System.setProperty("BDADATAROOT", data.getPath());
      System.setProperty("bda.im.workingdir", tmp.newFolder("mining").getPath());
      RunSQL.loadSettings();
      // The schema script runs before the sample script that fills it.
      RunSQL.run(DB.get(), new File("conf/bda.sql"));
      RunSQL.run(DB.get(), new File("conf/sample.sql"));
      // One catalog, taken from any user's state, builds the expected messages in all the tests.
      cat = state("alice").getMsgCatalog();
   }

   static void sql(String sql) throws SQLException {
      Statement s = DB.get().createStatement();
      s.execute(sql);
      s.close();
   }

   /**
    * Reads column one of the first row as an int, so the query must return a row; a count(*)
    * always does.
    */
   static int count(String sql) throws SQLException {
      Statement s = DB.get().createStatement();
      ResultSet rs = s.executeQuery(sql);
      rs.next();
      int n = rs.getInt(1);
      s.close();
      return n;
   }

   /**
    * Variables come in name-value pairs, so cgi("alice", "projName", "p1") sets projName to p1. An
    * odd count throws ArrayIndexOutOfBoundsException. System.getProperty gives null for any key
    * never set, such as bda.im.server here.
    */
   static CGI cgi(String user, String... vars) {
      CGI cgi = new CGI();
      cgi.putPropertyValue("REMOTE_USER", user);
      for (String key : new String[] { "BDADATAROOT", "database.name", "database.user", "bda.im.server", "bda.im.user", "bda.im.passwd", "bda.im.workingdir" })
         cgi.putPropertyValue(key, System.getProperty(key));
      for (int i = 0; i < vars.length; i += 2)
         cgi.putVariableValue(vars[i], vars[i + 1]);
      return cgi;
   }

   static State state(String user, String... vars) throws Exception {
      return new State(cgi(user, vars));
   }

   /** A page as the user's application server gives it: through the Dispatcher. */
   static String page(String user, String pageClass, String pageMethod, String... vars) throws Exception {
      CGI cgi = cgi(user, vars);
      // The page class is always looked up in common.admin, and getPage gets no extra arguments.
      cgi.putVariableValue("pageClass", "common.admin." + pageClass);
      cgi.putVariableValue("pageMethod", pageMethod);
      return new Dispatcher().getPage(cgi, new String[0]);
   }

   static String create(String user, String name, String source) throws Exception {
      // exit2 is the method the creation form posts to, as createProject checks. The project type
      // is always 1.
      return page(user, "CreateProject", "exit2", "projName", name, "projType", "1", "projDesc", "test", "dataSrcName", source);
   }

   static String projId(String owner, String name) throws Exception {
      // The id found here is appended to table names such as ACCT_SUM and DEFAULT, and it keys the
      // metadata rows.
      return new dbProject(name, new dbObject(state(owner))).getProjectID();
   }

   @Test public void createProject() throws Exception {
      String form = page("alice", "CreateProject", "entry");
      assertTrue(form, form.contains("<option value=\"CUST_SAMPLE\"> CUST_SAMPLE - Sample customers"));
      assertTrue(form.contains("name=\"pageMethod\" value=\"exit2\""));

      // An empty source and a source that fails the table checks are both refused, and neither may
      // leave a project row. The failed-check page offers an exit button.
      assertTrue(create("alice", "p1", "CUST_EMPTY").contains(cat.getWith("admin.projCreateNoData", "CUST_EMPTY")));
      String bad = create("alice", "p1", "CUST_BAD");
      assertTrue(bad, bad.contains(cat.get("admin.checkTable.msgBegin")) && bad.contains("value=\"exit\""));
      assertEquals(0, count("select count(*) from project_info where project_name = 'p1'"));

      // A good source makes the project. It copies 150 rows into ACCT_SUM plus id and binds 10
      // attribute rows to the new id, leaving none under id 0. It also writes an .acl file naming
      // the owner and a mining base that holds Account Summary.
      String done = create("alice", "p1", "CUST_SAMPLE");
      assertTrue(done, done.contains(cat.get("admin.projCreatedCont")) && done.contains("common.admin.OpenProject"));
      String id = projId("alice", "p1");
      assertEquals(150, count("select count(*) from ACCT_SUM" + id));
      assertEquals(10, count("select count(*) from chrn_attr_info where project_id = " + id));
      assertEquals(0, count("select count(*) from chrn_attr_info where project_id = 0"));
      File dir = new File(data, "user/alice/p1");
      assertEquals("owner=alice\n", new String(Files.readAllBytes(new File(dir, ".acl").toPath())));
      CoreContext ctx = new dbProject("p1", new dbObject(state("alice"))).openMiningBase(state("alice").getCgi());
      assertNotNull(ctx.getObjectIfExists("Account Summary"));
      ctx.close();

      // Creating the same name for the same owner again gives errMsg6 and still leaves one row.
      assertTrue(create("alice", "p1", "CUST_SAMPLE").contains(cat.get("admin.projCreateErrMsg6")));
      assertEquals(1, count("select count(*) from project_info where project_name = 'p1'"));
   }

   @Test public void openProject() throws Exception {
      create("alice", "p13", "CUST_SAMPLE");
      String id = projId("alice", "p13");
      // The opened project links to the refresh page and to the population filter, carrying its
      // name, id and project type.
      String pg = page("alice", "OpenProject", "exit", "projName", "p13", "projTypeID", "1");
      assertTrue(pg, pg.contains("pageClass=common.admin.RefreshProjData&pageMethod=middle&projName=p13"));
      assertTrue(pg.contains("custfocus.PopFilter&pageMethod=entry&projName=p13&projectName=p13&projID=" + id + "&projTypeID=1"));
   }

   @Test public void refreshProjData() throws Exception {
      create("alice", "p14", "CUST_SAMPLE");
      String id = projId("alice", "p14");
      // With no stored rule, the middle step offers no rule deletion. One inserted rule makes it
      // offer applyRulesDel and list the second source.
      assertTrue(page("alice", "RefreshProjData", "entry").contains("<option value=\"p14\">p14"));
      assertFalse(page("alice", "RefreshProjData", "middle", "projName", "p14").contains("applyRulesDel"));
      sql("insert into dprep_rule_info (project_id, rule_id, chrn_attr, old_value, new_value) values (" + id + ", 1, 'PRODUCT', 'OLD', 'BASIC')");
      String middle = page("alice", "RefreshProjData", "middle", "projName", "p14");
      assertTrue(middle, middle.contains("CUST_SAMPLE2") && middle.contains("value=applyRulesDel"));

      // With applyRulesNoDel, SAVE_SUM plus id afterwards holds 150 rows and ACCT_SUM is reloaded
      // with 130. The stored rule rewrites OLD to BASIC so no OLD row is left, and the rule and
      // the 10 attribute rows stay.
      String[] refresh = { "projName", "p14", "projectName", "p14", "dataSrcName", "CUST_SAMPLE2", "applyrules", "applyRulesNoDel" };
      assertTrue(page("alice", "RefreshProjData", "exit", refresh).contains(cat.get("admin.refreshProjSuccess")));
      assertEquals(150, count("select count(*) from SAVE_SUM" + id));
      assertEquals(130, count("select count(*) from ACCT_SUM" + id));
      assertEquals(0, count("select count(*) from ACCT_SUM" + id + " where PRODUCT = 'OLD'"));
      assertEquals(1, count("select count(*) from dprep_rule_info where project_id = " + id));
      assertEquals(10, count("select count(*) from chrn_attr_info where project_id = " + id));

      sql("create view DEFAULT" + id + " as select * from ACCT_SUM" + id + " where PRODUCT = 'OLD'");   // as a cutoff makes it
      // With noRules, OLD values survive the reload, so the view over them counts 13. The view
      // itself outlives the refresh, SAVE_SUM still holds 150, and the stored rule is removed.
      refresh[7] = "noRules";
      page("alice", "RefreshProjData", "exit", refresh);
      assertEquals(13, count("select count(*) from DEFAULT" + id));
      assertEquals(150, count("select count(*) from SAVE_SUM" + id));
      assertEquals(13, count("select count(*) from ACCT_SUM" + id + " where PRODUCT = 'OLD'"));
      assertEquals(0, count("select count(*) from dprep_rule_info where project_id = " + id));

      // An empty source is refused with a message naming it, as at creation.
      assertTrue(page("alice", "RefreshProjData", "exit", "projName", "p14", "dataSrcName", "CUST_EMPTY")
            .contains(cat.getWith("admin.refreshEmptyTableErr", "CUST_EMPTY")));
   }

   @Test public void deleteProjects() throws Exception {
      // d1 gets a test-data view, plus a customer view registered in cust_view_info, so
      // deleteProject must drop those as well.
      create("bob", "d1", "CUST_SAMPLE");
      create("bob", "d2", "CUST_SAMPLE");
      String id = projId("bob", "d1");
      sql("create view TEST_DATA" + id + " as select * from ACCT_SUM" + id);
      sql("insert into cust_view_info (project_id, view_name) values (" + id + ", 'V" + id + "')");
      sql("create view V" + id + " as select * from ACCT_SUM" + id);
      File mb = new File(System.getProperty("bda.im.workingdir"));
      // The mining working directory's entry count before deletion. Deleting one project must
      // remove exactly one entry.
      int mbs = mb.list().length;

      Project proj = new Project(state("bob"));
      // 0 means success, and d1's tables, views, metadata rows and user folder must all be gone.
      assertEquals(0, proj.deleteProject(id));
      assertFalse(DB.get().tableExists(DB.getDefaultSchema(), "ACCT_SUM" + id));
      assertFalse(DB.get().tableExists(DB.getDefaultSchema(), "TEST_DATA" + id));
      assertFalse(DB.get().tableExists(DB.getDefaultSchema(), "V" + id));
      assertEquals(0, count("select count(*) from project_info where project_id = " + id)
            + count("select count(*) from chrn_attr_info where project_id = " + id)
            + count("select count(*) from cust_view_info where project_id = " + id));
      assertFalse(new File(data, "user/bob/d1").exists());
      assertEquals(mbs - 1, mb.list().length);

      // Removes every project bob still owns, here d2, with its folder.
      assertEquals(0, proj.deleteProjects("bob"));
      assertEquals(0, count("select count(*) from project_info where project_owner = 'bob'"));
      assertFalse(new File(data, "user/bob/d2").exists());
   }

   @Test public void changeOwner() throws Exception {
      // carol and dave each own a t1, so moving carol's t1 to dave gives -1 and a message naming
      // dave and t1, and leaves carol's folder in place. t2 has no clash and moves, folder and
      // .acl included.
      create("carol", "t1", "CUST_SAMPLE");
      create("dave", "t1", "CUST_SAMPLE");
      create("carol", "t2", "CUST_SAMPLE");
      Project proj = new Project(state("carol"));
      dbObject cur = new dbObject(state("carol"));

      assertEquals(-1, proj.changeOwner(cur, "t1", "carol", "dave"));
      assertEquals(MessageFormat.format(cat.get("admin.projTransferErrMsg2"), "dave", "t1"), proj.getError());
      assertTrue(new File(data, "user/carol/t1").exists());

      assertEquals(0, proj.changeOwner(cur, "t2", "carol", "dave"));
      assertEquals(1, count("select count(*) from project_info where project_name = 't2' and project_owner = 'dave'"));
      assertFalse(new File(data, "user/carol/t2").exists());
      assertEquals("owner=dave\n", new String(Files.readAllBytes(new File(data, "user/dave/t2/.acl").toPath())));
   }

   /** An English name may hold a space; failed inserts and deletions reach the page or caller. */
   @Test public void failuresReported() throws Exception {
      // The default locale is set to US only for creating the name with a space, then restored for
      // the other tests.
      Locale locale = Locale.getDefault();
      Locale.setDefault(Locale.US);
      try {
         assertTrue(create("erin", "f 1", "CUST_SAMPLE").contains(cat.get("admin.projCreatedCont")));
      } finally {
         Locale.setDefault(locale);
      }
      String id = projId("erin", "f 1");
      // Constraint c21 is dropped in finally each time, so a failed assertion still leaves
      // chrn_attr_info unchanged.
      String check = "alter table chrn_attr_info add constraint c21 check ";
      sql(check + "(project_id <> 0 or chrn_attr <> 'TENURE')");   // the rows of a new project are refused
      try {
         // With TENURE rows under id 0 refused, creating f2 gives errMsg7 and refreshing f 1 does
         // not succeed. f 1 must still have its 10 attribute rows afterwards.
         assertTrue(create("erin", "f2", "CUST_SAMPLE").contains(cat.get("admin.projCreateErrMsg7")));
         assertFalse(page("erin", "RefreshProjData", "exit", "projName", "f 1", "projectName", "f 1", "dataSrcName", "CUST_SAMPLE2")
               .contains(cat.get("admin.refreshProjSuccess")));
      } finally {
         sql("alter table chrn_attr_info drop constraint c21");
      }
      assertEquals(10, count("select count(*) from chrn_attr_info where project_id = " + id));
      // The check allows only ids below next_proj_id. For example, if next_proj_id is 7, rows for
      // 7 are refused, so f3 fails at its final id. Neither failure may leave a project row or
      // id-0 attribute rows.
      sql(check + "(project_id < " + count("select next_proj_id from next_ids") + ")");   // the next id is refused
      try {
         assertTrue(create("erin", "f3", "CUST_SAMPLE").contains(cat.get("admin.projCreateErrMsg7")));
      } finally {
         sql("alter table chrn_attr_info drop constraint c21");
      }
      assertEquals(0, count("select count(*) from project_info where project_name in ('f2', 'f3')")
            + count("select count(*) from chrn_attr_info where project_id = 0"));

      // With proj_score_info renamed, deleteProjects must return -1. Once the name is back, the
      // same call returns 0.
      sql("alter table proj_score_info rename to proj_score_x");
      try {
         assertEquals(-1, new Project(state("erin")).deleteProjects("erin"));
      } finally {
         sql("alter table proj_score_x rename to proj_score_info");
      }
      assertEquals(0, new Project(state("erin")).deleteProjects("erin"));
   }

   /** validateInputData on source SRC (the sample's columns) checked with a changed attr info table. */
   static String validate(String type, String... changes) throws Exception {
      // The attribute table is reset from the sample's before each set of changes. The result is
      // empty for status 0, and otherwise the status followed by the error, such as 2 plus
      // checkErr when SRC_ATTR is gone.
      sql("delete from SRC_ATTR");
      sql("insert into SRC_ATTR select * from CUST_SAMPLE_ATTR");
      for (String change : changes)
         sql(change);
      Project proj = new Project(state("alice"));
      int status = proj.validateInputData("SRC", type);
      return status == 0 ? "" : status + proj.getError();
   }

   static void assertMessages(String error, String... texts) {
      // Each text only has to appear somewhere in the error; order and other content are not
      // checked.
      for (String text : texts)
         assertTrue(text + " in " + error, error.contains(text));
   }

   @Test public void validateInputDataRules() throws Exception {
      // SRC copies the sample with a primary key on CUST_ID and is registered with SRC_ATTR as its
      // attribute table. Unchanged, it passes for types 1, 2 and 3.
      sql("create table SRC as select * from CUST_SAMPLE");
      sql("alter table SRC add primary key (CUST_ID)");
      sql("create table SRC_ATTR as select * from CUST_SAMPLE_ATTR");
      sql("insert into summary_tables (table_name, attr_info_table) values ('SRC', 'SRC_ATTR')");
      for (String type : new String[] { "1", "2", "3" })
         assertEquals("", validate(type));

      // a table short of columns and key: missing attributes, key, combined predictors and scores
      Project proj = new Project(state("alice"));
      // CUST_BAD returns 1, and one error holds several failed checks together.
      assertEquals(1, proj.validateInputData("CUST_BAD", "1"));
      assertMessages(proj.getError(), cat.get("datamgr.edit66"),
            cat.getWith("admin.checkTable.notInDataTable", "[PRODUCT, TENURE, MONTHLY_CHARGE, START_DATE, BDA_PRED_CHURN, BDA_SCORE_CHURN, BDA_PRED_SPEND, BDA_SCORE_SPEND]"),
            cat.getWith("admin.checkTable.noComboPred", "[BDA_PRED_COMBO0"), cat.getWith("admin.checkTable.noComboScore", "[BDA_SCORE_COMBO0"));

      // no predictor, product or group selector
      assertMessages(validate("1", "update SRC_ATTR set pred_attr = 'N', prod_selector = 'N', group_selector = 'N'"),
            cat.get("admin.checkTable.noPred"), cat.get("datamgr.error20"), cat.get("datamgr.error21"));

      // badly named predictor, predictor without score, numeric selectors
      String noCat = "update SRC_ATTR set pred_attr = 'N' where chrn_attr = 'BDA_PRED_CHURN'";
      // Five changes are checked in one call, and each must appear as its own message.
      assertMessages(validate("1", noCat, "update SRC_ATTR set pred_attr = 'Y', prod_selector = 'Y' where chrn_attr = 'TENURE'",
                  "update SRC_ATTR set prod_selector = 'N' where chrn_attr = 'PRODUCT'",
                  "update SRC_ATTR set group_selector = 'Y' where chrn_attr = 'MONTHLY_CHARGE'",
                  "delete from SRC_ATTR where chrn_attr = 'BDA_SCORE_SPEND'"),
            cat.getWith("admin.checkTable.nameError", "[TENURE]"), cat.getWith("admin.checkTable.noScore", "[BDA_PRED_SPEND]"),
            cat.getWith("admin.checkTable.catProd", "[TENURE]"), cat.getWith("admin.checkTable.catGroup", "[MONTHLY_CHARGE]"),
            cat.get("admin.checkTable.noCatPred") + " - " + cat.get("admin.checkTable.Attr"));

      // the predictors each project type needs
      String noNum = "update SRC_ATTR set pred_attr = 'N' where chrn_attr = 'BDA_PRED_SPEND'";
      // Each project type reports the predictor kind it lacks, with the type's name. Type 4 also
      // needs a product selector on a predictor, which the sample lacks until BDA_PRED_CHURN is
      // marked.
      assertMessages(validate("2", noCat), cat.get("admin.checkTable.noCatPred") + " - " + cat.get("admin.checkTable.Acq"));
      assertMessages(validate("2", noNum), cat.get("admin.checkTable.noNumPred") + " - " + cat.get("admin.checkTable.Acq"));
      assertMessages(validate("3", noNum), cat.get("admin.checkTable.noNumPred") + " - " + cat.get("admin.checkTable.Winback"));
      assertMessages(validate("4", noCat), cat.get("admin.checkTable.noCatPred") + " - " + cat.get("admin.checkTable.Cs"));
      assertMessages(validate("4"), cat.get("admin.checkTable.noCrossProd"));
      assertEquals("", validate("4", "update SRC_ATTR set prod_selector = 'Y' where chrn_attr = 'BDA_PRED_CHURN'"));

      // failures while checking
      assertEquals("2" + cat.get("admin.checkTable.checkErr"), validate("1", "drop table SRC_ATTR"));
      // Recreated because the previous check dropped it. An unknown type x then gives status 3.
      sql("create table SRC_ATTR as select * from CUST_SAMPLE_ATTR");
      assertEquals("3" + cat.get("admin.checkTable.checkErr2"), validate("x"));
   }
}
