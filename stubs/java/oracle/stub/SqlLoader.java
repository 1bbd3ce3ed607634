/*
 * Loads the fixed-position records of the control file's INFILE into one table, with one insert
 * per line.
 */
package oracle.stub;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for Oracle's sqlldr (stubs/bin/sqlldr): "sqlldr userid=user/password@SID
 * control=FILE [log=FILE] [bad=FILE] ..." loads the control file's INFILE into its table on
 * the stand-in database, each field from its POSITION(start:end): *EXTERNAL numbers,
 * NULLIF f=BLANKS, DATE "mask", and a quoted SQL expression on :field. Exit value 0 when every
 * line loaded, 2 when some were rejected (written to the bad file), 1 when the load failed.
 * With userid=user@SID, the password is read from standard input.
 */
public class SqlLoader
{
    private static final Pattern field = Pattern.compile(
        "\\s*(\\w+)\\s+POSITION\\((\\d+):(\\d+)\\)\\s*(\\w*)(.*)", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    private static final Pattern quoted = Pattern.compile("\"([^\"]*)\"");

    public static void main(String[] args)
    {
        Map<String, String> opts = new HashMap<String, String>();
        for (String arg : args)
            opts.put(arg.substring(0, arg.indexOf('=')).toLowerCase(), arg.substring(arg.indexOf('=') + 1));
        try (Connection c = SqlPlus.connect(opts.get("userid")))
        {
            System.exit(load(c, opts) ? 0 : 2);
        }
        catch (Exception e)
        {
            System.err.println("SQL*Loader: " + e);
            System.exit(1);
        }
    }

    private static boolean load(Connection c, Map<String, String> opts) throws Exception
    {
        String control = new String(Files.readAllBytes(Paths.get(opts.get("control"))));
        Matcher infile = Pattern.compile("(?i)INFILE\\s+'([^']*)'").matcher(control);
        Matcher table = Pattern.compile("(?i)INTO\\s+TABLE\\s+(\\S+)\\s*\\(").matcher(control);
        if (!infile.find() || !table.find())
            throw new IllegalArgumentException("no INFILE or INTO TABLE in " + opts.get("control"));
        String list = control.substring(table.end(), control.lastIndexOf(')'));
        List<int[]> positions = new ArrayList<int[]>();
        List<Boolean> nullIfBlank = new ArrayList<Boolean>();
        StringBuilder names = new StringBuilder();
        StringBuilder values = new StringBuilder();
        for (String spec : list.split(",\\s*\n"))
        {
            Matcher f = field.matcher(spec);
            if (!f.matches())
                throw new IllegalArgumentException("field spec: " + spec);
            positions.add(new int[] { Integer.parseInt(f.group(2)), Integer.parseInt(f.group(3)) });
            String options = f.group(5);
            nullIfBlank.add(options.toUpperCase().contains("=BLANKS") || f.group(4).equalsIgnoreCase("DATE"));
            List<String> strings = new ArrayList<String>();
            for (Matcher q = quoted.matcher(options); q.find(); )
                strings.add(q.group(1));
            String value = "?";
            for (String s : strings)
                if (s.contains(":"))
                    value = s.replaceAll(":\\w+", "?");
            if (f.group(4).equalsIgnoreCase("DATE"))
                value = "TO_DATE(" + value + ", '" + (strings.isEmpty() ? "DD-MON-YY" : strings.get(0)) + "')";
            names.append(names.length() == 0 ? "" : ", ").append(f.group(1));
            values.append(values.length() == 0 ? "" : ", ").append(value);
        }
        int loaded = 0;
        int rejected = 0;
        PrintWriter bad = null;
        try (BufferedReader in = new BufferedReader(new FileReader(infile.group(1)));
            PreparedStatement insert = c.prepareStatement(
                "insert into " + table.group(1) + " (" + names + ") values (" + values + ")"))
        {
            for (String line; (line = in.readLine()) != null; )
            {
                for (int i = 0; i < positions.size(); i++)
                {
                    int[] p = positions.get(i);
                    String v = line.substring(Math.min(p[0] - 1, line.length()), Math.min(p[1], line.length()));
                    insert.setString(i + 1, nullIfBlank.get(i) && v.trim().isEmpty() ? null
                        : nullIfBlank.get(i) ? v.trim() : v);
                }
                // Every failing line is rejected and loading goes on to the end of the file,
                // unlike the real sqlldr, whose ERRORS limit is 50 by default. Any errors= option
                // is ignored.
                try
                {
                    insert.executeUpdate();
                    loaded++;
                }
                catch (SQLException e)
                {
                    rejected++;
                    if (bad == null && opts.containsKey("bad"))
                        bad = new PrintWriter(opts.get("bad"));
                    if (bad != null)
                        bad.println(line);
                }
            }
        }
        finally
        {
            if (bad != null)
                bad.close();
        }
        // Without log= no log is written, unlike the real sqlldr, which names a default log after
        // the control file. The log here holds only the two row counts.
        if (opts.containsKey("log"))
            try (PrintWriter log = new PrintWriter(opts.get("log")))
            {
                log.println(loaded + " Rows successfully loaded.");
                log.println(rejected + " Rows not loaded due to data errors.");
            }
        return rejected == 0;
    }
}
