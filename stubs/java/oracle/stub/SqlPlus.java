/*
 * Runs a sqlplus script against the database reached through oracle.jdbc.driver.OracleDriver. It
 * reads statements line by line and writes each query row to the spool file or standard output.
 */
package oracle.stub;

import com.ibm.bds.db.RunSQL;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Statement;
import java.sql.Types;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for Oracle's sqlplus (stubs/bin/sqlplus): "sqlplus user/password@SID @script" runs
 * the script on the stand-in database (oracle.jdbc.driver.OracleDriver, settings from
 * BDAROOT/conf/bda.properties); given "user@SID", it reads the password from standard input.
 * It knows SET SPACE/NUMWIDTH/NUMFORMAT, COLUMN ... FORMAT, SPOOL file/OFF, EXIT and ALTER
 * SESSION SET NLS_DATE_FORMAT (DD, MM, MON and YY or YYYY; DD-MON-YY at first); a statement
 * ends with ';' or a '/' line. A query's rows are written to the spool file one per line, each
 * column in its width as sqlplus would show it.
 */
public class SqlPlus
{
    private final Map<String, String> formats = new HashMap<String, String>();
    private int space = 1;
    private int numWidth = 10;
    private String numFormat = null;
    private String dateFormat = "dd-MMM-yy";
    private PrintWriter spool = null;

    public static void main(String[] args) throws Exception
    {
        if (args.length != 2 || !args[1].startsWith("@"))
        {
            System.err.println("usage: sqlplus user[/password]@SID @script");
            System.exit(1);
        }
        try (Connection c = connect(args[0]);
            BufferedReader in = new BufferedReader(new FileReader(args[1].substring(1))))
        {
            new SqlPlus().run(c, in);
        }
    }

    /**
     * Connects as userid "user/password@SID" (SID default: the setting database.name); without
     * "/password", the password is the first line of standard input, where the real tools ask for it.
     */
    static Connection connect(String userid) throws Exception
    {
        RunSQL.loadSettings();
        Matcher m = Pattern.compile("([^/@]+)(?:/([^@]*))?(?:@(.+))?").matcher(userid);
        if (!m.matches())
            throw new IllegalArgumentException("userid is not user/password@SID: " + userid);
        Properties info = new Properties();
        info.put("user", m.group(1));
        info.put("password", (m.group(2) != null) ? m.group(2)
            : String.valueOf(new BufferedReader(new InputStreamReader(System.in)).readLine()));
        String sid = (m.group(3) != null) ? m.group(3) : System.getProperty("database.name");
        return new oracle.jdbc.driver.OracleDriver().connect("jdbc:oracle:thin:@localhost:1521:" + sid, info);
    }

    void run(Connection c, BufferedReader in) throws Exception
    {
        StringBuilder sql = new StringBuilder();
        for (String line; (line = in.readLine()) != null; )
        {
            String text = line.trim();
            String[] words = text.split("\\s+");
            String word = words[0].toUpperCase();
            if (sql.length() == 0 && word.matches("EXIT;?|QUIT;?"))
                break;
            if (sql.length() == 0 && word.matches("SET|COLUMN|SPOOL|REM|PROMPT|--.*"))
                command(word, words, text);
            else if (text.equals("/"))
                execute(c, sql);
            else if (text.endsWith(";"))
                execute(c, sql.append(text, 0, text.length() - 1));
            else if (!text.isEmpty())
                sql.append(line).append('\n');
        }
        if (spool != null)
            spool.close();
    }

    private void command(String word, String[] words, String text) throws Exception
    {
        // SET options other than SPACE, NUMWIDTH and NUMFORMAT, such as HEADING, PAGESIZE or
        // FEEDBACK, are ignored here, unlike the real sqlplus, which applies them.
        if (word.equals("SET") && words.length > 2)
        {
            String what = words[1].toUpperCase();
            if (what.equals("SPACE"))
                space = Integer.parseInt(words[2]);
            else if (what.equals("NUMWIDTH"))
                numWidth = Integer.parseInt(words[2]);
            else if (what.equals("NUMFORMAT"))
                numFormat = words[2];
        }
        else if (word.equals("COLUMN"))
        {
            Matcher m = Pattern.compile("(?i)\\bFORMAT\\s+(\\S+)").matcher(text);
            if (m.find())
                formats.put(words[1].toUpperCase(), m.group(1));
        }
        else if (word.equals("SPOOL") && words.length > 1)
        {
            if (spool != null)
                spool.close();
            spool = words[1].equalsIgnoreCase("OFF") ? null : new PrintWriter(words[1]);
        }
    }

    private void execute(Connection c, StringBuilder sql) throws Exception
    {
        Matcher nls = Pattern.compile("(?is)\\s*ALTER\\s+SESSION\\s+SET\\s+NLS_DATE_FORMAT\\s*=\\s*'([^']*)'\\s*")
            .matcher(sql);
        try (Statement stmt = c.createStatement())
        {
            if (nls.matches())
            {
                dateFormat = nls.group(1).toUpperCase().replace("DD", "dd").replace("MON", "MMM").replace("Y", "y");
                return;
            }
            // A failing statement throws out of the whole script, whereas the real sqlplus by
            // default reports the error and goes on with the next statement.
            if (!stmt.execute(sql.toString()))
                return;
            ResultSet rs = stmt.getResultSet();
            ResultSetMetaData md = rs.getMetaData();
            // Only the rows are written, whereas the real sqlplus by default also prints column
            // headings and a count of the rows selected.
            while (rs.next())
            {
                StringBuilder row = new StringBuilder();
                for (int i = 1; i <= md.getColumnCount(); i++)
                {
                    row.append(i == 1 ? "" : " ".repeat(space));
                    row.append(show(rs, md, i));
                }
                if (spool != null)
                    spool.println(row);
                else
                    System.out.println(row);
            }
        }
        finally
        {
            sql.setLength(0);
        }
    }

    /** A value as sqlplus shows it: FORMAT aN left in N columns; numbers right, 9s and '.' or EEEE. */
    private String show(ResultSet rs, ResultSetMetaData md, int i) throws Exception
    {
        int type = md.getColumnType(i);
        boolean number = type == Types.NUMERIC || type == Types.DECIMAL || type == Types.INTEGER
            || type == Types.BIGINT || type == Types.SMALLINT || type == Types.FLOAT
            || type == Types.DOUBLE || type == Types.REAL;
        String format = formats.get(md.getColumnName(i).toUpperCase());
        if (number && format == null)
            format = numFormat;
        int width = (format == null) ? (number ? numWidth : md.getColumnDisplaySize(i))
            : format.toUpperCase().startsWith("A") ? Integer.parseInt(format.substring(1))
            : number && format.toUpperCase().endsWith("EEEE") ? numWidth : format.length() + 1;
        String text;
        if (type == Types.DATE || type == Types.TIMESTAMP)
        {
            java.sql.Timestamp date = rs.getTimestamp(i);
            text = (date == null) ? "" : new SimpleDateFormat(dateFormat, Locale.ENGLISH).format(date).toUpperCase();
        }
        else if (number && rs.getBigDecimal(i) != null && format != null)
        {
            BigDecimal value = rs.getBigDecimal(i);
            int point = format.indexOf('.');
            int decimals = (point < 0) ? 0 : format.length() - point - 1;
            if (format.toUpperCase().endsWith("EEEE"))
                text = String.format(Locale.ROOT, "%." + (decimals - 4) + "E", value.doubleValue());
            else
            {
                text = value.abs().setScale(decimals, RoundingMode.HALF_UP).toPlainString();
                if (text.startsWith("0."))
                    text = text.substring(1);
                int digits = (text.indexOf('.') < 0) ? text.length() : text.indexOf('.');
                if (digits > ((point < 0) ? format.length() : point))
                    return "#".repeat(width);
                text = (value.signum() < 0 ? "-" : "") + text;
            }
        }
        else
            text = (rs.getString(i) == null) ? "" : rs.getString(i);
        if (text.length() > width)
            text = text.substring(0, width);
        return String.format("%" + (number ? "" : "-") + width + "s", text);
    }
}
