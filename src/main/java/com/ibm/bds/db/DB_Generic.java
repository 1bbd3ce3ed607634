/*
 * Holds one JDBC connection built from system properties and does the generic work on it: table
 * checks, primary keys, column metadata, table creation, and fixed-width flat-file export and
 * import. makeFieldType builds field types from JDBC type codes. Each FieldType turns itself into
 * SQL by calling back the abstract convert overload for its own class, so a subclass decides the
 * SQL spelling. openConnection must run before any method that uses the connection. Flat files lay
 * each field in the columns its Field gives, as computed by getSelectedFields.
 */
package com.ibm.bds.db;

import com.ibm.bds.security.Passwd;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.JDBCType;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.text.SimpleDateFormat;
import java.util.TreeMap;

/**
 * The generic JDBC part of a database: the connection from the settings (database.name,
 * database.user, database.passwd), tables, fields and flat files. A subclass names the
 * driver and URL and writes the field types in its own SQL.
 */
public abstract class DB_Generic implements DB
{
    protected String databaseName;
    protected String userName;
    protected String userPassword;
    protected String databaseURL;
    /**
     * Null until openConnection succeeds; every query method goes through it.
     */
    protected Connection connection;

    /** Flat files written and read over JDBC keep dates in this form. */
    private static final String flatDateFormat = "MM/dd/yyyy";

    /**
     * Reads the three properties once, at construction; any unset one stays null, and the password
     * passes through Passwd.decode before use.
     */
    public DB_Generic()
    {
        databaseName = System.getProperty("database.name");
        userName = System.getProperty("database.user");
        userPassword = Passwd.decode(System.getProperty("database.passwd"));
    }

    protected abstract String getDriverClassName();

    public abstract String getDatabaseURL();

    public abstract String getDatabaseVersion();

    public abstract String getDefaultSchema();

    public abstract FieldType getFieldType(ResultSetMetaData rsdata, int index) throws SQLException;

    public abstract String getDefault(FieldType fieldType);

    public abstract String convert(IntegerFieldType fieldType);
    public abstract String convert(String value, IntegerFieldType fieldType);
    public abstract String convert(SmallintFieldType fieldType);
    public abstract String convert(String value, SmallintFieldType fieldType);
    public abstract String convert(VarcharFieldType fieldType);
    public abstract String convert(String value, VarcharFieldType fieldType);
    public abstract String convert(CharFieldType fieldType);
    public abstract String convert(String value, CharFieldType fieldType);
    public abstract String convert(CurrencyFieldType fieldType);
    public abstract String convert(String value, CurrencyFieldType fieldType);
    public abstract String convert(FloatFieldType fieldType);
    public abstract String convert(String value, FloatFieldType fieldType);
    public abstract String convert(DateFieldType fieldType);
    public abstract String convert(String value, DateFieldType fieldType);
    public abstract String convert(NumberFieldType fieldType);
    public abstract String convert(String value, NumberFieldType fieldType);

    public void openConnection() throws SQLException
    {
        try
        {
            // Loading the class by name lets the driver register itself with DriverManager before
            // the URL is resolved.
            Class.forName(getDriverClassName());
        }
        catch (ClassNotFoundException e)
        {
            throw new SQLException("JDBC driver " + getDriverClassName() + " not found", e);
        }
        // A failure here reaches the caller as the SQLException, and connection keeps its old
        // value.
        connection = DriverManager.getConnection(getDatabaseURL(), userName, userPassword);
        DBLog.note_l1("Connected to " + getDatabaseURL() + " as " + userName);
    }

    public Connection getConnection() { return connection; }

    public DatabaseMetaData getMetaData() throws SQLException { return connection.getMetaData(); }

    public Statement createStatement() throws SQLException { return connection.createStatement(); }

    public void commit() throws SQLException { connection.commit(); }

    public void setAutoCommit(boolean autoCommit) throws SQLException
    {
        connection.setAutoCommit(autoCommit);
    }

    public String getDatabaseName() { return databaseName; }

    public String getUserName() { return userName; }

    /**
     * This is an exact, case-sensitive match on the subclass's version string, so isDB2 and
     * isOracle can both be false.
     */
    public boolean isDB2() { return getDatabaseVersion().equals("DB2"); }

    public boolean isOracle() { return getDatabaseVersion().equals("Oracle"); }

    /** "on" when flat files go through the database's own tools (database.scriptmethod). */
    public String getScriptMethod()
    {
        // When the property is unset the result is "off"; a set value is returned as found,
        // unchecked.
        return System.getProperty("database.scriptmethod", "off");
    }

    public String qualifyTable(String user, String table)
    {
        // With a null user the bare table name is used: (null, "T") gives "T" and ("U", "T") gives
        // "U.T".
        return (user == null) ? table : user + "." + table;
    }

    public boolean tableExists(String schema, String table) throws SQLException
    {
        // Schema and table are upper-cased before the lookup, because catalog lookups match names
        // as stored; a null type list asks for every table type.
        ResultSet rs = getMetaData().getTables(null, schema.toUpperCase(), table.toUpperCase(), null);
        try
        {
            return rs.next();
        }
        finally
        {
            rs.close();
        }
    }

    /** The table's primary key columns, joined with commas; null when it has none. */
    public String getPrimaryKey(String user, String table) throws SQLException
    {
        // Keyed by KEY_SEQ so the columns come out in key order, not in the driver's row order:
        // rows (2, "B") and (1, "A") give "A,B".
        TreeMap<Short, String> columns = new TreeMap<>();
        ResultSet rs = getMetaData().getPrimaryKeys(null, user.toUpperCase(), table.toUpperCase());
        while (rs.next())
            columns.put(rs.getShort("KEY_SEQ"), rs.getString("COLUMN_NAME"));
        rs.close();
        return columns.isEmpty() ? null : String.join(",", columns.values());
    }

    public Field[] getFields(String user, String table) throws SQLException
    {
        return getSelectedFields(user, table, "*");
    }

    /** The fields of "select selectedList from table", laid end to end in a flat file. */
    public Field[] getSelectedFields(String user, String table, String selectedList)
        throws SQLException
    {
        Statement stmt = createStatement();
        try
        {
            // The always-false condition returns no rows, so only the result metadata is fetched.
            ResultSetMetaData md = stmt.executeQuery("select " + selectedList + " from "
                + qualifyTable(user, table) + " where 1 = 0").getMetaData();
            Field[] fields = new Field[md.getColumnCount()];
            // Flat-file columns are 1-based and the fields abut: if the first field ends at column
            // 5, the second starts at 6.
            int start = 1;
            for (int i = 0; i < fields.length; i++)
            {
                fields[i] = new Field(md.getColumnName(i + 1), getFieldType(md, i + 1), start);
                start = fields[i].getEndColumn() + 1;
            }
            return fields;
        }
        finally
        {
            stmt.close();
        }
    }

    public FieldType makeFieldType(int sqlType, int width, int precision, int scale, int nullable)
    {
        // Precision and scale matter only for DECIMAL and NUMERIC; any code not listed, VARCHAR
        // included, falls to a VarcharFieldType of the width.
        switch (sqlType)
        {
            case Types.BIGINT:
            case Types.INTEGER:
                return new IntegerFieldType(width);
            case Types.SMALLINT:
            case Types.TINYINT:
                return new SmallintFieldType(width);
            case Types.DECIMAL:
            case Types.NUMERIC:
                return new NumberFieldType(precision, scale, width);
            case Types.FLOAT:
            case Types.DOUBLE:
            case Types.REAL:
                return new FloatFieldType(width);
            case Types.DATE:
            case Types.TIME:
            case Types.TIMESTAMP:
                return new DateFieldType(width);
            case Types.CHAR:
                return new CharFieldType(width);
            default:
                return new VarcharFieldType(width);
        }
    }

    public String getSqlTypeString(int sqlType)
    {
        try
        {
            // Types.VARCHAR (12) gives "VARCHAR"; a code JDBCType does not know throws
            // IllegalArgumentException and yields, for example, "type 9999".
            return JDBCType.valueOf(sqlType).getName();
        }
        catch (IllegalArgumentException e)
        {
            return "type " + sqlType;
        }
    }

    /** Creates the table; tablespace (when not null) and options follow the column list. */
    public void createTable(String creator, String tablename, Field fields[],
        String tablespace, String options) throws SQLException
    {
        // Each column's SQL type comes from its FieldType calling back this object's convert
        // overload; fields A and B with tablespace TS give "create table U.T (A <type>, B <type>)
        // tablespace TS".
        StringBuilder query = new StringBuilder("create table ")
            .append(qualifyTable(creator, tablename)).append(" (");
        for (int i = 0; i < fields.length; i++)
        {
            query.append(i == 0 ? "" : ", ").append(fields[i].getFieldName()).append(' ')
                .append(fields[i].getFieldType().convert(this));
        }
        query.append(')');
        if (tablespace != null)
            query.append(" tablespace ").append(tablespace);
        if (options != null)
            query.append(' ').append(options);
        DBLog.note(query.toString());
        Statement stmt = createStatement();
        try
        {
            stmt.execute(query.toString());
        }
        finally
        {
            stmt.close();
        }
    }

    /** Writes the table one row a line, each field in its columns (numbers to the right). */
    public void exportTableToFlatFileJDBC(String owner, String tablename, Field fields[],
        String fileName) throws IOException
    {
        // The timer is kept per thread and written only when the export finishes, because an
        // exception skips elapsedTime.
        DBTiming.startTiming();
        // A new format object is made for each call, since a SimpleDateFormat holds state of its
        // own and is not shared across threads.
        SimpleDateFormat dates = new SimpleDateFormat(flatDateFormat);
        try (Statement stmt = createStatement();
            PrintWriter out = new PrintWriter(new FileWriter(fileName)))
        {
            StringBuilder list = new StringBuilder();
            for (int i = 0; i < fields.length; i++)
                list.append(i == 0 ? "" : ", ").append(fields[i].getFieldName());
            // Columns are selected in the fields' order, so result index i + 1 matches fields[i].
            ResultSet rs = stmt.executeQuery("select " + list + " from " + qualifyTable(owner, tablename));
            StringBuilder line = new StringBuilder();
            while (rs.next())
            {
                line.setLength(0);
                for (int i = 0; i < fields.length; i++)
                {
                    FieldType type = fields[i].getFieldType();
                    String value;
                    if (type instanceof DateFieldType)
                    {
                        // Dates are read as timestamps and written MM/dd/yyyy, which drops any
                        // time of day; a null becomes blanks.
                        Timestamp date = rs.getTimestamp(i + 1);
                        value = (date == null) ? "" : dates.format(date);
                    }
                    else
                    {
                        value = rs.getString(i + 1);
                        value = (value == null) ? "" : value;
                    }
                    int width = type.getWidth();
                    // Values longer than the field are cut: "abcdef" in width 4 becomes "abcd".
                    if (value.length() > width)
                        value = value.substring(0, width);
                    boolean right = type instanceof NumberFieldType || type instanceof IntegerFieldType
                        || type instanceof SmallintFieldType || type instanceof FloatFieldType;
                    // Numeric types are right-aligned and others left-aligned: width 5 gives "
                    // 42" and "ab   ".
                    line.append(String.format("%" + (right ? "" : "-") + width + "s", value));
                }
                out.println(line);
            }
            rs.close();
        }
        catch (SQLException e)
        {
            // Database errors leave as an IOException, the method's only checked exception, with
            // the SQLException as cause.
            throw new IOException("export of " + tablename + " failed", e);
        }
        DBTiming.elapsedTime("export " + fileName);
    }

    /** Inserts one row for each line of the flat file, each field taken from its columns. */
    public void importTableFromFlatFileJDBC(String importFile, String owner, String tablename,
        Field fields[])
        throws java.io.FileNotFoundException, IOException, SQLException, InterruptedException
    {
        DBTiming.startTiming();
        StringBuilder names = new StringBuilder();
        StringBuilder values = new StringBuilder();
        for (int i = 0; i < fields.length; i++)
        {
            names.append(i == 0 ? "" : ", ").append(fields[i].getFieldName());
            // Each placeholder is wrapped by the subclass's value conversion for that field type,
            // so the column's SQL conversion is applied to the bound text.
            values.append(i == 0 ? "" : ", ").append(fields[i].getFieldType().convert(this, "?"));
        }
        try (BufferedReader in = new BufferedReader(new FileReader(importFile));
            PreparedStatement insert = connection.prepareStatement("insert into "
                + qualifyTable(owner, tablename) + " (" + names + ") values (" + values + ")"))
        {
            // Each line gives one insert through the same prepared statement; whether the rows are
            // committed depends on the connection's auto-commit setting.
            for (String line; (line = in.readLine()) != null; )
            {
                for (int i = 0; i < fields.length; i++)
                {
                    // Start columns are 1-based and substring is 0-based; clamping to the line
                    // length turns short lines into empty values, so a field at columns 6 to 8 on
                    // "abcde" reads "" instead of throwing.
                    int start = Math.min(fields[i].getStartColumn() - 1, line.length());
                    String value = line.substring(start, Math.min(fields[i].getEndColumn(), line.length())).trim();
                    // Text that is empty after trimming is bound as SQL null, so a blank field or
                    // a blank line gives nulls.
                    insert.setString(i + 1, value.isEmpty() ? null : value);
                }
                insert.executeUpdate();
            }
        }
        // As in the export, the time is written only when every line was inserted.
        DBTiming.elapsedTime("import " + importFile);
    }
}
