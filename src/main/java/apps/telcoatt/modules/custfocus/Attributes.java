package apps.telcoatt.modules.custfocus;

import com.ibm.bds.db.DB;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.LocalDate;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * The chart accumulator of the cutoff page: counts the customers of an
 * attribute, as they come in score order, by value (categorical: pie) or
 * by one of RANGES equal value ranges (continuous and date: bars).
 * The key ring is the keys met so far; a string lists them or their counts
 * tab-separated.
 */
public class Attributes {

	static final int RANGES = 10;
	static final long JULIAN_EPOCH = 2440588;	// Julian day of 1970-01-01

	private int type;
	private String undefined;
	private double low, width;
	private String ranges[];
	private Vector ring = new Vector();
	private Hashtable counts = new Hashtable();

	/**
	 * @param type 1 continuous, 2 categorical, 3 date (values as Julian days)
	 * @param cols the column first named is counted; its ranges are taken over table where
	 */
	public Attributes(Vector descs, CustFocus page, int type, Vector cols, String title, String where, String table)
		throws SQLException {
		this.type = type;
		undefined = page.getState().getMsgCatalog().get("custfocus.AttributesUndefined");
		if (type == 2)
			return;
		String col = (String)cols.elementAt(0);
		if (type == 3)
			col = DB.get().DateToInt(col);
		ResultSet r = page.dbOpenQuery("select min(" + col + "), max(" + col + ") from " + table + " " + where);
		try {
			r.next();
			low = r.getDouble(1);
			width = (r.getDouble(2) - low) / RANGES;
		}
		finally {
			page.dbCloseQuery(r);
		}
		ranges = new String[width > 0 ? RANGES : 1];
		for (int k = 0; k < ranges.length; k++)
			count(ranges[k] = label(low + k * width) + " - " + label(low + (k + 1) * width), 0);
	}

	/** Counts one customer's value (null: undefined); i names the column, always the first. */
	public void addAttribute(int i, Object value) {
		if (value == null)
			count(undefined, 1);
		else if (type == 2)
			count(value.toString(), 1);
		else
			count(ranges[(int)Math.min(ranges.length - 1, width > 0 ? (((Number)value).doubleValue() - low) / width : 0)], 1);
	}

	private void count(String key, long n) {
		Long c = (Long)counts.get(key);
		if (c == null)
			ring.addElement(key);
		counts.put(key, new Long((c == null ? 0 : c.longValue()) + n));
	}

	private String label(double d) {
		if (type == 3)
			return LocalDate.ofEpochDay(Math.round(d) - JULIAN_EPOCH).toString();
		return d == Math.rint(d) ? Long.toString((long)d) : Double.toString(Math.round(d * 100) / 100.0);
	}

	public String keyRingLegendString() {
		return join(ring);
	}

	public String keyRingValueString() {
		return keyRingValueString(keyRingLegendString());
	}

	/** The counts of the keys in legend, a string from keyRingLegendString. */
	public String keyRingValueString(String legend) {
		Vector v = new Vector();
		for (StringTokenizer st = new StringTokenizer(legend, "\t"); st.hasMoreTokens(); ) {
			Long c = (Long)counts.get(st.nextToken());
			v.addElement(c == null ? "0" : c.toString());
		}
		return join(v);
	}

	private static String join(Vector v) {
		StringBuffer b = new StringBuffer();
		for (int i = 0; i < v.size(); i++)
			b.append(i > 0 ? "\t" : "").append(v.elementAt(i));
		return b.toString();
	}
}
