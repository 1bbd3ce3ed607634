package apps.telcoatt.modules.custfocus;

import com.ibm.bds.core.Log;

import common.admin.dbObject;
import common.util.Page;
import common.util.State;

import java.sql.PreparedStatement;
import java.sql.ResultSet;

/**
 * The summary of the default view: its customers (those selected and
 * scored at or above the cutoff) against the project's customers.
 */
public class Summary extends CustFocus {

	public Summary(State s) {
		super(s);
		String who = getVariableValue("whocallsummary");
		backClass = who != null ? who : PKG + "AttritCutoff";
		nextClass = "common.admin.OpenProject";
		nextMethod = "exit";
	}

	public void entry() {
		String title = state.getMsgCatalog().get("custfocus.SummaryTitle");
		String projID = getVariableValue("projID");
		String view = state.getMsgCatalog().get("common.default") + projID;
		PreparedStatement s = null;
		try {
			String table = getSummaryTable(projID).trim().toUpperCase();
			String score = "";
			String cutoff = "";
			s = dbObject.getConnection().prepareStatement(
				"select pred_attr, pred_attr_coff from cust_view_info where project_id = ? and view_name = ?");
			s.setInt(1, Integer.parseInt(projID));
			s.setString(2, view);
			ResultSet r = s.executeQuery();
			if (r.next()) {
				score = r.getString(1) == null ? "" : r.getString(1).trim();
				cutoff = r.getString(2) == null ? "" : Double.toString(r.getDouble(2));
			}
			long all = count(table);
			long inView = 0;
			try {
				inView = count(view);
			}
			catch (Exception e) {
				checkException(e);	// no view yet
			}

			entry(title);
			setPageTitle(title, getModuleImage());
			openMainForm();
			System.out.println(whocallsummary());
			String[] rows = { "custfocus.SummaryScore", score, "custfocus.SummaryCutoff", cutoff,
				"custfocus.SummaryCustomers", Long.toString(all), "custfocus.SummaryViewCustomers",
				inView + " (" + (all == 0 ? 0 : Math.round(100.0 * inView / all)) + "%)" };
			System.out.println("<table border=1>");
			for (int i = 0; i < rows.length; i += 2)
				System.out.println("<tr><td>" + state.getMsgCatalog().get(rows[i]) + "</td><td>" + rows[i + 1] + "</td></tr>");
			System.out.println("</table>");
			closeMainForm();
		}
		catch (Exception e) {
			Log.ex(this, 8, "entry", e);
			Page.genErrorPage(getState(), title, e);
		}
		finally {
			dbCloseStatement(s);
		}
	}

	private long count(String table) throws Exception {
		ResultSet r = dbOpenQuery("select count(*) from " + table);
		try {
			r.next();
			return r.getLong(1);
		}
		finally {
			dbCloseQuery(r);
		}
	}
}
