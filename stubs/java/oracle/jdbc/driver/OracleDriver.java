package oracle.jdbc.driver;

import java.io.File;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.Statement;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for Oracle's JDBC thin driver and server (no Oracle server runs here).
 * jdbc:oracle:thin:@host:port:SID opens the H2 file database SID under the folder of the
 * setting database.dir (relative to BDAROOT) in Oracle mode; AUTO_SERVER lets several
 * processes share it. Like Oracle, each user works in the schema of its own name. The
 * Oracle statements H2 rejects are rewritten: a table's NOLOGGING (after its columns or name),
 * "rename A to B", "lock table T in exclusive mode", and a primary key added on columns
 * that may hold nulls (Oracle makes them NOT NULL). As in Oracle, "drop table T" leaves
 * the views on T invalid (H2 would refuse: they are dropped and made again with FORCE),
 * and they work again once a table of that name is made (or renamed to it). A plain
 * NUMBER column (H2's DECFLOAT) has Oracle's precision 0 and scale -127 in the metadata.
 */
public class OracleDriver implements Driver
{
    private static final String prefix = "jdbc:oracle:thin:@";
    private static final Pattern nologging = Pattern.compile(
        "(\\s*create\\s+table\\s.*?)\\s+nologging\\b(.*)", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    private static final Pattern rename = Pattern.compile(
        "\\s*rename\\s+(\\S+)\\s+to\\s+(\\S+)\\s*", Pattern.CASE_INSENSITIVE);
    private static final Pattern lock = Pattern.compile(
        "\\s*lock\\s+table\\s+(\\S+)\\s+in\\s+exclusive\\s+mode\\s*", Pattern.CASE_INSENSITIVE);
    private static final Pattern primaryKey = Pattern.compile(
        "\\s*alter\\s+table\\s+(\\S+)\\s+add\\s+primary\\s+key\\s*\\((.*)\\)\\s*", Pattern.CASE_INSENSITIVE);
    private static final Pattern dropTable = Pattern.compile("\\s*drop\\s+table\\s+(\\S+)\\s*", Pattern.CASE_INSENSITIVE);

    static
    {
        // the shared server of AUTO_SERVER listens on this machine only
        System.getProperties().putIfAbsent("h2.bindAddress", "127.0.0.1");
        try
        {
            DriverManager.registerDriver(new OracleDriver());
        }
        catch (SQLException e)
        {
            throw new ExceptionInInitializerError(e);
        }
    }

    public boolean acceptsURL(String url)
    {
        return url != null && url.startsWith(prefix);
    }

    public Connection connect(String url, Properties info) throws SQLException
    {
        if (!acceptsURL(url))
            return null;
        File dir = new File(System.getProperty("database.dir", "var/db"));
        if (!dir.isAbsolute())
            dir = new File(System.getProperty("BDAROOT", "."), dir.getPath());
        File db = new File(dir, url.substring(url.lastIndexOf(':') + 1));
        Connection c = new org.h2.Driver().connect(
            "jdbc:h2:file:" + db.getAbsolutePath() + ";MODE=Oracle;AUTO_SERVER=TRUE", info);
        String schema = "\"" + info.getProperty("user", "").toUpperCase() + "\"";
        try (Statement s = c.createStatement())
        {
            s.execute("create schema if not exists " + schema);
            s.execute("set schema " + schema);
        }
        return (Connection) wrap(c, Connection.class);
    }

    private static Object wrap(Object target, Class<?> type)
    {
        return Proxy.newProxyInstance(OracleDriver.class.getClassLoader(), new Class<?>[] { type },
            new Rewriter(target));
    }

    /** Passes calls on, rewriting the SQL of statements and wrapping the statements made. */
    private static class Rewriter implements InvocationHandler
    {
        private final Object target;

        Rewriter(Object target)
        {
            this.target = target;
        }

        public Object invoke(Object proxy, Method m, Object[] args) throws Throwable
        {
            if (target instanceof ResultSetMetaData && m.getName().matches("getPrecision|getScale")
                && "DECFLOAT".equals(((ResultSetMetaData) target).getColumnTypeName((Integer) args[0])))
                return m.getName().equals("getScale") ? -127 : 0;
            Connection c = null;
            Map<String, String> views = null;
            boolean made = false;
            if (!(target instanceof ResultSet) && args != null && args.length > 0 && args[0] instanceof String
                && m.getName().matches("execute.*|addBatch|prepare.*"))
            {
                String sql = (String) args[0];
                if (target instanceof Statement)
                    c = ((Statement) target).getConnection();
                Matcher l = lock.matcher(sql);
                if (l.matches() && target instanceof Statement)
                {
                    // H2 has no table lock: lock the rows until the transaction ends
                    ((Statement) target).executeQuery("select * from " + l.group(1) + " for update").close();
                    Class<?> r = m.getReturnType();
                    return r == boolean.class ? (Object) Boolean.FALSE : r == long.class ? (Object) 0L : (Object) 0;
                }
                Matcher k = primaryKey.matcher(sql);
                if (k.matches() && target instanceof Statement)
                    for (String column : k.group(2).split(","))
                        ((Statement) target).execute("alter table " + k.group(1) + " alter column " + column.trim() + " set not null");
                Matcher n = rename.matcher(sql);
                if (n.matches())
                    sql = "alter table " + n.group(1) + " rename to " + n.group(2);
                n = nologging.matcher(sql);
                if (n.matches())
                    sql = n.group(1) + n.group(2);
                n = dropTable.matcher(sql);
                if (n.matches())
                {
                    sql = "drop table " + n.group(1) + " cascade";
                    views = c != null ? views(c, "VALID") : null;
                }
                made = c != null && sql.matches("(?is)\\s*(create\\s+table|alter\\s+table\\s+\\S+\\s+rename)\\s.*");
                args[0] = sql;
            }
            try
            {
                Object result = m.invoke(target, args);
                if (views != null)
                    for (Map.Entry<String, String> view : views.entrySet())
                        execute(c, "create force view if not exists " + view.getKey() + " as " + view.getValue());
                if (made)
                    for (String view : views(c, "INVALID").keySet())
                        try
                        {
                            execute(c, "alter view " + view + " recompile");
                        }
                        catch (SQLException stillInvalid)
                        {
                            // its table is still missing, as in Oracle
                        }
                Class<?> r = m.getReturnType();
                return result != null && (r == Statement.class || r == ResultSet.class || r == ResultSetMetaData.class)
                    ? wrap(result, r) : result;
            }
            catch (InvocationTargetException e)
            {
                throw e.getCause();
            }
        }
    }

    /** The views of that status, by qualified name: their definitions. */
    private static Map<String, String> views(Connection c, String status) throws SQLException
    {
        Map<String, String> views = new LinkedHashMap<String, String>();
        try (PreparedStatement s = c.prepareStatement("select table_schema, table_name, view_definition"
            + " from information_schema.views where status = ? and table_schema <> 'INFORMATION_SCHEMA'"))
        {
            s.setString(1, status);
            ResultSet rs = s.executeQuery();
            while (rs.next())
                views.put("\"" + rs.getString(1) + "\".\"" + rs.getString(2) + "\"", rs.getString(3));
        }
        return views;
    }

    private static void execute(Connection c, String sql) throws SQLException
    {
        try (Statement s = c.createStatement())
        {
            s.execute(sql);
        }
    }

    public DriverPropertyInfo[] getPropertyInfo(String url, Properties info)
    {
        return new DriverPropertyInfo[0];
    }

    public int getMajorVersion() { return 1; }

    public int getMinorVersion() { return 0; }

    public boolean jdbcCompliant() { return false; }

    public Logger getParentLogger() throws SQLFeatureNotSupportedException
    {
        throw new SQLFeatureNotSupportedException();
    }
}
