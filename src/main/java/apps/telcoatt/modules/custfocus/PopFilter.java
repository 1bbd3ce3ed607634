/*
 * Works out which score column ranks the default view's customers and saves that choice, then
 * writes the filter form. getColumnTypes runs first because saveScore and both option loops test
 * conthash and cathash, which it refills. The form has a score select, which reloads this page
 * when changed. It also has one multi-select per character group-selector column and one shared
 * select for all product selectors, each preselected from the saved rule values. A hidden
 * _CATEGORIES list names these selects for the page Next submits to.
 */
package apps.telcoatt.modules.custfocus;

import com.ibm.bds.core.Log;

import common.admin.dbObject;
import common.util.Page;
import common.util.State;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Vector;

/**
 * The population filter of the default view: the score that ranks its
 * customers (one of the project's predictors) and the categories (values
 * of the group selectors, products) that select them. Submits to
 * AttritCutoff.entry.
 */
public class PopFilter extends CustFocus {

	/**
	 * Field initializers run during construction, after the superclass constructor, so the request
	 * is readable here.
	 */
	private String projID = getVariableValue("projID");
	/**
	 * The view name is the catalog's default word followed by the project id; every query below
	 * keys on it.
	 */
	private String view = state.getMsgCatalog().get("common.default") + projID;

	public PopFilter(State s) {
		super(s);
		// Back leads to OpenProject.exit, and Next to AttritCutoff.entry, because nextMethod keeps
		// its inherited "entry".
		backClass = "common.admin.OpenProject";
		backMethod = "exit";
		nextClass = PKG + "AttritCutoff";
	}

	public void entry() {
		String title = state.getMsgCatalog().get("custfocus.PopFilterTitle");
		PreparedStatement s = null;
		try {
			Connection c = dbObject.getConnection();
			String table = getSummaryTable(projID).trim().toUpperCase();
			getColumnTypes(table);
			// The score is saved before any output, so a failure here reaches the catch while the
			// page is still empty and only the error page is written.
			String score = saveScore(c);

			entry(title);
			setPageTitle(title, getModuleImage());
			System.out.println(state.getMsgCatalog().get("custfocus.PopFilterInstructions"));
			openMainForm();
			System.out.println(whocallattritcutoff());
			System.out.println("<table><tr><td>" + state.getMsgCatalog().get("custfocus.PopFilterScore") + "</td><td>");
			// Changing the score points pageClass back at this page and submits, so the reload
			// passes the new value to saveScore, which stores it.
			System.out.println("<select name=\"score\" onChange=\"document.mainForm.pageClass.value='" + PKG +
				"PopFilter'; document.mainForm.submit();\">");
			s = c.prepareStatement("select chrn_attr, chrn_attr_desc from chrn_attr_info where project_id = ? " +
				"and pred_attr in ('Y','y') order by chrn_attr");
			s.setInt(1, Integer.parseInt(projID));
			ResultSet r = s.executeQuery();
			while (r.next()) {
				// A predictor is offered only when its score column is numeric or a date; for
				// example, BDA_PRED_X appears only if BDA_SCORE_X is in conthash.
				String col = scoreOf(r.getString(1));
				if (conthash.get(col) != null)
					System.out.println(option(col, describe(r.getString(1), r.getString(2)), col.equals(score)));
			}
			// Each statement is closed before s is reused, because the finally block closes only
			// the last one.
			s.close();
			System.out.println("</select></td></tr>");

			String selectAll = state.getMsgCatalog().get("custfocus.ModelSelectSelectAll");
			String categories = "";
			String products = "";
			s = c.prepareStatement("select chrn_attr, chrn_attr_desc, prod_selector from chrn_attr_info " +
				"where project_id = ? and (prod_selector in ('Y','y') or group_selector in ('Y','y')) order by chrn_attr");
			s.setInt(1, Integer.parseInt(projID));
			r = s.executeQuery();
			while (r.next()) {
				String col = r.getString(1).trim();
				String prod = r.getString(3);
				Vector chosen = chosen(c, col);
				// Product selectors are listed whatever their column type; any other row needs a
				// character column, or it is skipped without a row.
				if (prod != null && prod.trim().equalsIgnoreCase("Y"))
					products += option(col, describe(col, r.getString(2)), chosen.contains(col)) + "\n";
				else if (cathash.get(col) != null) {
					// The list gets each select name without its "_select" suffix, for example
					// "REGION,PLAN".
					categories += (categories.length() > 0 ? "," : "") + col;
					System.out.println("<tr><td>" + describe(col, r.getString(2)) + "</td><td><select name=\"" + col +
						"_select\" multiple size=4>");
					// Null and blank values give no option; the undefined entry added after the
					// loop stands for them.
					ResultSet v = dbOpenQuery("select distinct " + col + " from " + table + " order by 1");
					while (v.next()) {
						String value = v.getString(1) == null ? "" : v.getString(1).trim();
						if (value.length() > 0)
							System.out.println(option(value, value, chosen.contains(value)));
					}
					dbCloseQuery(v);
					// This is the same catalog text that Attributes counts null values under.
					String undefined = state.getMsgCatalog().get("custfocus.AttributesUndefined");
					System.out.println(option(undefined, undefined, chosen.contains(undefined)) + "</select></td></tr>");
				}
			}
			if (products.length() > 0) {
				// "_PRODUCT_" comes last and only when a product selector exists, so its select is
				// named "_PRODUCT__select".
				categories += (categories.length() > 0 ? "," : "") + "_PRODUCT_";
				Vector chosen = chosen(c, "_PRODUCT_");
				System.out.println("<tr><td>" + state.getMsgCatalog().get("custfocus.PopFilterProducts") +
					"</td><td><select name=\"_PRODUCT__select\" multiple size=4>");
				// Select all starts out selected when no products were saved, or when it was saved
				// itself.
				System.out.println(option(selectAll, selectAll, chosen.isEmpty() || chosen.contains(selectAll)) + "\n" + products +
					"</select></td></tr>");
			}
			System.out.println("</table>");
			System.out.println(hidden("_CATEGORIES", categories));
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

	/** BDA_PRED_X is scored in BDA_SCORE_X. */
	static String scoreOf(String pred) {
		// Replaces only the first "_PRED" after trimming, so " BDA_PRED_CHURN" gives
		// "BDA_SCORE_CHURN"; a name without "_PRED" comes back only trimmed.
		return pred.trim().replaceFirst("_PRED", "_SCORE");
	}

	/** The chosen score (else the saved one, else the first predictor with a score) saved for the view. */
	private String saveScore(Connection c) throws SQLException {
		// The request value comes first, then the saved value, then the first predictor whose
		// score column exists.
		String chosen = getVariableValue("score");
		String saved = null;
		boolean found;
		PreparedStatement s = c.prepareStatement("select pred_attr from cust_view_info where project_id = ? and view_name = ?");
		try {
			s.setInt(1, Integer.parseInt(projID));
			s.setString(2, view);
			ResultSet r = s.executeQuery();
			// found decides later between update and insert, even when the row's pred_attr is
			// null.
			found = r.next();
			if (found && r.getString(1) != null)
				saved = r.getString(1).trim();
			s.close();
			if (chosen == null)
				chosen = saved;
			if (chosen == null) {
				s = c.prepareStatement("select chrn_attr from chrn_attr_info where project_id = ? " +
					"and pred_attr in ('Y','y') order by chrn_attr");
				s.setInt(1, Integer.parseInt(projID));
				r = s.executeQuery();
				while (chosen == null && r.next())
					if (conthash.get(scoreOf(r.getString(1))) != null)
						chosen = scoreOf(r.getString(1));
				s.close();
			}
			// Nothing is written when no score exists or when the choice is unchanged.
			if (chosen == null || chosen.equals(saved))
				return chosen;
			// The update clears pred_attr_coff, since a cutoff set for the old score no longer
			// applies. Both statements take their parameters in the same order, so the three
			// setters below fit either one.
			s = c.prepareStatement(found ?
				"update cust_view_info set pred_attr = ?, pred_attr_coff = NULL where project_id = ? and view_name = ?" :
				"insert into cust_view_info (pred_attr, project_id, view_name) values (?, ?, ?)");
			s.setString(1, chosen);
			s.setInt(2, Integer.parseInt(projID));
			s.setString(3, view);
			s.executeUpdate();
			dbObject.commit();
			return chosen;
		}
		finally {
			dbCloseStatement(s);
		}
	}

	/** The values saved for the category in pop_sub_rule_info. */
	private Vector chosen(Connection c, String category) throws SQLException {
		Vector v = new Vector();
		// Reads the rows stored as rule 0 of type 1 for this view and category. Nulls are skipped,
		// so the result may be empty.
		PreparedStatement s = c.prepareStatement("select grp_value from pop_sub_rule_info where project_id = ? " +
			"and rule_id = 0 and rule_type = 1 and cust_view = ? and grp_name = ?");
		try {
			s.setInt(1, Integer.parseInt(projID));
			s.setString(2, view);
			s.setString(3, category);
			ResultSet r = s.executeQuery();
			while (r.next())
				if (r.getString(1) != null)
					v.addElement(r.getString(1).trim());
		}
		finally {
			dbCloseStatement(s);
		}
		return v;
	}

	private static String describe(String col, String desc) {
		// A null or blank description falls back to the trimmed column name.
		return desc == null || desc.trim().length() == 0 ? col.trim() : desc.trim();
	}

	private static String option(String value, String label, boolean selected) {
		// Writes only the opening option tag and adds " selected" when flagged; the label follows
		// it.
		return "<option value=\"" + value + "\"" + (selected ? " selected" : "") + ">" + label;
	}
}
