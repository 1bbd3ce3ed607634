/*
 * Drives the attrition-prediction cutoff page and the chart data for its applet. entry saves the
 * posted population-filter choices to pop_sub_rule_info, then either writes the applet page or
 * forwards to PopFilter or Summary. The applet calls piebarEntry, which rebuilds the SQL where
 * clause and writes backquote-terminated result fields to standard output for the gains chart or
 * for one attribute's pie or bar chart. stopEntry stores the chosen score cutoff in cust_view_info
 * and recreates the database view. The compute and output methods share instance fields:
 * getUserSelectionFromDB must fill Score, SQLWhere and Orderby first, and getPredAttrDesc must set
 * OrginitSettingStrDB before calibration reads it.
 */
package apps.telcoatt.modules.custfocus;

import com.ibm.bds.core.Log;
import com.ibm.bds.db.DB;

import common.admin.dbObject;
import common.util.Page;
import common.util.SaveValues;
import common.util.State;

import java.net.URLEncoder;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * The AttritCutoff Class, specifies the filter cutoff for Attrition
 * Prediction.
 */

public class AttritCutoff extends CustFocus {

	/**
	 * Rates for 100 percentile bins, 20 ventiles and 10 deciles, filled by calibrateRate;
	 * calibrateRateRanking resets PRate only.
	 */
	public double [] PRate = new double[100];
	public double [] DDRate = new double[20];
	public double [] DRate = new double[10];

	/**
	 * Instance initializers like this one run after super(s) returns, so they depend on the base
	 * constructor having stored state. nullstr labels null or blank categorical values in pie
	 * charts; Undefined, read from the same catalog entry, is matched against stored filter values
	 * to produce IS NULL tests.
	 */
	public String nullstr = state.getMsgCatalog().get("custfocus.AttributesUndefined");

	public String Undefined = state.getMsgCatalog().get("custfocus.AttributesUndefined");

	/**
	 * Column name and description of the attribute currently charted; getPredAttrDesc,
	 * computeGainsPieBar and computePieBar overwrite these starting values.
	 */
	public String initSettingStr = "__qqqxxxzzz";
	public String initSettingStrDB = "__xx";

	/**
	 * Copies set together with initSettingStr*; OrginitSettingStrDB names the Y/N prediction
	 * column that both calibration methods read from the test table.
	 */
	public String OrginitSettingStr = "__qqqxxxzzz";
	public String OrginitSettingStrDB = "__xx";

	/**
	 * Built by getUserSelectionFromDB against the production summary table; Orderby is qualified
	 * with the table name.
	 */
	public String Score;
	public String SQLWhere;
	public String Orderby;

	/**
	 * Built by getUserSelectionFromDBTest for the table returned by get_test_summary_table;
	 * TestOrderby is not qualified.
	 */
	public String TestScore;
	public String TestSQLWhere;
	public String TestOrderby;

	public String pageTitle;
	public String product;
	/**
	 * Read from the CGI request when the object is built; proj_id parses it, so a non-numeric
	 * projID makes construction throw NumberFormatException.
	 */
	public String projID = (String)state.getCgi().getVariableValue("projID").firstElement();
	public int proj_id = (new Integer(projID)).intValue();


	/**
	 * Used as rule_id in every pop_sub_rule_info statement; it keeps the int default 0 unless
	 * assigned.
	 */
	public int rule_id;
	public String summary_table;

	/**
	 * Fixed at construction and embedded as the IE3 parameter in both applet URLs.
	 */
	long timemilli = System.currentTimeMillis();


	/**
	 * Request string for the applet's data call, routed to piebarEntry; bringUpApplet appends
	 * proj_id and the other parameters.
	 */
	public String appletURL = "?IE3=" + timemilli + "&pageClass=apps.telcoatt.modules.custfocus.AttritCutoff&pageMethod=piebarEntry&debug=N&projID=";

	/**
	 * Request string for the applet's stop call, routed to stopEntry; appletStopURL2 ends the
	 * built URL with "&cutoff=".
	 */
	public String appletStopURL = "?IE3=" + timemilli + "&pageClass=apps.telcoatt.modules.custfocus.AttritCutoff&pageMethod=stopEntry&debug=N&projID=";

	/**
	 * View name is the catalog default text followed by projID, e.g. the default text plus "42";
	 * it keys both cust_view_info and pop_sub_rule_info rows.
	 */
	public String view_name = new String(state.getMsgCatalog().get("common.default")+projID);

	public String persistentVars = "&persistentVars=pageClass&persistentVars=pageMethod" +
				"&persistentVars=projID&persistentVars=projectName";

	/**
	 * Stays "NULL" until a stored cutoff is read; passResultsToApplet sends it as a field.
	 */
	public String CutoffValFromDB = "NULL";
	public String projTypeID;

	/**
	 * True when SQLWhere already begins with "where", so the next filter term starts with " and ";
	 * the builders set it false when there is no score column.
	 */
	public boolean didwhere = true;
	/**
	 * Type codes 1 and 2 match the "1"/"2" strings in typevec and the coltype request parameter;
	 * datetype selects date handling in Attributes; bins is the percentile bin count.
	 */
	public final int conttype = 1;
	public final int cattype = 2;
	public final int datetype = 3;
	public final int bins = 100;

	private String appletStopURL2 = "&cutoff=";

	/**
	 * Tab-separated series that passResultsToApplet writes, each followed by a backquote.
	 */
	private String TestPercentAttrit = "";
	private String BinScoreStr = "";
	private String BinCountStr = "";
	private String BarResultLegends = "";
	private String MinBinValueStr = "";
	private String ExpectedAttritersStr = "";
	private String RunningBinScoreStr = "";

	/**
	 * Chart items that doTheAttribute joins with "|"; the compute methods append to them, and
	 * nothing in this class clears them.
	 */
	private Vector PieResultLegendsVec = new Vector();
	private Vector PieResultValuesVec = new Vector();
	private Vector PieResultValuesTotalVec = new Vector();
	private Vector BarResultValuesVec = new Vector();

	/**
	 * Set to "0" on each path where the gains computation stops early.
	 */
	private String yesgains = "1";

	/**
	 * Tab-separated parallel lists of attribute descriptions, type codes and column names, built
	 * by computeGainsPieBar for the applet's attribute chooser.
	 */
	private String dropAttritDesc = "";
	private String dropAttritType = "";
	private String dropAttritDB = "";

	/**
	 * Lazily built set of categorical column names used by charType.
	 */
	private Hashtable CatHash;

	/**
	 * Set by calibrateRateRanking when the test table has Y rows; passResultsToApplet then sends
	 * TestPercentAttrit instead of BinScoreStr, and computeGainsPieBar derives expected attriters
	 * from TestTLAttritPercent.
	 */
	private boolean useTestPercentAttrit = false;

	/**
	 * Memo for get_test_summary_table; once set, later calls return it unchanged.
	 */
	private String saved_test_summary_table;

	/**
	 * Catalog text stored as the _PRODUCT_ group value when the user picks every product.
	 */
	private String SelectAll = state.getMsgCatalog().get(
		"custfocus.ModelSelectSelectAll");

	/**
	 * Totals from calibrateRateRanking: Y rows, all rows, and their ratio, e.g. 50 of 1000 gives
	 * 0.05.
	 */
	public long TestTLYesAttriters;
	public long TestTLCustomers;
	public double TestTLAttritPercent;
	public boolean warnnohistory = false;
	/**
	 * Replaced by the test-table row count in calibrateRate.
	 */
	public long testdatacount = 2500;

	/**
	 * Status sent to the applet: -5 no production rows, -4 at most 100 production rows, -3
	 * exception, -2 no test rows, -1 fewer than 100 test rows, 0 at least 2500 test rows, 1 fewer
	 * test rows, and 2 or 3 when computeGainsPieBar sees fewer than 2500 production rows on top of
	 * 0 or 1.
	 */
	private int calculaterc;

	/**
	 * Build the filter cutoff page from the input parameters.
	 */
	public AttritCutoff(State s) {
		// projTypeID comes from the request through the base class once its state is in place.
		super(s);
		projTypeID = super.getVariableValue("projTypeID");
	}

	/**
	 * Parallel lists of attribute description, type code and column; the HeapAssign overloads move
	 * typevec and colvec entries together with the vector they are given, so the three stay
	 * aligned when descvec is reordered.
	 */
	Vector descvec = new Vector();
	Vector typevec = new Vector();
	Vector colvec = new Vector();

	/**
	 * Type and column saved by the two-argument HeapAssign and written back by the three-argument
	 * one.
	 */
	Object typeobj;
	Object colobj;

	/**
	 * Supplies the DateToInt expression that turns a date column into a number in chart queries.
	 */
	DB db = DB.get();

	public void entry() {
		try {
			// Page title and product text come from the message catalog; later methods compare
			// pageTitle with the attrition title to choose behaviour.
			pageTitle = state.getMsgCatalog().get("custfocus.AttritCutoffTitle");
			product = state.getMsgCatalog().get("custfocus.AttritCutoffProduct");

			// The summary table name is trimmed and uppercased before it is used in SQL and in the
			// applet URLs.
			summary_table = new String(getSummaryTable(projID).trim()).toUpperCase();

//			save the user's selections to the database

			if(getUserSelectionPutToDB() != 1)
			{
				// Any result other than 1 shows the applet page: 0 after saving, 2 when no
				// _CATEGORIES field was posted, 3 after an error; the page is finished by closing
				// the form and returning.
				super.entry(pageTitle);
				super.openMainForm();
				bringUpApplet("AttritCutoff",state.getMsgCatalog().get("custfocus.AttritCutoffInstructions"));
				closeMainForm();
				return;
			}

			// Otherwise PageID decides which page is shown next, PopFilter or the summary.
			if (super.getVariableValue("PageID").equals("PopFilter")) {
				PopFilter pf = new PopFilter(state);
				pf.entry();
			}
			else {
				Summary sm = new Summary(state);
				sm.entry();
			}
		}
		catch (Exception e) {
			// Errors are logged, passed to checkException, and turned into an error page under the
			// current title.
			Log.ex(this, 8, "entry", e);
			checkException(e);
			Page.genErrorPage(getState(), pageTitle, e);
		}
	}

	/**
	 * Send the chart data to the java applet: one attribute's chart when
	 * a column type is given, otherwise the gains chart.
	 */
	public void piebarEntry() {

		try {
			// summary_table must be set before getUserSelectionFromDB, which uses it in Orderby
			// and getColumnTypes.
			summary_table = new String(getSummaryTable(projID).trim()).toUpperCase();
			pageTitle = state.getMsgCatalog().get("custfocus.AttritCutoffTitle");
			product = state.getMsgCatalog().get("custfocus.AttritCutoffProduct");

			String coltype = super.getVariableValue("coltype");
			String coldesc = super.getVariableValue("coldesc");
			String colDB = super.getVariableValue("colDB");
			String cnt = super.getVariableValue("count");

			// false keeps every scored row (Score IS NOT NULL) and ignores the saved cutoff, so
			// the charts cover the whole filtered population.
			int rcGUFO = getUserSelectionFromDB(false, view_name);
			if (rcGUFO != 0)
			{
				// Failure output is a content-type header, 125 lines of spaces, then ERROR; the
				// same padding-then-ERROR pattern appears on the other failure paths below.
				System.out.println("Content-type: text/html \n");
				System.out.println("");
				for (int i = 0; i < 125 ; i++)
					System.out.println("          ");
				System.out.println("ERROR");
				System.out.println("Bad RC from getUserSelectionFromDB rc = "+rcGUFO);
				return;
			}

			// The header is written once here, before either chart branch writes its lines.
			System.out.println("Content-type: text/html \n");
			System.out.println("");

			// With no coltype the request is for the gains chart, with the attribute chooser and
			// initial attribute chart appended.
			if (coltype == null || coltype.length() == 0)
			{
				passResultsToApplet(computeGainsPieBar());
				return;
			}

			// Only names listed as non-hidden continuous or categorical attributes are accepted,
			// because colDB is concatenated into the chart query.
			if (colDB == null ||
				(!getAllAttributes(conttype).contains(colDB) && !getAllAttributes(cattype).contains(colDB)))
				throw new Exception("Unknown attribute column: " + colDB);

			// count gives the number of customers used for binning; a non-numeric count or coltype
			// throws and reaches the catch below.
			int rcGP = computePieBar(new Long(cnt).longValue(), colDB, coldesc, new Integer(coltype).intValue());

			// header true makes doTheAttribute write the padding and the Results line itself.
			doTheAttribute(rcGP, true);
			return;
		}
		catch (Exception e) {
			// The header is written again here because the exception can come before or after the
			// one above.
			System.out.println("Content-type: text/html \n");
			System.out.println("");
			for (int i = 0; i < 125 ; i++)
				System.out.println("          ");
			System.out.println("ERROR");
			Log.ex(this, 8, "piebarEntry", e);
			checkException(e);
			Page.genErrorPage(getState(), pageTitle, e);
		}
	}


	public void validate_js_back() {
		// Emits a JavaScript function that, when the form targets PopFilter from this page, sends
		// it back to the page recorded in the hidden whocallattritcutoff field.
		System.out.println("function validateback()");
		System.out.println("{");
		System.out.println(
			"  if ((document.mainForm.pageClass.value == " +
			"\'apps.telcoatt.modules.custfocus.PopFilter\') && (document.mainForm.PageID.value == \'AttritCutoff\'))");
		System.out.println("    document.mainForm.pageClass.value = document.mainForm.whocallattritcutoff.value;");
		System.out.println("  return true;");
		System.out.println("}");
	}

	/**
	 * Define the JavaScript that will interface with the Java applet
	 */
	public void validate_js() {

		// Alert text shown when the applet reports no gains data.
		String nocustMsg = state.getMsgCatalog().get("custfocus.AttritCutoffnocust");

		System.out.println("function validate()");
		System.out.println("{");

		// The generated script copies the applet's cutoff into the form and reads its yesgains
		// flag; MSIE 3 reaches the applet through the form, other browsers through the document.
		System.out.println("  var gains = false;");
		System.out.println("  if (navigator.userAgent.indexOf(\"MSIE 3.\",0) != -1) {");
		System.out.println("    document.mainForm.cutoff.value = document.mainForm.PieBarAp.cutoff;");
		System.out.println("    gains = document.mainForm.PieBarAp.yesgains;");
		System.out.println("  } else { ");
		System.out.println("    document.mainForm.cutoff.value = document.PieBarAp.cutoff;");
		System.out.println("    gains = document.PieBarAp.yesgains;");
		System.out.println("  }");

		// Submission is refused with an alert when the applet reports no gains.
		System.out.println("  if (!gains) {");
		System.out.println("    alert(" + quoteJavaScriptMsg(nocustMsg) + ");");
		System.out.println("    return false;");
		System.out.println("  }");

// the case you are coming from the summary Panel
		System.out.println(
			"  if ((document.mainForm.pageClass.value == \'apps.telcoatt.modules.custfocus.Summary\') && " +
			"(document.mainForm.PageID.value == \'RevenueCutoff\'))");
		// Coming from the summary page with PageID RevenueCutoff, the generated script records
		// RevenueCutoff as the summary's caller.
		System.out.println("    document.mainForm.whocallsummary.value = \'apps.telcoatt.modules.custfocus.RevenueCutoff\';");

		// Otherwise the form submits unchanged.
		System.out.println("  return true");
		System.out.println("}");
	}
	/**
	 * Update the cust_view_info table with the user filter setting
	 */
	public void setAttritCoff()
	{
		// Saves the posted cutoff for this project and view, then rebuilds the view from it.
		Statement s = null;
		try {
			// A missing or blank cutoff leaves the database untouched.
			String tmp =super.getVariableValue("cutoff");
			if (tmp != null)
				tmp = tmp.trim();
			if (tmp == null || tmp.length() == 0)
				return;

			// the cutoff is a number; normalise it before it goes into the SQL
			tmp = Double.toString(Double.parseDouble(tmp));

			// The normalised value replaces the raw text in the statement, so input such as "5e-1"
			// is stored as 0.5, and non-numeric input throws before any update and reaches the
			// error page.
			s = DB.get().createStatement();
			Log.note(this, 256,
					"<!-- update cust_view_info set pred_attr_coff = " + tmp +
					" where project_id = " + proj_id  +
					" and view_name = \'" + view_name + "\'" + "-->");
			s.executeUpdate(
					"update cust_view_info set pred_attr_coff = " + tmp +
					" where project_id = " + proj_id
					+ " and view_name = '" + view_name + "'");
			// The update is committed before the where clause is rebuilt from the stored value.
			dbObject.commit();
			// apply the filter to the view
		    int rc = getUserSelectionFromDB(true, view_name);
		    // With true the clause becomes "where (SCORE >= cutoff)", e.g. "where (X_SCORE >=
		    // 0.5)"; the view is recreated only when that build returns 0.
		    if (rc == 0)
			create_view(view_name);
		}
		catch (Exception e) {
			Log.ex(this, 8, "setAttritCoff", e);
			checkException(e);
			Page.genErrorPage(getState(), pageTitle, e);
		}
		finally{
			dbCloseStatement (s);
		}
	}

	/** The applet's stop URL: sets the cutoff, then shows the summary. */
	public void stopEntry() throws Exception {
		summary_table = getSummaryTable(projID).trim().toUpperCase();
		// summary_table is set first because create_view, reached through setAttritCoff, selects
		// from it.
		setAttritCoff();
		new Summary(state).entry();
	}

	/**
	 * Computes the where clause for summary table queries.
	 * returns 0 on success, non-zero on error
	 */

	public int getUserSelectionFromDB(boolean useTLCutoff, String view) {

		// Result returned on the early winback path.
		int good = 0;

		// Returning to a winback project from the summary leaves Score, SQLWhere and Orderby as
		// they were, null on a new object.
		if (state.isWinback())
		{
		   String fromsummary = super.getVariableValue("backfromsummary");
		   if(fromsummary != null && fromsummary.equals("Y"))
			return good;
		}

		int rc;
		rc = 0;

		String select;
		String select2;
		String select3;

		int j = 0;
		int countrec = 0;
		int firstrec = 1;
		int parens = 0;

		ResultSet rs = null;
		ResultSet rs1 = null;

		// The three queries read the score column, the distinct filter group names, and, through a
		// prepared statement, one group's values.
		select = new String("select pred_attr from cust_view_info where project_id = " + proj_id
			+ " and view_name = '" + view + "'");

		select2 =
			new String("select distinct grp_name from pop_sub_rule_info where " +
			"project_id = " + proj_id +
			" and rule_id = " + rule_id +
			" and rule_type = " + 1 +
			" and cust_view = '" + view + "'");

		select3 =
			new String("select grp_value from pop_sub_rule_info where project_id = " + proj_id +
			" and rule_id = " + rule_id +
			" and cust_view = '" + view + "'" +
			" and rule_type = " + 1 +
			" and grp_name = ?");

		String nscore = null;
		String cutoff = null;
		String temp;

		double tlCutoffVal = 0.0;

		try {

			rs = dbOpenQuery(select);
			if (rs.next()) {
				nscore = rs.getString(1);
				if (nscore != null) {
					nscore = nscore.trim();
				}
			}
			dbCloseQuery(rs);

			// A missing or blank pred_attr leaves Score empty, which later removes the score
			// condition from the clause.
			if (nscore != null && nscore.length() > 0) {
				Score = nscore;
			}
			else {
				Score = "";
			}

			// Sets initSettingStr* and OrginitSettingStr* from the prediction column derived from
			// Score.
			getPredAttrDesc(Score, view);

			// Without a score, Orderby keeps its previous value.
			if (Score.length() > 0) {
				Orderby = new String(" order by " + summary_table + "." + Score + " desc");
			}

			// The cutoff is first read as text to detect null or blank, then read again as a
			// double for the comparison.
			rs = dbOpenQuery("select pred_attr_coff from cust_view_info where project_id = " + proj_id
				+ " and view_name = '" + view + "'");
			if (rs.next()) {
				temp = rs.getString(1);
				if (temp != null) {
					temp = temp.trim();
				}
				cutoff = temp;
			}
			dbCloseQuery(rs);
			if (cutoff != null && cutoff.length() > 0)
			{
				select = new String("select pred_attr_coff from cust_view_info where project_id = " + proj_id
					+ " and view_name = '" + view + "'");
				rs = dbOpenQuery(select);

				if (rs.next()) {
					double tempcut = rs.getDouble(1);
					cutoff = new Double(tempcut).toString();
					CutoffValFromDB = new Double(tempcut).toString();
					tlCutoffVal = tempcut;
				}
				dbCloseQuery(rs);
			}
			// Example: Score "X_SCORE", stored cutoff 0.35 and useTLCutoff true give "where
			// (X_SCORE >= 0.35) "; otherwise "where (X_SCORE IS NOT NULL) ".
			if (Score.length() > 0) {
				if (useTLCutoff == false || cutoff == null || cutoff.length() <= 0)
				{
					SQLWhere = new String("where (" + Score + " IS NOT NULL) ");
				}
				else
				{
					SQLWhere = new String("where (" + Score + " >= " + tlCutoffVal + ") ");
				}
			}
			else {
				// With no score the clause starts empty and the first filter term has to supply
				// "where".
				SQLWhere = ("");
				didwhere = false;
			}
			// A _PRODUCT_ row holding the SelectAll text means no product restriction, so product
			// values are skipped below.
			int j_prodAll = 0;
			rs = dbOpenQuery(
					"select grp_value from pop_sub_rule_info where " +
					"project_id = " + proj_id +
					" and rule_id = " + rule_id +
					" and cust_view = '" + view + "'" +
					" and rule_type = " + 1 +
					" and grp_name = '_PRODUCT_' and grp_value = '" + SelectAll + "'"
			);
			if (rs.next()) {
				j_prodAll = 1;
			}
			dbCloseQuery(rs);
			// Fills cathash and conthash, used to check that group names and product values are
			// real columns.
			getColumnTypes(summary_table);
			rs = dbOpenQuery(select2);

			// Each group adds one parenthesised OR list joined with AND. Example for char column
			// REGION with values "EAST" and the Undefined text: " and ((REGION='EAST') or (REGION
			// is NULL) or (REGION=' ')) ".
			while (rs.next()) {
				countrec = 0;
				temp = rs.getString(1).trim();
				// Group names go into the SQL as column names, so unknown ones abort the build;
				// _PRODUCT_ is exempt because its values are the columns.
				if (!temp.equals("_PRODUCT_") && cathash.get(temp) == null && conthash.get(temp) == null)
					throw new Exception("Unknown attribute column: " + temp);
				PreparedStatement ps = dbObject.getConnection().prepareStatement(select3);
				ps.setString(1, temp);
				rs1 = ps.executeQuery();

				while (rs1.next()) {
					String temp2 = rs1.getString(1);

					if (temp2 != null) {
						temp2 = temp2.trim();
					}

					// Each product value is a flag column; products combine as one OR list, e.g.
					// P1 and P2 give " and ((P1 in ('Y','y')) or (P2 in ('Y','y')) )".
					if (temp.compareTo("_PRODUCT_") == 0 && temp2.length() > 0) {

						if( j_prodAll == 1 )
							continue;
						if (cathash.get(temp2) == null && conthash.get(temp2) == null)
							throw new Exception("Unknown attribute column: " + temp2);

						// firstrec is set once per call, so only the first product opens the list;
						// parens records that its outer parenthesis is still open.
						if (firstrec == 1) {
							if (didwhere)
								SQLWhere = SQLWhere.concat(" and ((" + temp2 + " in ('Y','y'))");
							else {
								didwhere = true;
								SQLWhere = SQLWhere.concat(" where ((" + temp2 + " in ('Y','y'))");
							}
							firstrec = 0;
							parens = 1;
						}
						else
							SQLWhere = SQLWhere.concat(" or (" + temp2 + " in ('Y','y'))");
						continue;
					}
					// A non-product value closes an open product list before its own group's terms
					// are added.
					if (parens == 1) {
						SQLWhere = SQLWhere.concat(" ) ");
						parens = 0;
					}

					// The first non-blank value of a group opens "((" and counts toward countrec;
					// blank placeholder rows, stored as " " and trimmed, are skipped, so a group
					// with only placeholders adds nothing.
					if (countrec == 0) {
						if (temp2.length() == 0)
							continue;
						// The Undefined text becomes an IS NULL test, and for categorical columns
						// also a match on a single space.
						if (temp2.equals(Undefined)) {
							if (didwhere)
								if (charType(temp))
									SQLWhere = SQLWhere.concat(" and ((" + temp + " is NULL) or (" + temp + "=\' \')");
								else
									SQLWhere = SQLWhere.concat(" and ((" + temp + " is NULL)");
							else {
								didwhere = true;
								if (charType(temp))
									SQLWhere = SQLWhere.concat(" where ((" + temp + " is NULL) or (" + temp + "=\' \')");
								else
									SQLWhere = SQLWhere.concat(" where ((" + temp + " is NULL)");
							}
						}
						else {
							// Values are quoted with embedded apostrophes doubled.
							if (didwhere)
								SQLWhere = SQLWhere.concat(" and ((" + temp + "=\'" + temp2.replace("'", "''") + "\')");
							else {
								didwhere = true;
								SQLWhere = SQLWhere.concat(" where ((" + temp + "=\'" + temp2.replace("'", "''") + "\')");
							}
						}
					}
					else if (temp2.length() > 0) {
						if (temp2.equals(Undefined)) {
							if (charType(temp))
								SQLWhere = SQLWhere.concat(" or (" + temp + " is NULL) or (" + temp + "=\' \')");
							else
								SQLWhere = SQLWhere.concat(" or (" + temp + " is NULL)");
						}
						else
							SQLWhere = SQLWhere.concat(" or (" + temp + "=\'" + temp2.replace("'", "''") + "\')");
					}
					else {
						continue;
					}
					countrec++;
				}
				// Closes a product list still open when the group ends.
				if (parens == 1) {
					SQLWhere = SQLWhere.concat(" )");
					parens = 0;
				}
				// The closing parenthesis is added only when the group contributed at least one
				// term.
				if (countrec > 0) {
					SQLWhere = SQLWhere.concat(") ");
				}
				dbCloseQuery(rs1);
			}
			// The prediction flag column comes from replacing the first "_SCORE" with "_PRED":
			// "ATTR_SCORE" gives "ATTR_PRED" and "A_SCORE_2" gives "A_PRED_2" (6 is the length of
			// "_SCORE").
			j = Score.indexOf("_SCORE");
			if( j != -1 ) {
				String predColumn = Score.substring(0,j).concat("_PRED").concat(Score.substring(j + 6));
				// For attrition and cross-sell, rows already flagged Y in that column are
				// excluded.
				if((state.isAttrition() || state.isCrossSell()) ) {
					if (didwhere)
						SQLWhere = SQLWhere.concat(" and ((NOT " + predColumn +" in ('Y','y')) OR ("+predColumn+" is NULL))");
					else {
						SQLWhere = SQLWhere.concat(" where ((NOT " + predColumn +" in ('Y','y')) OR ("+predColumn+" is NULL))");
						didwhere = true;
					}
				}
			}
			dbCloseQuery(rs);
		}
		catch (Exception e) {
			Log.ex(this, 8, "getUserSelectionFromDB", e);
			checkException(e);
			Page.genErrorPage(getState(), pageTitle, e);
			// Any failure reports an error page and returns 1; SQLWhere may then hold a partial
			// clause.
			rc = 1;
		}
		finally {
			// Both result sets are closed again here in case an exception skipped the closes
			// above.
			dbCloseQuery(rs);
			dbCloseQuery(rs1);
		}
		return rc;
	}

	public int getUserSelectionFromDBTest(String view) {

		// Mirrors getUserSelectionFromDB for the test table, writing TestScore, TestSQLWhere and
		// TestOrderby. It always uses IS NOT NULL instead of the cutoff, leaves the order by
		// unqualified, and adds no _PRED exclusion.
		int good = 0;

		if (state.isWinback())
		{
		   String fromsummary = super.getVariableValue("backfromsummary");
		   if(fromsummary != null && fromsummary.equals("Y"))
			return good;
		}

		int rc;
		rc = 0;

		String select;
		String select2;
		String select3;

		int countrec = 0;
		int firstrec = 1;
		int parens = 0;

		ResultSet rs = null;
		ResultSet rs1 = null;

		select = new String("select pred_attr from cust_view_info where project_id = " + proj_id
			+ " and view_name = '" + view + "'");

		select2 =
			new String("select distinct grp_name from pop_sub_rule_info where " +
			"project_id = " + proj_id +
			" and rule_id = " + rule_id +
			" and rule_type = " + 1 +
			" and cust_view = '" + view + "'");

		select3 =
			new String("select grp_value from pop_sub_rule_info where project_id = " + proj_id +
			" and rule_id = " + rule_id +
			" and cust_view = '" + view + "'" +
			" and rule_type = " + 1 +
			" and grp_name = ?");

		String nscore = null;
		String cutoff = null;
		String temp;

		try {

			rs = dbOpenQuery(select);
			if (rs.next()) {
				nscore = rs.getString(1);
				if (nscore != null) {
					nscore = nscore.trim();
				}
			}
			dbCloseQuery(rs);

			if (nscore != null && nscore.length() > 0) {
				TestScore = nscore;
			}
			else {
				TestScore = "";
			}

			// Also resets initSettingStr* and OrginitSettingStr* from the test view's score
			// column.
			getPredAttrDesc(TestScore, view);

			if (TestScore.length() > 0) {
				TestOrderby = new String(" order by " + TestScore + " desc");
			}

			rs = dbOpenQuery("select pred_attr_coff from cust_view_info where project_id = " + proj_id
				+ " and view_name = '" + view + "'");
			if (rs.next()) {
				temp = rs.getString(1);
				if (temp != null) {
					temp = temp.trim();
				}
				cutoff = temp;
			}
			dbCloseQuery(rs);
			// The stored cutoff only refreshes CutoffValFromDB here; it does not enter
			// TestSQLWhere.
			if (cutoff != null && cutoff.length() > 0)
			{
				select = new String("select pred_attr_coff from cust_view_info where project_id = " + proj_id
					+ " and view_name = '" + view + "'");
				rs = dbOpenQuery(select);

				if (rs.next()) {
					double tempcut = rs.getDouble(1);
					CutoffValFromDB = new Double(tempcut).toString();
				}
				dbCloseQuery(rs);
			}
			if (TestScore.length() > 0) {
				TestSQLWhere = new String("where (" + TestScore + " IS NOT NULL) ");
			}
			else {
				TestSQLWhere = ("");
				// didwhere is the same field the production builder uses, so this call resets it.
				didwhere = false;
			}
			int j_prodAll = 0;
			rs = dbOpenQuery(
					"select grp_value from pop_sub_rule_info where " +
					"project_id = " + proj_id +
					" and rule_id = " + rule_id +
					" and cust_view = '" + view + "'" +
					" and rule_type = " + 1 +
					" and grp_name = '_PRODUCT_' and grp_value = '" + SelectAll + "'"
			);
			if (rs.next()) {
				j_prodAll = 1;
			}
			dbCloseQuery(rs);
			getColumnTypes(summary_table);
			rs = dbOpenQuery(select2);

			while (rs.next()) {
				countrec = 0;
				temp = rs.getString(1).trim();
				if (!temp.equals("_PRODUCT_") && cathash.get(temp) == null && conthash.get(temp) == null)
					throw new Exception("Unknown attribute column: " + temp);
				PreparedStatement ps = dbObject.getConnection().prepareStatement(select3);
				ps.setString(1, temp);
				rs1 = ps.executeQuery();

				while (rs1.next()) {
					String temp2 = rs1.getString(1);

					if (temp2 != null) {
						temp2 = temp2.trim();
					}

					// Product and group handling match the production builder term for term,
					// appending to TestSQLWhere.
					if (temp.compareTo("_PRODUCT_") == 0 && temp2.length() > 0) {

						if( j_prodAll == 1 )
							continue;
						if (cathash.get(temp2) == null && conthash.get(temp2) == null)
							throw new Exception("Unknown attribute column: " + temp2);

						if (firstrec == 1) {
							if (didwhere)
								TestSQLWhere = TestSQLWhere.concat(" and ((" + temp2 + " in ('Y','y'))");
							else {
								didwhere = true;
								TestSQLWhere = TestSQLWhere.concat(" where ((" + temp2 + " in ('Y','y'))");
							}
							firstrec = 0;
							parens = 1;
						}
						else
							TestSQLWhere = TestSQLWhere.concat(" or (" + temp2 + " in ('Y','y'))");
						continue;
					}
					if (parens == 1) {
						TestSQLWhere = TestSQLWhere.concat(" ) ");
						parens = 0;
					}

					if (countrec == 0) {
						if (temp2.length() == 0)
							continue;
						if (temp2.equals(Undefined)) {
							if (didwhere)
								if (charType(temp))
									TestSQLWhere = TestSQLWhere.concat(" and ((" + temp + " is NULL) or (" + temp + "=\' \')");
								else
									TestSQLWhere = TestSQLWhere.concat(" and ((" + temp + " is NULL)");
							else {
								didwhere = true;
								if (charType(temp))
									TestSQLWhere = TestSQLWhere.concat(" where ((" + temp + " is NULL) or (" + temp + "=\' \')");
								else
									TestSQLWhere = TestSQLWhere.concat(" where ((" + temp + " is NULL)");
							}
						}
						else {
							if (didwhere)
								TestSQLWhere = TestSQLWhere.concat(" and ((" + temp + "=\'" + temp2.replace("'", "''") + "\')");
							else {
								didwhere = true;
								TestSQLWhere = TestSQLWhere.concat(" where ((" + temp + "=\'" + temp2.replace("'", "''") + "\')");
							}
						}
					}
					else if (temp2.length() > 0) {
						if (temp2.equals(Undefined)) {
							if (charType(temp))
								TestSQLWhere = TestSQLWhere.concat(" or (" + temp + " is NULL) or (" + temp + "=\' \')");
							else
								TestSQLWhere = TestSQLWhere.concat(" or (" + temp + " is NULL)");
						}
						else
							TestSQLWhere = TestSQLWhere.concat(" or (" + temp + "=\'" + temp2.replace("'", "''") + "\')");
					}
					else {
						continue;
					}
					countrec++;
				}
				if (parens == 1) {
					TestSQLWhere = TestSQLWhere.concat(" )");
					parens = 0;
				}
				if (countrec > 0) {
					TestSQLWhere = TestSQLWhere.concat(") ");
				}
				dbCloseQuery(rs1);
			}

			// Returns 0 on success, 1 after an error page.
			dbCloseQuery(rs);
		}
		catch (Exception e) {
			Log.ex(this, 8, "getUserSelectionFromDBTest", e);
			checkException(e);
			Page.genErrorPage(getState(), pageTitle, e);
			rc = 1;
		}
		finally {
			dbCloseQuery(rs1);
			dbCloseQuery(rs);
		}
		return rc;
	}

	public boolean charType(String s) {

		Vector v;

		// The set is built once per object from getAllAttributes(cattype); later calls reuse it.
		if (CatHash == null) {
			CatHash = new Hashtable();
			v = getAllAttributes(cattype);
			for (int i = 0; i < v.size(); i++)
				CatHash.put((String)v.elementAt(i), "");
		}
		// True only for columns listed as categorical, which then also get the single-space test
		// for Undefined.
		if ((String)CatHash.get(s) != null)
			return true;
		return false;
	}

	public int getUserSelectionPutToDB() {

		// Returns 2 when no _CATEGORIES field was posted, 3 after an exception, and otherwise
		// status, which stays 0.
		int rc = 0;
		Statement tempStat = null;

		String temp_CATEGORIES = super.getVariableValue("_CATEGORIES");

		StringTokenizer st = null;
		String altergrp = null;
		String parameterval = null;
		int status = 0;
		int j;

		try {
			if (temp_CATEGORIES != null) {

				// _CATEGORIES is a comma-separated list of group names, each with indexed
				// "<group>_select" values.
				st = new StringTokenizer(temp_CATEGORIES, ",", false);

				tempStat = DB.get().createStatement();

				// Every rule row for this project, rule and view is deleted first, so the inserts
				// below replace the previous selections.
				altergrp =
					new String("delete from pop_sub_rule_info where project_id = " + proj_id + " and rule_id = " + rule_id
						+ " and rule_type = " + 1 + " and cust_view = '" + view_name + "'");
				tempStat.executeUpdate(altergrp);
				tempStat.close();

				String filteron = super.getVariableValue("filteron");
				// filteron "N" returns right after the delete, before the commit below, so no new
				// rows are inserted.
				if (filteron != null && filteron.equals("N"))
				{
					rc = 0;
					return rc;
				}

				int all = 0;
				while (st.hasMoreTokens() && status == 0) {
					parameterval = st.nextToken();
					super.getVariableValue(parameterval);
					j = 0;

					// Values are read by index, starting at 0, until the request has none.
					String selected = super.getVariableValue(parameterval + "_select", j);
					// Choosing SelectAll for _PRODUCT_ stores one SelectAll row and reads no
					// further product values.
					if (parameterval.equals("_PRODUCT_") && SelectAll.equals(selected))
					{
						selected = null;
						all = 1;
					}

					// A group with no selection gets a placeholder row with a single blank value,
					// which the where builder trims and skips.
					if (selected == null && all == 0)	// insert a placeholder row
					{
						tempStat = DB.get().createStatement();

						altergrp =
							new String(
								"insert into pop_sub_rule_info (project_id,rule_id,rule_type,grp_name,cust_view,grp_value) " +
								"values (" + proj_id + "," + rule_id + ", " + 1 + ", '" + parameterval.replace("'", "''") + "','" + view_name + "','" + " " + "')");

						tempStat.executeUpdate(altergrp);
						tempStat.close();
					}
					// all is reset so later groups are not affected by the product choice.
					if (selected == null && all != 0)
					{

						all = 0;
						tempStat = DB.get().createStatement();

						altergrp =
							new String(
								"insert into pop_sub_rule_info (project_id,rule_id,rule_type,grp_name,cust_view,grp_value) " +
								"values (" + proj_id + "," + rule_id + ", " + 1 + ", '" + parameterval.replace("'", "''") + "','" + view_name + "','" + SelectAll + "')");

						tempStat.executeUpdate(altergrp);
						tempStat.close();
					}

					// One row per selected value, with apostrophes doubled in the group name and
					// the value.
					while (selected != null) {

						tempStat = DB.get().createStatement();

						altergrp =
							new String(
								"insert into pop_sub_rule_info (project_id,rule_id,rule_type,grp_name,cust_view,grp_value) " +
								"values (" + proj_id + "," + rule_id + ", " + 1 + ", '" + parameterval.replace("'", "''") + "','" + view_name + "','" + selected.replace("'", "''") + "')");

						tempStat.executeUpdate(altergrp);
						tempStat.close();

						status = 0;
						selected = super.getVariableValue(parameterval + "_select", ++j);

					}
				}
				// All inserts are committed together.
				dbObject.commit();
				return status;
			}
			else {
				return 2;
			}
		}
		catch (Exception e) {
			Log.ex(this, 8, "getUserSelectionPutToDB", e);
			checkException(e);
			Page.genErrorPage(getState(), pageTitle, e);
			rc = 3;
		}
		finally{
			dbCloseStatement (tempStat);
		}

		return rc;
	}

	public void passResultsToApplet(int r) {

		// Output: padding, then "Results", calculaterc, the history flag, the gains or test
		// percentage series, bin minimum scores, cumulative counts, expected attriters, running
		// scores, the stored cutoff, the score label and description, each ending with a
		// backquote, then the attribute list and chart when present.
		if (r == 0) {
			for (int i = 0; i < 125; i++)
				System.out.println("          ");
			Log.note(this, 256, "*************************************************************");
			System.out.println("Results`");
			Log.note(this, 256, "Results`");
			System.out.println(calculaterc + "`");
			Log.note(this, 256, calculaterc + "`");

			if (warnnohistory)
			{
				System.out.println("warnnohistory `");
				Log.note(this, 256, "warnnohistory `");
			}
			else
			{
				System.out.println("historyOK `");
				Log.note(this, 256, "historyOK `");
			}

			// The gains series is the cumulative score share per bin unless calibrateRateRanking
			// supplied cumulative test capture rates.
			if (!useTestPercentAttrit)
				System.out.println(BinScoreStr + "`");
			else
				System.out.println(TestPercentAttrit + "`");
			if (!useTestPercentAttrit)
				Log.note(this, 256, BinScoreStr + "`");
			else
				Log.note(this, 256, TestPercentAttrit + "`");

			System.out.println(MinBinValueStr + "`");
			System.out.println(BinCountStr + "`");
			System.out.println(ExpectedAttritersStr + "`");
			System.out.println(RunningBinScoreStr + "`");
			System.out.println(CutoffValFromDB + "`");

			Log.note(this, 256, MinBinValueStr + "`");
			Log.note(this, 256, BinCountStr + "`");
			Log.note(this, 256, ExpectedAttritersStr + "`");
			Log.note(this, 256, RunningBinScoreStr + "`");
			Log.note(this, 256, CutoffValFromDB + "`");

			// The attrition page sends the catalog's score label; any other title sends the
			// description instead.
			if (pageTitle.equals(state.getMsgCatalog().get("custfocus.AttritCutoffTitle")))
				System.out.println(state.getMsgCatalog().get("custfocus.AppletScore") + "`");
			else
				System.out.println(OrginitSettingStr + "`");

			if (pageTitle.equals(state.getMsgCatalog().get("custfocus.AttritCutoffTitle")))
				Log.note(this, 256, state.getMsgCatalog().get("custfocus.AppletScore") + "`");
			else
				Log.note(this, 256, OrginitSettingStr + "`");

			System.out.println(OrginitSettingStr + "`");
			Log.note(this, 256, OrginitSettingStr + "`");
			// The attribute chooser lists and the initial attribute chart follow only when
			// computeGainsPieBar built them.
			if (dropAttritDesc.length() > 0)
			{
				System.out.println(dropAttritDesc + "`");
				System.out.println(dropAttritDB + "`");
				System.out.println(dropAttritType + "`");

				Log.note(this, 256, dropAttritDesc + "`");
				Log.note(this, 256, dropAttritDB + "`");
				Log.note(this, 256, dropAttritType + "`");

				doTheAttribute(r, false);
			}
		}
		else {
			for (int i = 0; i < 125; i++)
				System.out.println("          ");
			System.out.println("ERROR");
		}
	}

	public void doTheAttribute(int r, boolean header) {

		// Output starts with "2" for a pie chart or "1" for a bar chart, then the column and
		// description, then the pie legends, values and totals or the bar legends and values,
		// items separated by "|".
		if (r == 0) {
			if (header)
			{
				for (int i = 0; i < 125; i++)
					System.out.println("          ");
				System.out.println("Results`");
				Log.note(this, 256, "Results from do TheAttribute");
			}

			if (PieResultValuesVec.size() > 0)
			{
				System.out.println("2`");
				Log.note(this, 256, "2`");
			}

			if (BarResultLegends.length() > 0)
			{
				System.out.println("1`");
				Log.note(this, 256, "1`");
			}

			// The column name comes before the description, the reverse of the fields written by
			// passResultsToApplet.
			System.out.println(initSettingStrDB + "`");
			System.out.println(initSettingStr + "`");

			Log.note(this, 256, initSettingStrDB + "`");
			Log.note(this, 256, initSettingStr + "`");

			// Pie legends and values each become one "|"-joined line ending with a backquote;
			// totals and bar values are printed without a line end.
			for (int x = 0; x < PieResultLegendsVec.size(); x++) {
				if (x > 0)
					System.out.print("|");
				System.out.print((String)PieResultLegendsVec.elementAt(x));
			}

			if (PieResultLegendsVec.size() > 0)
				System.out.println("`");

			for (int x = 0; x < PieResultLegendsVec.size(); x++) {
				if (x > 0)
					Log.note(this, 256, (String)PieResultLegendsVec.elementAt(x));
			}

			if (PieResultLegendsVec.size() > 0)
				Log.note(this, 256, "`");

			for (int x = 0; x < PieResultValuesVec.size(); x++) {
				if (x > 0)
					System.out.print("|");
				System.out.print((String)PieResultValuesVec.elementAt(x));
			}

			if (PieResultValuesVec.size() > 0)
				System.out.println("`");

			for (int x = 0; x < PieResultValuesVec.size(); x++) {
				if (x > 0)
					Log.note(this, 256, (String)PieResultValuesVec.elementAt(x));
			}

			if (PieResultValuesVec.size() > 0)
				Log.note(this, 256, "`");

			for (int x = 0; x < PieResultValuesTotalVec.size(); x++) {
				if (x > 0)
					System.out.print("|");

				System.out.print((String)PieResultValuesTotalVec.elementAt(x));
			}
			for (int x = 0; x < PieResultValuesTotalVec.size(); x++) {
				if (x > 0)
					Log.note(this, 256, (String)PieResultValuesTotalVec.elementAt(x));
			}

			if (BarResultLegends.length() > 0)
				System.out.println(BarResultLegends + "`");

			if (BarResultLegends.length() > 0)
				Log.note(this, 256, BarResultLegends + "`");

			for (int x = 0; x < BarResultValuesVec.size(); x++) {
				if (x > 0)
					System.out.print("|");

				System.out.print((String)BarResultValuesVec.elementAt(x));
			}

			for (int x = 0; x < BarResultValuesVec.size(); x++) {
				if (x > 0)
					Log.note(this, 256, (String)BarResultValuesVec.elementAt(x));
			}
		}
		else {
			for (int i = 0; i < 125; i++)
				System.out.println("          ");
			System.out.println("ERROR");
		}
	}


	/**
	 * Bring up the java applet
	 */
	public void bringUpApplet(String module, String instructions) {

		// Writes the instructions, the caller fields, an applet tag whose InitURL calls
		// piebarEntry and whose StopURL calls stopEntry, and hidden cutoff and PageID inputs.
		setPageTitle(pageTitle, super.getModuleImage());

		System.out.println(instructions);

		System.out.println(whocallattritcutoff());

		System.out.println(whocallsummary());

		System.out.println("<center>");
		System.out.println("<APPLET NAME=\"PieBarAp\" CODE=\"PieBarAp.class\" CODEBASE=\"/bda/applets/\" "
			+ "align=\"top\" width=740 height=310 archive=\"IM4RM.jar\">");

		String scriptname = state.getCgi().getPropertyValue("SCRIPT_NAME", "none");

		// Single-argument URLEncoder.encode uses the platform default charset; projTypeID and
		// projectName are read from the request.
		String url = new String(scriptname + appletURL + proj_id + "&summary_table=" +
			URLEncoder.encode(summary_table) + "&projTypeID=" +
			URLEncoder.encode(super.getVariableValue("projTypeID")) +
			"&projectName=" +
			URLEncoder.encode(super.getVariableValue("projectName")));
		System.out.println("<param name=\"InitURL\" value=\"" + url + "\">");

		// The stop URL ends with "&cutoff=" so the chosen value can be appended to it.
		String surl = new String(scriptname + appletStopURL + proj_id + "&summary_table=" +
			URLEncoder.encode(summary_table) + "&projTypeID=" + URLEncoder.encode(super.getVariableValue("projTypeID")) +
			"&projectName=" + URLEncoder.encode(super.getVariableValue("projectName")) + appletStopURL2);

		System.out.println("<param name=\"StopURL\" value=\"" + surl + "\">");


		System.out.println("<param name=\"ProjectType\" value=\"" + state.getReportName() + "\">");

		// The applet's Module parameter is chosen from the page title.
		if (pageTitle.equals(state.getMsgCatalog().get("custfocus.AttritCutoffTitle")))
			System.out.println("<param name=\"Module\" value=\"AttritCutoff\">");
		else
			System.out.println("<param name=\"Module\" value=\"RevenueCutoff\">");

		System.out.println("</APPLET>");
		System.out.println("</center>");
		// The empty cutoff input is filled by the generated validate script before submission.
		System.out.println("<input type=hidden name='cutoff' value=''>");
		System.out.println("<input type=hidden name=\"PageID\" value=\"" + module + "\">");
	}

/**
 * Gets the desc from chrn_attr_info for a list of attributes.
 */
	public Vector getAttrDesc(Vector nameVector) {
		ResultSet r = null;
		Vector descVector = new Vector();
		String select = new String("select chrn_attr_desc from chrn_attr_info where chrn_attr = '");
		String temp = null;
		try {
			// One query per name; a missing row or blank description falls back to the name, so
			// the result lines up index for index with the input. If a query throws, the loop
			// stops and the vector holds only what was gathered.
			for (int i = 0; i < nameVector.size(); i++) {

				r = dbOpenQuery(select + (String)nameVector.elementAt(i) + "' and project_id = " + proj_id);
				temp = null;
				if (r.next()) {
					temp = r.getString(1);
					if (temp != null) {
						temp = temp.trim();
						if (temp.length() == 0) {
							temp = (String)nameVector.elementAt(i);
						}
					}
				}
				if (temp == null || temp.length() == 0) {
					temp = (String)nameVector.elementAt(i);
				}

				descVector.addElement(temp);
				dbCloseQuery(r);
			}
		}
		catch (Exception e) {
			Log.ex(this, 8, "getAttrDesc", e);
			checkException(e);
			Page.genErrorPage(getState(), pageTitle, e);
		}
		finally {
			dbCloseQuery(r);
		}
		return descVector;
	}

	/**
	 * Gets the displayable attributes of one data type (continuous or categorical) from SUMMARY_TABLE
	 */
	private Vector getAttributes(int whichGuy) {

		// Same as getAllAttributes but also requires the displayable flag; any code other than
		// conttype or cattype gives an empty vector.
		Vector v = new Vector();
		Statement s = null;
		ResultSet r = null;
		String temp;

		try {
			getColumnTypes(summary_table);
			s = DB.get().createStatement();
			r = s.executeQuery("select distinct chrn_attr from chrn_attr_info where " +
				"project_id = " + proj_id + " " +
				"and (not attr_hidden in (\'Y','y')) and displayable in (\'Y','y')");

			while (r.next()) {
				temp = r.getString(1);
				if (temp != null) {
					temp = temp.trim();
					// Date columns are listed under conttype, since conthash also holds columns
					// typed DATE.
					switch (whichGuy) {
						case conttype:
							if (conthash.get(temp) != null)
								v.addElement(temp);
							break;
						case cattype:
							if (cathash.get(temp) != null)
								v.addElement(temp);
							break;
					}
				}
			}
			r.close();
			s.close();
		}
		catch (Exception e) {
			Log.ex(this, 8, "getAttributes", e);
			checkException(e);
			Page.genErrorPage(getState(), pageTitle, e);
		}
		finally {
			dbCloseResultSet(r);
			dbCloseStatement(s);
		}
		return v;
	}
	/**
	 * Gets all of the attributes of one data type (continuous or categorical) from SUMMARY_TABLE
	 */
	public Vector getAllAttributes(int whichGuy) {

		// Non-hidden attributes of the requested type, in query order; returns what was collected
		// if the query fails.
		Vector v = new Vector();
		Statement s = null;
		ResultSet r = null;
		String temp;

		try {
			getColumnTypes(summary_table);
			s = DB.get().createStatement();
			r = s.executeQuery("select distinct chrn_attr from chrn_attr_info where " +
					   "project_id = " + proj_id + " " +
					   "and (not attr_hidden in (\'Y','y'))");

			while (r.next()) {
				temp = r.getString(1);
				if (temp != null) {
					temp = temp.trim();
					switch (whichGuy) {
						case conttype:
							if (conthash.get(temp) != null)
								v.addElement(temp);
							break;
						case cattype:
							if (cathash.get(temp) != null)
								v.addElement(temp);
							break;
					}
				}
			}
		}
		catch (Exception e) {
			Log.ex(this, 8, "getAllAttributes", e);
			checkException(e);
			Page.genErrorPage(getState(), pageTitle, e);
		}
		finally {
			dbCloseResultSet(r);
			dbCloseStatement(s);
		}
		return v;
	}

	public int computeGainsPieBar() {

		String temp;
		ResultSet r = null;
		int startingpoint = 0;
		int lastpoint = 0;
		Attributes p = null;	// attributes are told which columns to grab from result set
		Attributes b = null;
		String select = "";
		int which = 0;
		long totc = 0;
		long numCount = 0;
		long []binCountArray = new long[bins];
		double []binScoreArray = new double[bins];
		double []binMinArray = new double[bins];
		double totScore = 0.0;

		try {

			if (pageTitle.equals(state.getMsgCatalog().get("custfocus.AttritCutoffTitle")) &&
				(!state.isWinback()))
			{
			    // The attrition page outside winback first calibrates against the test table; a
			    // negative result stops here while still returning 0, so the caller sends
			    // calculaterc.
			    int rc = calibrateRateRanking();
			    if (rc < 0)
			    {
			    	yesgains = "0";
				return 0;
			    }
			}

			keepAlive();

			BinScoreStr = "";
			BinCountStr = "";

			for (int h = 0; h < bins; h++) {
				binCountArray[h] = 0;
				binScoreArray[h] = 0.0;
				// Unreached bins keep Double.MAX_VALUE as their minimum.
				binMinArray[h] = Double.MAX_VALUE;
			}

			r = dbOpenQuery("Select count(*) from " +
					summary_table + " " + SQLWhere);

			if (r.next())
				totc = r.getLong(1);

			dbCloseQuery(r);

			// No matching production rows give calculaterc -5.
			if (totc == 0) {
				suicide();
				yesgains = "0";
				calculaterc = -5;
				return 0;
			}
			// On the attrition page outside winback, 100 or fewer rows are too few for percentile
			// bins and give -4.
			if (pageTitle.equals(state.getMsgCatalog().get("custfocus.AttritCutoffTitle")) &&
				(!state.isWinback()) && totc <= 100)
			{
				Log.note(this, 256, "< 100 cust per bin in production. Stopped here!");
				suicide();
				yesgains = "0";
				calculaterc = -4;
				return 0;
			}
			Vector allAttributes;
			Vector attrDesc;
			// Attrition and cross-sell projects offer only displayable continuous attributes;
			// other projects offer all non-hidden ones.
			if(state.isAttrition() || state.isCrossSell())
			    allAttributes = getAttributes(conttype);
			else
			    allAttributes = getAllAttributes(conttype);

			attrDesc = getAttrDesc(allAttributes);

			Vector attributes2 = getAttributes(cattype);
			Vector attrDesc2 = getAttrDesc(attributes2);

			// Categorical attributes are added with type "2", then continuous ones with "1",
			// before the sort by description.
			for (int t=0; t < attrDesc2.size(); t++)
			{
				typevec.addElement("2");
				colvec.addElement(attributes2.elementAt(t));
				descvec.addElement(attrDesc2.elementAt(t));
			}
			for (int t=0; t < attrDesc.size(); t++)
			{
				typevec.addElement("1");
				colvec.addElement(allAttributes.elementAt(t));
				descvec.addElement(attrDesc.elementAt(t));
			}


			super.sort(descvec);

			// Tab-joins the three parallel lists in sorted order for the applet's chooser.
			for (int t=0; t < descvec.size(); t++)
			{
				if (t > 0)
				{
					dropAttritDesc += "\t";
					dropAttritType += "\t";
					dropAttritDB += "\t";
				}

				dropAttritDesc +=(String)descvec.elementAt(t);
				dropAttritType +=(String)typevec.elementAt(t);
				dropAttritDB +=(String)colvec.elementAt(t);
			}

			// When the prediction column set by getPredAttrDesc is a continuous attribute, it is
			// charted first; it is selected twice because the bar branch reads column 2 for the
			// null test and column 3 for the value.
			boolean bcheck = false;
			for (int v=0; v < allAttributes.size(); v++)
				if (initSettingStrDB.equals(
	    				(String)(allAttributes.elementAt(v))))
				{
					bcheck = true;

					which = 1;

					Vector t1 = new Vector();
					Vector t2 = new Vector();
					t1.addElement(
					    (String)(attrDesc.elementAt(v)));
					t2.addElement((String)(allAttributes.elementAt(v)));
					b = new Attributes(t1, this, conttype, t2, pageTitle, SQLWhere, summary_table);

					select = new String("Select " + Score + "," + ((String)(allAttributes.elementAt(v))) + "," +
						((String)(allAttributes.elementAt(v))));

					break;
				}

			// Otherwise the first sorted attribute is charted.
			if (!bcheck) {

				if (descvec.size() > 0)
				{

					initSettingStr = (String)descvec.elementAt(0);
					initSettingStrDB = (String)colvec.elementAt(0);
					which = new Integer((String)typevec.elementAt(0)).intValue();

					Vector one;
					Vector two;

					one = new Vector();
					two = new Vector();
					one.addElement(initSettingStr);
					two.addElement(initSettingStrDB);

					if (which == 1)
					{
						getColumnTypes(summary_table);
						// For a date column the third select item is the DateToInt expression, so
						// bar values are numeric while column 2 still carries the null test.
						if (!((String)conthash.get(initSettingStrDB)).equals("DATE"))
						{
							select = new String("Select " + Score + "," + initSettingStrDB + "," + initSettingStrDB);
							b = new Attributes(one, this, conttype, two, pageTitle, SQLWhere, summary_table);
						}
						else
						{
							select =
								new String("Select " + Score + "," + initSettingStrDB + "," +
							    		db.DateToInt(initSettingStrDB));
							b = new Attributes(one, this, datetype, two, pageTitle, SQLWhere, summary_table);
						}
					}
					else
					{
						select = new String("Select " + Score + "," + initSettingStrDB);
						p = new Attributes(one, this, cattype, two, pageTitle, SQLWhere, summary_table);
					}
				}
				else
				{
					// With no attributes only scores are read and no attribute chart is built.
					select = new String("Select " + Score);
				}
			}

			r = dbOpenQuery(select + " from " + summary_table + " " + SQLWhere + Orderby);

			int howManyBins;
			// Over 100 rows, the bin is floor(row index / totc * 100): with 250 rows, row 3 gives
			// 1.2, bin 1, and row 249 gives bin 99. With fewer rows, each row gets its own bin,
			// counted up from -1.
			if (totc > bins)
				howManyBins = bins;
			else {
				howManyBins = (int) totc;
				startingpoint = -1;
			}

			while (r.next()) {

				double tempCal = r.getDouble(1);
				totScore += tempCal;

				if (totc > 100) {
		              startingpoint =
					(int)(((double)(numCount) / (double)(totc)) *
					    (double)(howManyBins));
				}
				else
				{
					startingpoint++;
				}
				// At each bin change the attribute counts so far are snapshotted, giving one chart
				// point per bin.
				if (startingpoint != lastpoint) {
					switch (which) {
						case conttype:
							BarResultValuesVec.addElement(b.keyRingValueString());
							break;
						case cattype:
							PieResultLegendsVec.addElement(p.keyRingLegendString());
							PieResultValuesVec.addElement(p.keyRingValueString());
							break;
						default:
							break;
					}
					lastpoint = startingpoint;
				}

				switch (which) {
					case conttype:
						// getDouble returns 0 for SQL NULL, so a 0 with a null text value is
						// passed on as null.
						Double value = new Double(r.getDouble(3));
	// we need to handle the null case specially
						if(value.doubleValue() == 0.0 && r.getString(2) == null)
							value = null;
						b.addAttribute(0, value);
						break;
					case cattype:
						temp = r.getString(2);
						if (temp != null) {
							temp = temp.trim();
							if (temp.length() == 0) {
								temp = nullstr;
							}
						}
						else {
							temp = nullstr;
						}
						p.addAttribute(0, temp);
						break;
					default:
						break;
				}
				// Rows arrive in descending score order, so the last score written to a bin is its
				// lowest.
				binMinArray[startingpoint] = tempCal;
				binScoreArray[startingpoint] += tempCal;
				binCountArray[startingpoint]++;
				numCount++;
			}

			// Without test rates this works out to the sum of scores; with them it is the test
			// rate times the row count, e.g. 0.04 × 10000 = 400.0.
			if (!useTestPercentAttrit)
				ExpectedAttritersStr = new Double(totScore / (double)totc * (double)totc).toString();
			else {

			        ExpectedAttritersStr = new Double(TestTLAttritPercent * (double)totc).toString();
			}

			// Adds the snapshot for the final bin, which no bin change followed.
			if (startingpoint < howManyBins) {
				switch (which) {	// so we will have the last one
					case conttype:
						BarResultValuesVec.addElement(b.keyRingValueString());
						break;
					case cattype:
						PieResultLegendsVec.addElement(p.keyRingLegendString());
						PieResultValuesVec.addElement(p.keyRingValueString());
						break;
					default:
						break;
				}
			}

			dbCloseQuery(r);

			RunningBinScoreStr = "";

			double runningScore = 0.0;
			// Running totals of the score sums: bins of 0.4, 0.5 and 0.3 give "0.4\t0.9\t1", since
			// totals under 1 are printed as floats and the rest rounded.
			for (int h = 0; h < howManyBins; h++) {
				if (h > 0)
					RunningBinScoreStr = RunningBinScoreStr.concat("\t");

				runningScore += binScoreArray[h];
				if (runningScore < 1)
					RunningBinScoreStr =
						RunningBinScoreStr.concat(""+(float)runningScore);
				else
					RunningBinScoreStr =
						RunningBinScoreStr.concat(""+Math.round(runningScore));
			}

			// Turns the sums into cumulative shares of the total score: bin sums 2, 1, 1 out of 4
			// give 0.5, 0.75, 1.0; bins past the data repeat the last share.
			if (totScore != 0) {

				binScoreArray[0] /= totScore;

				for (int h = 1; h < bins; h++) {
					binScoreArray[h] = binScoreArray[h] / totScore +
						binScoreArray[h-1];
				}
			}

			BinScoreStr = "";
			BinCountStr = "";
			MinBinValueStr = "";

			// BinCountStr holds cumulative row counts; scores are rounded to two decimals.
			long thetotc = 0;
			for (int h = 0; h < howManyBins; h++) {
				if (h > 0) {
					BinScoreStr = BinScoreStr.concat("\t");
					BinCountStr = BinCountStr.concat("\t");
					MinBinValueStr = MinBinValueStr.concat("\t");
				}
				BinScoreStr = BinScoreStr.concat(new Double(roundIt(binScoreArray[h])).toString());

				thetotc += binCountArray[h];
				BinCountStr = BinCountStr.concat(new Long(thetotc).toString());

				MinBinValueStr = MinBinValueStr.concat(new Double(binMinArray[h]).toString());
			}

			// Bar charts get their legend string; pie charts get a total for each legend.
			switch (which) {
				case conttype:
					BarResultLegends = b.keyRingLegendString();
					break;
				case cattype:
					for (int i = 0; i < PieResultLegendsVec.size(); i++)
						PieResultValuesTotalVec.addElement(p.keyRingValueString((String)PieResultLegendsVec.elementAt(i)));
					break;
				default:
					break;
			}

			suicide();
		}
		catch (Exception e) {
			Log.ex(this, 8, "computeGainsPieBar", e);
			suicide();
			calculaterc = -3;
			for (int i = 0; i < 125; i++)
				System.out.println("          ");
			System.out.println("ERROR");
			checkException(e);
			Page.genErrorPage(getState(), pageTitle, e);
			return 1;
		}
		finally {
			dbCloseQuery(r);
		}
		// flag results computed on fewer than 2500 customers
		if (pageTitle.equals(state.getMsgCatalog().get("custfocus.AttritCutoffTitle")) && calculaterc == 0 && totc < 2500)
			calculaterc = 2;
		if (pageTitle.equals(state.getMsgCatalog().get("custfocus.AttritCutoffTitle")) && calculaterc == 1 && totc < 2500)
			calculaterc = 3;
		return 0;
	}

/**
 * Compute the pie chart values and legends for one attribute.
 */
	public int computePieBar(long howManyCustomers, String attributeColumnName, String attrDescription, int attrType) {
		// Both the current and the Org attribute fields switch to the requested column; the
		// description is passed through html.
		initSettingStrDB = attributeColumnName;
		initSettingStr = attrDescription == null ? null : html(attrDescription);
		OrginitSettingStrDB = attributeColumnName;
		OrginitSettingStr = initSettingStr;

		ResultSet resultset = null;
		String pieTest;
		Vector pieAttributes = new Vector();
		Vector pieDescriptions = new Vector();
		Vector barAttributes = new Vector();
		Vector barDescriptions = new Vector();
		int startingpoint = 0;
		int lastpoint = 0;
		long numCount = 0;
		Attributes p = null;
		Attributes b = null;
		int isDate = 0;

		try {
			keepAlive();
			Log.note(this, 256, "ComputePieBar");
			int howManyBins = 0;

			// A DATE type in conthash selects date handling for continuous columns.
			if (attrType == conttype)
			{
				getColumnTypes(summary_table);
				if (((String)conthash.get(attributeColumnName)).equals("DATE"))
					isDate = 1;

				barAttributes.addElement(attributeColumnName);
				barDescriptions.addElement(attrDescription);

				if (isDate == 0)
					b = new Attributes(barDescriptions, this, conttype, barAttributes, pageTitle, SQLWhere, summary_table);
				else
					b = new Attributes(barDescriptions, this, datetype, barAttributes, pageTitle, SQLWhere, summary_table);
			}
			else {
				pieAttributes.addElement(attributeColumnName);
				pieDescriptions.addElement(attrDescription);
				p = new Attributes(pieDescriptions, this, cattype, pieAttributes, pageTitle, SQLWhere, summary_table);
			}

			if (attrType == conttype)
			{
				// Rows are read in Orderby score order, so the chart bins line up with the gains
				// bins.
				if (isDate == 0)
					pieTest = new String("Select " + attributeColumnName + ", " + attributeColumnName +
						" from " + summary_table + " " + SQLWhere + Orderby);
				else
				{
					pieTest = new String("Select " + attributeColumnName + "," + db.DateToInt(attributeColumnName) +
						" from " + summary_table + " " + SQLWhere + Orderby);
				}
			}
			else
				pieTest = new String("Select " + attributeColumnName +
					" from " + summary_table + " " + SQLWhere + Orderby);

			resultset = dbOpenQuery(pieTest);

			// Binning uses the count sent by the applet instead of a count query, with the same
			// rule as computeGainsPieBar.
			if (howManyCustomers > bins)
				howManyBins = bins;
			else {
				howManyBins = (int) howManyCustomers;
				startingpoint = -1;
			}

			while (resultset.next()) {

				if (howManyCustomers > 100) {
					startingpoint =
						(int)(((double)(numCount) / (double)(howManyCustomers)) *
						    (double)(howManyBins));
				}
				else
				{
					startingpoint++;
				}

				if (startingpoint != lastpoint) {

					if (attrType == conttype)
						BarResultValuesVec.addElement(b.keyRingValueString());
					else {
						PieResultLegendsVec.addElement(p.keyRingLegendString());
						PieResultValuesVec.addElement(p.keyRingValueString());
					}
					lastpoint = startingpoint;
				}

				// Note that we have to decide whether or not it's
				// a double or a char field, since addAttribute
				// is of course diff for both given we have defined
				// our keys as vectors of Objects
				if (attrType == conttype)
				{
					// Column 2 holds the value and column 1 the raw column used for the null test;
					// for dates column 2 is the DateToInt expression.
					Double value = new Double(resultset.getDouble(2));
// we need to handle the null case specially
					if(value.doubleValue() == 0.0 && resultset.getString(1) == null)
						value = null;
					b.addAttribute(0, value);
				}
				else {
					String temp = resultset.getString(1);
					if (temp != null) {
						temp = temp.trim();
						if (temp.length() == 0) {
							temp = nullstr;
						}
					}
					else {
						temp = nullstr;
					}
					p.addAttribute(0, temp);
				}
				numCount++;
			}
			// Adds the snapshot for the final bin.
			if (startingpoint < howManyBins) {
				// so we will have the last one
				if (attrType == conttype)
					BarResultValuesVec.addElement(b.keyRingValueString());
				else {
					PieResultLegendsVec.addElement(p.keyRingLegendString());
					PieResultValuesVec.addElement(p.keyRingValueString());
				}
			}

			if (attrType != conttype) {
				for (int i = 0; i < PieResultLegendsVec.size(); i++)
					PieResultValuesTotalVec.addElement(p.keyRingValueString((String)PieResultLegendsVec.elementAt(i)));
			}
			else
				BarResultLegends = b.keyRingLegendString();

			suicide();
		}
		catch (Exception e) {
			Log.ex(this, 8, "computePieBar", e);
			suicide();
			for (int i = 0; i < 125; i++)
				System.out.println("          ");
			System.out.println("ERROR");
			checkException(e);
			Page.genErrorPage(getState(), pageTitle, e);
			return 1;
		}
		finally {
			dbCloseQuery(resultset);
		}
		return 0;
	}



	private double roundIt(double d) {
		// Rounds to two decimals: 0.12345 gives 12.345, rounded to 12, so 0.12; 0.125 gives 12.5,
		// rounded to 13, so 0.13.
		long f = Math.round(d * 100.);
		return ((double) f) / 100.;
	}

	private void getPredAttrDesc(String score, String view) {
		String temp = "";

		ResultSet rs = null;
		try {
			String predColumn;
			int j;

			// The prediction column replaces the first "_SCORE" with "_PRED"; a score without
			// "_SCORE" is used as is.
			j = score.indexOf("_SCORE");
			if( j != -1 ) {
				predColumn = score.substring(0,j).concat("_PRED").concat(score.substring(j + 6));
			}
			else {
				predColumn = score;
			}

			rs = dbOpenQuery("select chrn_attr_desc from chrn_attr_info where pred_attr in ('Y','y') and project_id = " + proj_id + " and chrn_attr = '" + predColumn + "'");
			if (rs.next()) {
				temp = rs.getString(1);
				if (temp != null) {
					temp = temp.trim();
				}
			}
			// With no description row, the column name becomes the description.
			if (temp == null || temp.length() == 0) {
				temp = predColumn;
			}
			// Sets the current and Org attribute fields, which computeGainsPieBar and the
			// calibration methods read afterwards.
			initSettingStrDB = predColumn;
			initSettingStr = temp;

			OrginitSettingStrDB = predColumn;
			OrginitSettingStr = temp;

		}
		catch (Exception e) {
			Log.ex(this, 8, "getPredAttrDesc", e);
			checkException(e);
			Page.genErrorPage(getState(), pageTitle, e);
		}
		finally {
			dbCloseQuery(rs);
		}

	}
	/******************************************************************
	 * Recreate the view from the summary table and the current where clause
	 */
	public void create_view(String view_name) {
		Statement s = null;
		try {
			s = DB.get().createStatement();

			// Errors from either drop go to checkException and are otherwise ignored, so a view
			// that does not exist does not stop the rebuild.
			try {
				dropView(view_name);
				s.execute("drop view " + view_name);
			}
			catch (Exception e) {
				checkException(e);
			}

			s.close();
			dbObject.commit();
			// With no score the view is dropped and not recreated.
			if (Score.length() > 0) {
				Log.note(this, 256,
						"<!-- create view " + view_name + " as select * from " + summary_table + " " +
					SQLWhere + " -->");
				s = DB.get().createStatement();
				s.execute("create view " + view_name + " as select * from "
				      + summary_table + " " + SQLWhere);

				s.close();
				dbObject.commit();
				// The view's ".cfts" saved values are replaced with the current time in
				// milliseconds, and the view is registered with the base class.
				SaveValues sv = new SaveValues(new String(view_name + ".cfts"), state);
				sv.deleteValues();
				Vector v = new Vector();
				v.addElement(Long.toString(System.currentTimeMillis()));
				sv.saveValues(v);
				super.addView(view_name);
			}

		}
		catch (Exception e) {
			Log.ex(this, 8, "create_view", e);
			System.out.println("Content-type: text/html \n");
			System.out.println("");
			for (int i = 0; i < 125 ; i++)
				System.out.println("          ");
			System.out.println("ERROR");
			checkException(e);
			Page.genErrorPage(getState(), pageTitle, e);
		}
		finally{
			dbCloseStatement (s);
		}
	}

	public void HeapAssign(Vector v, int ileft, int iright)
	{
		// Copies the element at ileft over the one at iright, in v and in both parallel vectors;
		// the insert shifts the old element to iright+1, where it is removed.
		v.insertElementAt(v.elementAt(ileft), iright);
		v.removeElementAt(iright+1);

		typevec.insertElementAt(typevec.elementAt(ileft), iright);
		typevec.removeElementAt(iright+1);

		colvec.insertElementAt(colvec.elementAt(ileft), iright);
		colvec.removeElementAt(iright+1);

	}

	public Object HeapAssign(Vector v, int ileft)
	{
		// Returns the element at ileft and saves its type and column for the three-argument form.
		Object tobj = v.elementAt(ileft);
		typeobj = typevec.elementAt(ileft);
		colobj = colvec.elementAt(ileft);

		return tobj;
	}

	public void HeapAssign(Vector v, int iright, Object o)
	{
		// Writes o, with the saved type and column, over position iright in all three vectors.
		v.insertElementAt(o, iright);
		v.removeElementAt(iright+1);

		typevec.insertElementAt(typeobj, iright);
		typevec.removeElementAt(iright+1);

		colvec.insertElementAt(colobj, iright);
		colvec.removeElementAt(iright+1);

	}

public String get_test_summary_table(String summary_table)
{
	// Prefers a table named SAVE_SUM plus projID, e.g. SAVE_SUM42, when it can be queried and has
	// a row; otherwise it uses the uppercased summary table, including when the query throws.
	String tempstr = new String("SAVE_SUM"+projID);

	// After the first call the argument is ignored and the memo is returned.
	if (saved_test_summary_table != null)
		return saved_test_summary_table;

	Statement stmt = null;
	ResultSet res = null;
	try
	{
	    saved_test_summary_table = summary_table.toUpperCase();
	    stmt = DB.get().createStatement();
	res = stmt.executeQuery("select * from "+tempstr);
	    if (res.next())
	    {
		res.getString(1);
		saved_test_summary_table = tempstr;
	    }
	}
	catch (Exception e)
	{
            Log.note(this, 256, "get_test_summary_table");
            saved_test_summary_table = summary_table.toUpperCase();
	    checkException(e);
	}
	finally{
		dbCloseResultSet(res);
		dbCloseStatement (stmt);
	}
	return saved_test_summary_table;
}

	public int calibrateRate() {

		String flag;
		ResultSet r = null;
		int startingpoint = 0;

		long totc = 0;

		long []binYesCountArray = new long[bins];
		long []dDCountArray = new long[20];	// ventile
		long []dCountArray = new long[10];	// decile

		long []binTotCountArray = new long[bins];
		long []dDtotCountArray = new long[20];	// ventile
		long []dtotCountArray = new long[10];	// decile

		long numCount = 0;

		try {
			// Computes per-bin observed Y rates of the prediction column in the test table, groups
			// them into 20 ventiles and 10 deciles, and scales all by observed over assumed rate.
			for (int h = 0; h < bins; h++)
			{
				binYesCountArray[h] = 0;
				binTotCountArray[h] = 0;

				PRate[h] = 0.0;
			}

			for (int h = 0; h < 20; h++)
			{
				dDCountArray[h] = 0;
				dDtotCountArray[h] = 0;

				DDRate[h] = 0.0;
			}

			for (int h = 0; h < 10; h++)
			{
				dCountArray[h] = 0;
				dtotCountArray[h] = 0;

				DRate[h] = 0.0;
			}

			double arr;

			// Winback sets every rate to the posted ARRvalue, or 1.0 when it is absent or does not
			// parse.
			if (state.isWinback()) {
				arr = 1.0;
				String arrValue = super.getVariableValue("ARRvalue");
				if (arrValue != null)
				{
					try {
						arr = new Double(arrValue);
					}
					catch (Exception e) {
						arr = 1.0;
						checkException(e);
					}
				}

				for (int h = 0; h < bins; h++)
					PRate[h] = arr;

				for (int h = 0; h < 20; h++)
					DDRate[h] = arr;

				for (int h = 0; h < 10; h++)
					DRate[h] = arr;

				calculaterc = 0;
				return 0;
			}

			keepAlive();

			// TestSQLWhere and TestOrderby must be rebuilt before the counts below.
			getUserSelectionFromDBTest(view_name);

			r = dbOpenQuery("Select count(*) from " +
					get_test_summary_table(summary_table) + " " + TestSQLWhere);

			if (r.next())
			{
				totc = r.getLong(1);
				testdatacount = totc;
			}

			dbCloseQuery(r);

			// No test rows give -2; fewer than 100 give -1.
			if (totc == 0) {
				suicide();
				yesgains = "0";
				calculaterc = -2;
				return -2;
			}
			if (totc < 100)
			{
				Log.note(this, 256, "< 100 cust per bin in calibrate. Stopped here!");
				suicide();
				yesgains = "0";
				calculaterc = -1;
				return -1;
			}

		    Vector v1;

		    double thisPercentAttretRate;

		    // The returned vector holds the observed rate as a Double and a no-history flag as a
		    // Boolean.
		    v1 = getOrgAttritRate(get_test_summary_table(summary_table), OrginitSettingStrDB, TestSQLWhere);
		    thisPercentAttretRate = ((Double)v1.elementAt(0)).doubleValue();
		    boolean nohis = ((Boolean)v1.elementAt(1)).booleanValue();
		    if (nohis)
			warnnohistory = true;

		    if (!nohis)
		    {
			r = dbOpenQuery("Select " + OrginitSettingStrDB + " from " +
				get_test_summary_table(summary_table) + " " + TestSQLWhere + TestOrderby);

			while (r.next())
			{
				// Same percentile binning as the gains chart: with 250 rows, row 3 goes to bin 1.
				startingpoint =
					(int)(((double)(numCount) / (double)(totc)) * (double)(100));

				flag = r.getString(1);
				if (flag != null)
				{
					flag = flag.trim();
					if (flag.equals("Y") || flag.equals("y"))
						binYesCountArray[startingpoint]++;
				}

				binTotCountArray[startingpoint]++;
				numCount++;
			}

			dbCloseQuery(r);
		   }
		   else
		   {
			// Without history every bin counts 1 of 1, and the row total is set to 2500 so the
			// status ends as 0.
			for (int h = 0; h < bins; h++) {
				binYesCountArray[h] = binYesCountArray[h] + 1;
				binTotCountArray[h] = binTotCountArray[h] + 1;
			}
// total records
			totc = 2500;
		   }

			// A ventile sums 5 bins (ventile 3 covers bins 15 to 19); a decile sums 10.
			for (int h = 0; h < 20; h++) {
				for (int j = 0; j < 5; j++) {

					dDtotCountArray[h] += binTotCountArray[(h*5)+j];

					dDCountArray[h] += binYesCountArray[(h*5)+j];
				}
			}

			for (int h = 0; h < 10; h++) {
				for (int j = 0; j < 10; j++) {

					dtotCountArray[h] += binTotCountArray[(h*10)+j];

					dCountArray[h] += binYesCountArray[(h*10)+j];
				}
			}


			CampAssumDataObj camp;
			double assumedRate;

			arr = 1.0;
			try
			{
				// assumedRate defaults to the observed rate unless ARRvalue is set; observed 0.05
				// with assumed 0.02 gives arr 2.5, so a bin rate of 0.10 becomes 0.04.
				camp = ROIgetUserSettings(pageTitle, view_name, null, null);

				assumedRate = thisPercentAttretRate;
				if (camp.ARRvalue != null)
					assumedRate = camp.ARRvalue.doubleValue();


				if (assumedRate != 0.0 && thisPercentAttretRate != 0.0)
					arr = thisPercentAttretRate/assumedRate;
				else
					arr = 0.0;

			}
			catch (Exception e)
			{
				Log.ex(this, 256, "calibrateRate - first", e);
				arr = 0.0;
				checkException(e);
			}

			// arr 0, from a zero rate or a failed settings read, leaves all rates at 0.
			if (arr != 0.0)
			{

				for (int h = 0; h < bins; h++)
				{
					PRate[h] = ((double)binYesCountArray[h]/(double)binTotCountArray[h])/arr;
				}

				for (int h = 0; h < 20; h++)
				{
					DDRate[h] = ((double)dDCountArray[h]/(double)dDtotCountArray[h])/arr;
				}

				for (int h = 0; h < 10; h++)
				{
					DRate[h] = ((double)dCountArray[h]/(double)dtotCountArray[h])/arr;
				}
			}


			suicide();
		}
		catch (Exception e) {
			Log.ex(this, 8, "calibrateRate - second", e);

			calculaterc = -3;
			suicide();
			for (int i = 0; i < 125; i++)
				System.out.println("          ");
			System.out.println("ERROR");
			checkException(e);
			Page.genErrorPage(getState(), pageTitle, e);
			return -3;
		}
		finally {
			dbCloseQuery(r);
		}

		// 2500 or more rows counted give status 0, fewer give 1.
		if (totc >= 2500)
		{
			calculaterc = 0;
		}
		else
		{
			calculaterc = 1;
		}
		return calculaterc;
	}
	public int calibrateRateRanking()
	{
		// Builds the cumulative share of test Y rows captured by each score percentile, e.g. 10
		// and then 18 of 50 Y rows give 0.2 and 0.36.
		int howManyBins = bins;

		ResultSet r = null;
		String flag;

		int startingpoint = 0;

		long totc;
		long []binTotCountArray = new long[howManyBins];
		double []binRate = new double[howManyBins];

		long numCount = 0;
		int hasHistory = 0;
		long totYes = 0;

		try
		{
			for (int h = 0; h < howManyBins; h++)
			{
				binTotCountArray[h] = 0;
				binRate[h] = 0.0;

				PRate[h] = 0.0;
			}

			totc = 0;

			keepAlive();

	    getUserSelectionFromDBTest(view_name);

			r = dbOpenQuery("Select count(*) from " +
					get_test_summary_table(summary_table) + " " + TestSQLWhere);

			if (r.next())
				totc = r.getLong(1);

			dbCloseQuery(r);

			if (totc == 0) {
				suicide();
				yesgains = "0";
				calculaterc = -2;
				return -2;
			}
			if (totc < 100)
			{
				Log.note(this, 256, "< 100 cust per bin in calibrate. Stopped here!");
				suicide();
				yesgains = "0";
				calculaterc = -1;
				return -1;
			}

			// Rows come in test score order; only Y rows are counted into their percentile bin.
			r = dbOpenQuery("Select " + OrginitSettingStrDB + " from " +
				get_test_summary_table(summary_table) + " " + TestSQLWhere + TestOrderby);

			while (r.next())
			{
				startingpoint =
					(int)(((double)(numCount) / (double)(totc)) * (double)(100));

				flag = r.getString(1);
				if (flag != null)
				{
					flag = flag.trim();
					if (flag.equals("Y") || flag.equals("y"))
					{
						binTotCountArray[startingpoint]++;
						totYes++;
						hasHistory = 1;
					}
				}

				numCount++;
			}

			// With no Y rows it returns 0 with warnnohistory set and calculaterc unchanged; the
			// finally block still closes r.
			if(hasHistory == 0)	// That is there is no history do the default thing
			{
				warnnohistory = true;
				return 0;
			}
			// From here the gains output uses these test rates.
			useTestPercentAttrit = true;

			// Running sum so each bin holds the Y rows at or above its percentile.
			for (int h = 1; h < howManyBins; h++)
				binTotCountArray[h] += binTotCountArray[h-1];


			for (int h = 0; h < howManyBins; h++)
			{

				// Each share is appended to the tab-separated TestPercentAttrit string.
				binRate[h] = (double)binTotCountArray[h]/(double)totYes;

				if (h > 0)
	                                TestPercentAttrit += "\t";

				TestPercentAttrit +=binRate[h];
			}

			// Stored for computeGainsPieBar, which multiplies TestTLAttritPercent by the
			// production row count.
			TestTLYesAttriters = totYes;
			TestTLCustomers = totc;
			TestTLAttritPercent = (double)TestTLYesAttriters/(double)totc;


			dbCloseQuery(r);


			suicide();
		}
		catch (Exception e)
		{
			Log.ex(this, 256, "calibrateRateRanking", e);
			calculaterc = -3;
			suicide();
			for (int i = 0; i < 125; i++)
				System.out.println("          ");
			System.out.println("ERROR");
			checkException(e);
			Page.genErrorPage(getState(), pageTitle, e);
			return -3;
		}
		finally {
			dbCloseQuery(r);
		}

		// Same status rule as calibrateRate: 0 for 2500 or more test rows, otherwise 1.
		if (totc >= 2500)
		{
			calculaterc = 0;
		}
		else
		{
			calculaterc = 1;
		}
		return calculaterc;
	}
}
