/*
 * Drives the customer-view pages of two synthetic projects against the database that DB.get()
 * reaches. setUp points system properties at a temporary folder, loads conf/bda.sql, fills both
 * projects' tables and creates project 1's mining base. Each test then builds a State from a
 * hand-made CGI, constructs a page by reflection and captures what it prints, as the Dispatcher
 * does. Tests run in name order and share data: flow2 stores stopURL for flow4, and the rule tests
 * run after the flows.
 */
package apps.telcoatt.modules.custfocus;

import static org.junit.Assert.*;

import com.ibm.bds.db.DB;
import com.ibm.bds.db.RunSQL;

import com.ibm.bds.core.CoreContext;
import com.ibm.bds.core.Preferences;

import common.util.CGI;
import common.util.State;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.time.LocalDate;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The attrition cutoff flow (the flow tests, in name order) on project 1 (300 customers, every 5th gone: history). */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CustFocusTest {

	static File dir;
	/**
	 * Written by flow2 and replayed by flow4, so flow4 depends on flow2 having run.
	 */
	static String stopURL;
	static Connection c;

	@BeforeClass
	public static void setUp() throws Exception {
		dir = Files.createTempDirectory("custfocus").toFile();
		// Key/value pairs set as system properties before DB.get() is first called; the database
		// and all three folders point inside dir.
		String[] set = { "database.name", "BDA", "database.user", "bda", "database.passwd", "YmRh",
			"database.driver", "oracle.jdbc.driver.OracleDriver", "database.dir", dir + "/db",
			"bda.im.workingdir", dir + "/mining", "BDADATAROOT", dir + "/data" };
		for (int i = 0; i < set.length; i += 2)
			System.setProperty(set[i], set[i + 1]);
		RunSQL.run(DB.get(), new File("conf/bda.sql"));
		c = DB.get().getConnection();
		c.setAutoCommit(true);
		// Project 1 has 300 customers, 60 of them gone (every i divisible by 5), so history
		// exists.
		project(1, 300, 5);
		// p1.1 matches project name p1 plus its mbase_ext '.1'; flow4 later finds DEFAULT1 in this
		// base.
		CoreContext m = mbase("p1.1");
		m.createMiningBase();
		m.save();
		// Project 2 has 120 customers and none gone; its view row is inserted directly rather than
		// by PopFilter.
		project(2, 120, 0);
		sql("insert into cust_view_info (project_id, view_name, pred_attr) values (2, 'DEFAULT2', 'BDA_SCORE_COMBO0')");
	}

	/** Project id: ACCT_SUM and SAVE_SUM tables of n customers, every yEvery-th gone (0: none). */
	static void project(int id, int n, int yEvery) throws Exception {
		sql("insert into project_info (project_id, project_name, project_type, project_owner, acct_sum_tbl, mbase_ext) values (" +
			id + ", 'p" + id + "', 1, 'tester', 'ACCT_SUM" + id + "', '." + id + "')");
		// type, predictor, product, group, hidden, displayable
		String[] attrs = { "CUST_ID NNNNYN", "REGION CNNYNY", "TENURE NNNNNY", "START_DT NNNNNY", "PROD_A CNYNNY",
			"BDA_PRED_COMBO0 CYNNNY", "BDA_SCORE_COMBO0 NNNNYN" };
		for (int i = 0; i < attrs.length; i++) {
			// The flag string splits into one letter per column: REGION CNNYNY becomes 'C', 'N',
			// 'N', 'Y', 'N', 'Y', a displayable group selector of type C.
			String[] a = attrs[i].split(" ");
			sql("insert into chrn_attr_info (project_id, chrn_attr, chrn_attr_desc, chrn_attr_type, pred_attr, " +
				"prod_selector, group_selector, attr_hidden, displayable) values (" + id + ", '" + a[0] + "', '" +
				a[0].toLowerCase() + "', '" + String.join("', '", a[1].split("")) + "')");
		}
		// Both tables get identical rows, so a where clause counts the same on either.
		for (String t : new String[] { "ACCT_SUM", "SAVE_SUM" }) {
			sql("create table " + t + id + " (CUST_ID number primary key, REGION varchar2(8), TENURE number, " +
				"START_DT date, PROD_A char(1), BDA_PRED_COMBO0 char(1), BDA_SCORE_COMBO0 number)");
			PreparedStatement p = c.prepareStatement("insert into " + t + id + " values (?, ?, ?, ?, ?, ?, ?)");
			for (int i = 0; i < n; i++) {
				p.setInt(1, i);
				// Regions cycle EAST, WEST, null; the null rows are what the Undefined choice
				// selects (40 of project 2's 120 each).
				p.setString(2, i % 3 == 0 ? "EAST" : i % 3 == 1 ? "WEST" : null);
				p.setInt(3, i % 40);
				p.setDate(4, java.sql.Date.valueOf(LocalDate.of(2020, 1, 1).plusDays(i)));
				p.setString(5, i % 2 == 0 ? "Y" : "N");
				// yEvery 0 marks no one gone, which is project 2's no-history case.
				p.setString(6, yEvery > 0 && i % yEvery == 0 ? "Y" : "N");
				// Score falls from 1 to 1/n, so cutoff c keeps i <= n(1 - c); for n = 300 and c =
				// 0.5, i runs 0 to 150.
				p.setDouble(7, (double)(n - i) / n);
				p.executeUpdate();
			}
			p.close();
		}
		new File(dir, "data/user/tester/p" + id).mkdirs();
	}

	static CoreContext mbase(String name) {
		Preferences p = new Preferences();
		p.miningBaseName = name;
		p.imWorkingDirectory = dir + "/mining";
		return new CoreContext(p);
	}

	static void sql(String s) throws Exception {
		c.createStatement().executeUpdate(s);
	}

	static long count(String s) throws Exception {
		ResultSet r = c.createStatement().executeQuery(s);
		r.next();
		return r.getLong(1);
	}

	/**
	 * Query variables the pages read; type 1 is attrition and 3 is winback, per State.
	 */
	static State state(int id, String type, String... vars) throws Exception {
		return cgi("projID=" + id + "&projectName=p" + id + "&projTypeID=" + type, vars);
	}

	/** The request of a URL's query and the further variables. */
	static State cgi(String query, String... vars) throws Exception {
		// Properties as the server would add them; SCRIPT_NAME is the prefix flow2 finds in the
		// applet URL.
		CGI cgi = new CGI();
		String[] props = { "BDADATAROOT", dir + "/data", "database.name", "BDA", "database.user", "bda",
			"SCRIPT_NAME", "/bda/cgi-bin/Dispatcher", "REMOTE_USER", "tester", "bda.im.workingdir", dir + "/mining" };
		for (int i = 0; i < props.length; i += 2)
			cgi.putPropertyValue(props[i], props[i + 1]);
		// Limit 2 keeps an empty value, so a query ending in cutoff= still yields the pair; values
		// are not URL-decoded.
		for (String pair : query.split("&"))
			cgi.putVariableValue(pair.split("=")[0], pair.split("=", 2)[1]);
		for (int i = 0; i < vars.length; i += 2)
			cgi.putVariableValue(vars[i], vars[i + 1]);
		return new State(cgi);
	}

	/** What pageClass.pageMethod prints for project id. */
	static String page(String cls, String method, int id, String type, String... vars) throws Exception {
		return page(cls, method, state(id, type, vars));
	}

	static String page(String cls, String method, State s) throws Exception {
		Object page = Class.forName(CustFocus.PKG + cls).getConstructor(State.class).newInstance(s);
		PrintStream out = System.out;
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		// Same capture as the Dispatcher, but a failure propagates (wrapped by invoke) instead of
		// printing an error page.
		System.setOut(new PrintStream(b, true));
		try {
			page.getClass().getMethod(method).invoke(page);
		}
		finally {
			System.setOut(out);
		}
		return b.toString();
	}

	/** The backquote-separated fields of a chart reply. */
	static String[] reply(String out) {
		assertTrue(out, out.contains("Results`"));
		// Splitting on backquotes plus the whitespace after them makes f[0] Results and puts the
		// data from f[1] on.
		return out.substring(out.indexOf("Results`")).split("`\\s*");
	}

	/** The customers of project 1's view on the cutoff. */
	static long inView1(double cutoff) throws Exception {
		// Mirrors DEFAULT1's rules from flow2 and drops gone customers. At cutoff 0, 200 of 300
		// rows are EAST or null and 40 of those are gone, leaving 160.
		return count("select count(*) from ACCT_SUM1 where BDA_SCORE_COMBO0 >= " + cutoff +
			" and (REGION = 'EAST' or REGION is null) and BDA_PRED_COMBO0 <> 'Y'");
	}

	@Test
	public void flow1PopFilterOffersScoreAndCategories() throws Exception {
		// Expects the score column preselected, REGION offered with an Undefined choice, PROD_A as
		// a product and DEFAULT1 created with the score as predictor.
		String out = page("PopFilter", "entry", 1, "1");
		assertTrue(out, out.contains("<option value=\"BDA_SCORE_COMBO0\" selected>bda_pred_combo0"));
		assertTrue(out, out.contains("<select name=\"REGION_select\" multiple size=4>"));
		assertTrue(out, out.contains("<option value=\"EAST\">EAST") && out.contains("<option value=\"Undefined\">"));
		assertTrue(out, out.contains("value=\"REGION,_PRODUCT_\"") && out.contains("<option value=\"PROD_A\">prod_a"));
		assertTrue(out, out.contains("value=\"apps.telcoatt.modules.custfocus.AttritCutoff\""));
		assertEquals(1, count("select count(*) from cust_view_info where project_id = 1 and view_name = 'DEFAULT1' " +
			"and pred_attr = 'BDA_SCORE_COMBO0'"));
	}

	@Test
	public void flow2EntrySavesSelectionsAndShowsChart() throws Exception {
		String out = page("AttritCutoff", "entry", 1, "1", "_CATEGORIES", "REGION,_PRODUCT_",
			"REGION_select", "EAST", "REGION_select", "Undefined", "_PRODUCT__select", "All");
		assertEquals(3, count("select count(*) from pop_sub_rule_info where project_id = 1 and cust_view = 'DEFAULT1' " +
			"and (grp_name, grp_value) in (('REGION', 'EAST'), ('REGION', 'Undefined'), ('_PRODUCT_', 'All'))"));
		assertTrue(out, out.contains("<param name=\"InitURL\" value=\"/bda/cgi-bin/Dispatcher?IE3="));
		// Takes the text between the question mark after StopURL and the closing quote; it ends in
		// cutoff= so flow4 can append a value.
		stopURL = out.substring(out.indexOf("?", out.indexOf("StopURL")) + 1, out.indexOf("\">", out.indexOf("StopURL")));
		assertTrue(stopURL, stopURL.endsWith("pageMethod=stopEntry&debug=N&projID=1&summary_table=ACCT_SUM1&projTypeID=1&projectName=p1&cutoff="));
	}

	@Test
	public void flow3PiebarGainsAndAttributes() throws Exception {
		// f[5] holds 100 bin counts, the last equal to the whole view, 160.
		String[] f = reply(page("AttritCutoff", "piebarEntry", 1, "1"));
		assertEquals("3", f[1]);	// under 2500 customers
		assertEquals("historyOK", f[2].trim());
		String[] counts = f[5].split("\t");
		assertEquals(100, counts.length);
		assertEquals("" + inView1(0), counts[99]);
		assertEquals("bda_pred_combo0\tprod_a\tregion\tstart_dt\ttenure", f[11]);

		// In-view tenures run 1 to 39 (every tenure-0 row is excluded), and 3.8-wide bins match
		// (39 - 1) / 10.
		f = reply(page("AttritCutoff", "piebarEntry", 1, "1", "coltype", "1", "colDB", "TENURE", "coldesc", "t", "count", "160"));
		assertEquals("1", f[1]);
		assertTrue(f[4], f[4].startsWith("1 - 4.8\t4.8 - 8.6\t"));
		// Dates start at i = 2, the first in-view customer, two days after the first row.
		f = reply(page("AttritCutoff", "piebarEntry", 1, "1", "coltype", "1", "colDB", "START_DT", "coldesc", "d", "count", "160"));
		assertTrue(f[4], f[4].startsWith("2020-01-03 - 2020-02-"));
		f = reply(page("AttritCutoff", "piebarEntry", 1, "1", "coltype", "2", "colDB", "REGION", "coldesc", "r", "count", "160"));
		assertEquals("2", f[1]);
		assertTrue(f[4], f[4].startsWith("Undefined\tEAST|"));
		f = reply(page("AttritCutoff", "piebarEntry", 1, "1", "coltype", "2", "colDB", "REGION", "coldesc", "<b>r", "count", "160"));
		assertEquals("&lt;b&gt;r", f[3]);	// the description echoed as text
		assertTrue(page("AttritCutoff", "piebarEntry", 1, "1", "coltype", "2", "colDB", "NOPE", "count", "1").contains("ERROR"));
	}

	@Test
	public void flow4StopUrlSetsCutoffAndShowsSummary() throws Exception {
		// Cutoff 0.5 keeps i <= 150. Of those, 101 rows are EAST or null and 21 of them are gone,
		// so DEFAULT1 should hold 80.
		String out = page("AttritCutoff", "stopEntry", cgi(stopURL + "0.5"));	// as the applet asks
		assertFalse(out, out.contains("ERROR"));
		assertEquals(1, count("select count(*) from cust_view_info where project_id = 1 and pred_attr_coff = 0.5"));
		assertEquals(inView1(0.5), count("select count(*) from DEFAULT1"));
		assertTrue(new File(dir, "data/user/tester/p1/DEFAULT1.cfts").exists());
		assertNotNull(mbase("p1.1").getObjectIfExists("DEFAULT1"));
		assertTrue(out, out.contains("Customer View Summary") && out.contains("<td>" + inView1(0.5) + " ("));
		page("AttritCutoff", "stopEntry", cgi(stopURL + "0.8"));	// the view made again
		assertEquals(inView1(0.8), count("select count(*) from DEFAULT1"));
	}

	@Test
	public void flow5CalibrateRate() throws Exception {
		// Winback with ARRvalue 0.25 returns 0 and uses the given rate for the sampled entries.
		AttritCutoff a = new AttritCutoff(state(1, "3", "ARRvalue", "0.25"));
		assertEquals(0, a.calibrateRate());
		assertEquals(0.25, a.PRate[99], 0);
		assertEquals(0.25, a.DRate[9], 0);

		// Attrition derives the rates from history: 60 of 300 gone gives a mean near 0.2.
		a = new AttritCutoff(state(1, "1"));
		a.summary_table = "ACCT_SUM1";
		assertEquals(1, a.calibrateRate());	// under 2500 test customers
		assertEquals(0.2, mean(a.PRate), 0.005);	// 1 in 5 of the test table gone
		// 0.1 is half the history's 0.2, matching the halved rates below; the row is deleted
		// afterwards so later tests see none.
		sql("insert into camp_assum_info values (1, 'DEFAULT1', 0.1)");
		AttritCutoff b = new AttritCutoff(state(1, "1"));
		b.summary_table = "ACCT_SUM1";
		b.calibrateRate();
		for (int h = 0; h < 100; h++)	// scaled to the campaign's rate
			assertEquals(a.PRate[h] / 2, b.PRate[h], 1e-12);
		sql("delete from camp_assum_info");
	}

	/** Rules of DEFAULT2: pairs of group and value. */
	static void rules(String... v) throws Exception {
		// Clears every project's rules; its callers sort after the flow tests, so DEFAULT1's rules
		// have already been used.
		sql("delete from pop_sub_rule_info");
		for (int i = 0; i < v.length; i += 2)
			sql("insert into pop_sub_rule_info values (2, 0, 1, '" + v[i] + "', 'DEFAULT2', '" + v[i + 1] + "')");
	}

	@Test
	public void whereClauseFromCategoriesUndefinedAndProducts() throws Exception {
		rules("REGION", "Undefined", "REGION", "WEST", "_PRODUCT_", "PROD_A");
		AttritCutoff a = new AttritCutoff(state(2, "1"));
		a.summary_table = "ACCT_SUM2";
		assertEquals(0, a.getUserSelectionFromDB(false, "DEFAULT2"));
		assertEquals(40, count("select count(*) from ACCT_SUM2 " + a.SQLWhere));	// i % 3 != 0 and i even
		// Adding _PRODUCT_ All lifts the product filter, so the count becomes the 80 of 120 rows
		// whose region is WEST or null.
		rules("REGION", "Undefined", "REGION", "WEST", "_PRODUCT_", "PROD_A", "_PRODUCT_", "All");
		a = new AttritCutoff(state(2, "1"));
		a.summary_table = "ACCT_SUM2";
		a.getUserSelectionFromDB(false, "DEFAULT2");
		assertEquals(80, count("select count(*) from ACCT_SUM2 " + a.SQLWhere));
		// No row has region O'NEIL, so WEST alone counts 40, on the test table too.
		rules("REGION", "WEST", "REGION", "O''NEIL");	// a value with a quote
		a = new AttritCutoff(state(2, "1"));
		a.summary_table = "ACCT_SUM2";
		assertEquals(0, a.getUserSelectionFromDB(false, "DEFAULT2"));
		assertEquals(40, count("select count(*) from ACCT_SUM2 " + a.SQLWhere));
		assertEquals(0, a.getUserSelectionFromDBTest("DEFAULT2"));
		assertEquals(40, count("select count(*) from SAVE_SUM2 " + a.TestSQLWhere));
	}

	@Test
	public void entryWithNoProductSelected() throws Exception {
		// Runs before the flows in name order; without a product choice, a single-space _PRODUCT_
		// rule is stored.
		String out = page("AttritCutoff", "entry", 2, "1", "_CATEGORIES", "REGION,_PRODUCT_", "REGION_select", "WEST");
		assertFalse(out, out.contains("Exception"));
		assertEquals(2, count("select count(*) from pop_sub_rule_info where project_id = 2 and cust_view = 'DEFAULT2' " +
			"and (grp_name, grp_value) in (('REGION', 'WEST'), ('_PRODUCT_', ' '))"));
	}

	@Test
	public void noHistoryFewerThan100AndFewerThanBins() throws Exception {
		// With no rules all 120 rows count, but none is gone, so the reply warns of no history.
		rules();
		String[] f = reply(page("AttritCutoff", "piebarEntry", 2, "1"));
		assertEquals("warnnohistory", f[2].trim());
		assertEquals(100, f[5].split("\t").length);

		// 40 customers is under 100, which both the chart and calibrateRate report as -1.
		rules("REGION", "WEST");	// 40 customers
		assertEquals("-1", reply(page("AttritCutoff", "piebarEntry", 2, "1"))[1]);
		AttritCutoff a = new AttritCutoff(state(2, "1"));
		a.summary_table = "ACCT_SUM2";
		assertEquals(-1, a.calibrateRate());

		// winback: one bin a customer
		String[] counts = reply(page("AttritCutoff", "piebarEntry", 2, "3"))[5].split("\t");
		// Winback bins each of the 40 customers separately, so the last count is all 40.
		assertEquals(40, counts.length);
		assertEquals("40", counts[39]);
		f = reply(page("AttritCutoff", "piebarEntry", 2, "3", "coltype", "1", "colDB", "TENURE", "coldesc", "t", "count", "40"));
		assertEquals(40, f[f.length - 1].trim().split("\\|").length);
	}

	@Test
	public void sortKeepsTheThreeVectorsInStep() throws Exception {
		// sort orders descvec ignoring case and must apply the same moves to typevec and colvec.
		AttritCutoff a = new AttritCutoff(state(1, "1"));
		String[] d = { "m", "B", "z", "a", "k", "c", "y", "b2", "A1" };
		for (int i = 0; i < d.length; i++) {
			a.descvec.addElement(d[i]);
			a.typevec.addElement("t" + d[i]);
			a.colvec.addElement("c" + d[i]);
		}
		a.sort(a.descvec);
		for (int i = 0; i < d.length; i++) {
			String x = (String)a.descvec.elementAt(i);
			assertEquals("t" + x, a.typevec.elementAt(i));
			assertEquals("c" + x, a.colvec.elementAt(i));
			assertTrue(i == 0 || ((String)a.descvec.elementAt(i - 1)).compareToIgnoreCase(x) <= 0);
		}
	}

	static double mean(double[] d) {
		double s = 0;
		for (int i = 0; i < d.length; i++)
			s += d[i];
		return s / d.length;
	}
}
