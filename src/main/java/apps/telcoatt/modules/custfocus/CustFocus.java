package apps.telcoatt.modules.custfocus;

import com.ibm.bds.core.CoreContext;
import com.ibm.bds.core.Dataset;
import com.ibm.bds.db.DB;

import common.admin.dbObject;
import common.admin.dbProject;
import common.util.Page;
import common.util.Session;
import common.util.State;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.Hashtable;
import java.util.Vector;

/**
 * The base of the customer focus pages: the page frame with its Back and
 * Next buttons, the form values, and the database helpers of the pages.
 */
public class CustFocus extends Page {

	static final String PKG = "apps.telcoatt.modules.custfocus.";

	/** Numeric and date columns ("DATE") of the last table given to getColumnTypes. */
	public Hashtable conthash = new Hashtable();
	/** Character columns of that table. */
	public Hashtable cathash = new Hashtable();

	// where the Back and Next buttons lead
	String backClass = PKG + "PopFilter";
	String backMethod = "entry";
	String nextClass = PKG + "Summary";
	String nextMethod = "entry";

	public CustFocus(State s) {
		super(s);
		Session.currentSession().setState(s);
	}

	public String getVariableValue(String name) {
		return getVariableValue(name, 0);
	}

	/** The index-th value given under name, or null. */
	public String getVariableValue(String name, int index) {
		Vector v = state.getCgi().getVariableValue(name);
		return (v == null || index >= v.size()) ? null : (String)v.elementAt(index);
	}

	/** Page header, with the page's validate() and validateback() scripts. */
	public void entry(String title) {
		basicHeader(title);
		System.out.println("<script language=\"JavaScript\">");
		validate_js();
		validate_js_back();
		System.out.println("</script>");
	}

	public void validate_js() {
		System.out.println("function validate() { return true; }");
	}

	public void validate_js_back() {
		System.out.println("function validateback() { return true; }");
	}

	/** Opens the form that Next submits, carrying the project's values. */
	public void openMainForm() {
		openForm("post", "Dispatcher", nextClass, nextMethod, "_self", "return validate()");
		String[] keep = { "projID", "projectName", "projTypeID" };
		for (int i = 0; i < keep.length; i++)
			System.out.println(hidden(keep[i], getVariableValue(keep[i])));
		System.out.println(hidden("projName", getVariableValue("projectName")));
	}

	public void closeMainForm() {
		System.out.println("<p><input type=button value=\"" + state.getMsgCatalog().get("custfocus.Back") +
			"\" onClick=\"document.mainForm.pageClass.value='" + backClass +
			"'; document.mainForm.pageMethod.value='" + backMethod +
			"'; if (validateback()) document.mainForm.submit();\">");
		System.out.println(input("submit", "next", state.getMsgCatalog().get("common.next")));
		closeForm();
		footer();
	}

	public void setPageTitle(String title, String image) {
		System.out.println("<h2> <img src='/bda/images/" + image + "'> " + title + " </h2>");
	}

	public String getModuleImage() {
		return "custfocus_m.gif";
	}

	/** The page the attrition cutoff page goes back to. */
	public String whocallattritcutoff() {
		String who = getVariableValue("whocallattritcutoff");
		return hidden("whocallattritcutoff", who != null ? who : PKG + "PopFilter");
	}

	/** The page the summary goes back to. */
	public String whocallsummary() {
		String who = getVariableValue("whocallsummary");
		return hidden("whocallsummary", who != null ? who : PKG + "AttritCutoff");
	}

	public String getSummaryTable(String projID) throws SQLException {
		return new dbProject(Integer.parseInt(projID), new dbObject(state)).getAcctSumTbl();
	}

	public void getColumnTypes(String table) throws SQLException {
		conthash.clear();
		cathash.clear();
		ResultSet r = dbOpenQuery("select * from " + table + " where 1 = 0");
		try {
			ResultSetMetaData md = r.getMetaData();
			for (int i = 1; i <= md.getColumnCount(); i++) {
				String name = md.getColumnName(i).toUpperCase();
				switch (md.getColumnType(i)) {
					case Types.CHAR: case Types.VARCHAR: case Types.LONGVARCHAR:
					case Types.NCHAR: case Types.NVARCHAR:
						cathash.put(name, md.getColumnTypeName(i));
						break;
					case Types.DATE: case Types.TIMESTAMP:
						conthash.put(name, "DATE");
						break;
					case Types.NUMERIC: case Types.DECIMAL: case Types.INTEGER: case Types.BIGINT:
					case Types.SMALLINT: case Types.TINYINT: case Types.FLOAT: case Types.REAL:
					case Types.DOUBLE:
						conthash.put(name, "NUMBER");
						break;
				}
			}
		}
		finally {
			dbCloseQuery(r);
		}
	}

	public ResultSet dbOpenQuery(String select) throws SQLException {
		return DB.get().createStatement().executeQuery(select);
	}

	/** Closes the result set and its statement. */
	public void dbCloseQuery(ResultSet r) {
		if (r == null)
			return;
		try {
			dbCloseStatement(r.getStatement());
		}
		catch (SQLException e) {
			checkException(e);
		}
		dbCloseResultSet(r);
	}

	public void dbCloseStatement(Statement s) {
		try {
			if (s != null)
				s.close();
		}
		catch (SQLException e) {
			checkException(e);
		}
	}

	public void dbCloseResultSet(ResultSet r) {
		try {
			if (r != null)
				r.close();
		}
		catch (SQLException e) {
			checkException(e);
		}
	}

	// Dispatcher hands the page to the browser only once it is complete,
	// so a long computation has no connection to keep alive.
	public void keepAlive() {
	}

	public void suicide() {
	}

	/**
	 * Heap sort of v. Elements move only through the HeapAssign methods,
	 * which a page overrides to move its parallel vectors along.
	 */
	public void sort(Vector v) {
		int n = v.size();
		if (n < 2)
			return;
		int l = n / 2, ir = n - 1, i, j;
		Object o;
		for (;;) {
			if (l > 0)
				o = HeapAssign(v, --l);
			else {
				o = HeapAssign(v, ir);
				HeapAssign(v, 0, ir);
				if (--ir == 0) {
					HeapAssign(v, 0, o);
					return;
				}
			}
			i = l;
			j = 2 * l + 1;
			while (j <= ir) {
				if (j < ir && less(v.elementAt(j), v.elementAt(j + 1)))
					j++;
				if (!less(o, v.elementAt(j)))
					break;
				HeapAssign(v, j, i);
				i = j;
				j = 2 * j + 1;
			}
			HeapAssign(v, i, o);
		}
	}

	private static boolean less(Object a, Object b) {
		return a.toString().compareToIgnoreCase(b.toString()) < 0;
	}

	/** Copies element ileft to iright. */
	public void HeapAssign(Vector v, int ileft, int iright) {
		v.setElementAt(v.elementAt(ileft), iright);
	}

	/** Takes element ileft out to be put back later. */
	public Object HeapAssign(Vector v, int ileft) {
		return v.elementAt(ileft);
	}

	/** Puts the element taken out at iright. */
	public void HeapAssign(Vector v, int iright, Object o) {
		v.setElementAt(o, iright);
	}

	/** The view's dataset, if the project's mining base has one, is about to lose its data. */
	public void dropView(String view) throws SQLException {
		Dataset d = (Dataset)Session.currentSession().getCoreContext().getObjectIfExists(view);
		if (d != null)
			d.underlyingDataChanged();
	}

	/** Makes the view a dataset of the project's mining base, for the mining pages. */
	public void addView(String view) throws SQLException {
		CoreContext c = Session.currentSession().getCoreContext();
		if (c.getObjectIfExists(view) == null)
			c.importRDBData(state.getCgi().getPropertyValue("database.name"),
				state.getCgi().getPropertyValue("database.user"), view).setName(view);
		c.save();
	}

	/** The campaign settings saved for the view; ARRvalue is null when none were saved. */
	public CampAssumDataObj ROIgetUserSettings(String title, String view, String campaign, String offer)
		throws SQLException {
		CampAssumDataObj camp = new CampAssumDataObj();
		PreparedStatement s = dbObject.getConnection().prepareStatement(
			"select arr_value from camp_assum_info where project_id = ? and view_name = ?");
		try {
			s.setInt(1, Integer.parseInt(getVariableValue("projID")));
			s.setString(2, view);
			ResultSet r = s.executeQuery();
			if (r.next() && r.getObject(1) != null)
				camp.ARRvalue = new Double(r.getDouble(1));
		}
		finally {
			dbCloseStatement(s);
		}
		return camp;
	}

	/** [rate of 'Y' in column, true when no customer has a 'Y' (no history)]. */
	public Vector getOrgAttritRate(String table, String column, String where) throws SQLException {
		ResultSet r = dbOpenQuery("select count(*), sum(case when " + column + " in ('Y','y') then 1 else 0 end) from " +
			table + " " + where);
		try {
			r.next();
			long all = r.getLong(1), yes = r.getLong(2);
			Vector v = new Vector();
			v.addElement(new Double(all == 0 ? 0.0 : (double)yes / all));
			v.addElement(Boolean.valueOf(yes == 0));
			return v;
		}
		finally {
			dbCloseQuery(r);
		}
	}
}
