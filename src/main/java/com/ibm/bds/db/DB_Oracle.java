/*
 * Adapts a generic database layer to Oracle. It supplies the JDBC driver, URL, schema and SQL
 * dialect pieces: type names, defaults and date conversions. It also copies tables without redo
 * logging, finds or creates single-column indexes, and moves table data between the database and
 * fixed-width flat files. Exports and imports take the script route only when getScriptVersion
 * allows it. That route writes a SQL*Plus or SQL*Loader script, runs the tool as a child process
 * (on non-Windows systems the password goes to its standard input), waits, and then checks the
 * result. The oracle7 flag is set by openConnection and is read by later calls, so openConnection
 * must come first.
 */
package com.ibm.bds.db;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.StringTokenizer;

/**
 * Java chooses among the convert overloads by the declared type of the FieldType argument at the
 * call site, not by its runtime class.
 */
public class DB_Oracle extends DB_Generic
{
    /**
     * Identification constant; nothing in this class reads it.
     */
    public static final String sccsid = "sccsid tags @(#) 1.57 bdb/src/java/com/ibm/bds/db/DB_Oracle.java, bdbdb, imrm6102tgaO, imrm6102ga1 2/9/00 17:03:49 [7/6/00 02:12:42]";
    
    public static final String component = "bdbdb";
    public static final String module = "DB";
    public static final Class  thisClass = com.ibm.bds.db.DB.class;
    /**
     * Used only when the database.driver system property is absent.
     */
    private static final String defaultDriverClassName = "oracle.jdbc.driver.OracleDriver";

    /**
     * Stays false until openConnection reads the product version. It selects the create option in
     * createTableNotLoggedInitially, the SET ARRAY line in the export script, and the sqlldr73 or
     * sqlldr80 loader on Windows.
     */
    protected boolean oracle7 = false;
    /**
     * Set to true by findPrimaryKeys once any key column matches a field; nothing in this class
     * resets it.
     */
    protected boolean has_primary_key = false;

    public DB_Oracle() throws SQLException
    {
    }

    public void openConnection() throws SQLException
    {
        // The connection must be open before its metadata can give the version string.
        super.openConnection();

        String str = getMetaData().getDatabaseProductVersion();

        DBLog.note_l1("Database product version = '" + str + "'");

        // A version string beginning with "Oracle7" sets the flag; any other prefix, later
        // releases included, leaves it false.
        oracle7 = str.startsWith("Oracle7");
   }

    public String getDatabaseVersion()
    {
        return "Oracle";
    }

    protected String getDriverClassName()
    {
        // A database.driver system property overrides the default; getProperty falls back to the
        // constant when the property is unset.
        return System.getProperty("database.driver", defaultDriverClassName );
    }

    public String getDefaultSchema()
    {
        // Oracle stores unquoted names in upper case, so a login of "app_user" gives the schema
        // "APP_USER". setIndex uses this name for its metadata lookup.
        return getUserName().toUpperCase();
    }

    /**
     * Creates the copy with CREATE TABLE ... NOLOGGING AS SELECT, whatever oracle7 says. That form
     * copies rows and column types but not the key constraint, so the source key is read first and
     * added back with ALTER TABLE.
     */
    public void copyTableNotLoggedInitially(String fromUser,
        String fromTableName, String toUser, String toTableName)
        throws SQLException
    {
        DBTiming.startTiming();

        Statement stmt = null;

        // A null key skips the ALTER step, so the copy is left with no primary key.
        String key = getPrimaryKey(fromUser, fromTableName);

        stmt = createStatement();

        try
        {
            String query = "create table " + qualifyTable(toUser, toTableName)
                + " NOLOGGING as select * from " + qualifyTable(fromUser, fromTableName);
            stmt.execute(query);

            if (key != null)
            {
                query = "alter table " + qualifyTable(toUser, toTableName)
                    + " add primary key (" + key + ")";
                stmt.execute(query);
            }
        }
        finally
        {
            // Runs even when CREATE or ALTER throws. In that case the exception propagates and no
            // elapsed time is logged.
            stmt.close();
        }

        DBTiming.elapsedTime("copyTableNotLoggedInitially");
    }

    /**
     * Builds the target from the selected fields' definitions, fills it with INSERT ... SELECT,
     * and adds the source key only when hasPrimaryKey confirms every key column was copied.
     * whereClause is appended after a single space, so it must carry its own WHERE keyword.
     */
    public void copyTableSelectNotLoggedInitially(
        String fromUser,
        String fromTableName,
        String toUser,
        String toTableName,
        String selectedList,
        String whereClause)
        throws SQLException
    {
        DBTiming.startTiming();

        Statement stmt = null;
        String primaryKey = getPrimaryKey(fromUser, fromTableName);

        Field[] fields = null;

        fields = getSelectedFields(fromUser, fromTableName, selectedList);

        createTableNotLoggedInitially(toUser, toTableName, fields);

        stmt = createStatement();

        // With selectedList "A, B" and whereClause "where A > 0" this gives: insert into <to>
        // (select A, B from <from> where A > 0).
        String query =
            "insert into "
                + qualifyTable(toUser, toTableName)
                + " (select "
                + selectedList
                + " from "
                + qualifyTable(fromUser, fromTableName)
                + ((whereClause != null) ? " " + whereClause : "")
                + ")";
        stmt.execute(query);

        // hasPrimaryKey is false for a null key, so a source table with no key gets no ALTER.
        if (hasPrimaryKey(primaryKey, selectedList))
        {
            query =
                "alter table "
                    + qualifyTable(toUser, toTableName)
                    + " add primary key ("
                    + primaryKey
                    + ")";
            stmt.execute(query);
        }
        stmt.close();

        DBTiming.elapsedTime("copyTableNotLoggedInitially");
    }

    /**
     * Tells whether every column of the comma-separated key occurs in the comma-separated select
     * list; "*" counts as selecting all. Matching is case-insensitive and ignores blanks around
     * names. For key "id, code" and list "Code,name,ID", selected becomes ",CODE,NAME,ID,". Both
     * ",ID," and ",CODE," are found, so the result is true. A null key gives false; selectedList
     * must be non-null whenever key is not.
     */
    public boolean hasPrimaryKey(String key, String selectedList)
    {
        boolean rc = false;
        if (key != null)
        {
            if (!selectedList.equals("*"))
            {
                String element = null;
                // The leading comma lets the first column be matched as ",NAME," too. Wrapping
                // every name in commas keeps ID from matching inside ORDER_ID.
                String selected = ",";
                StringTokenizer st = new StringTokenizer(selectedList,",");
                while (st.hasMoreElements())
                {
                    element = st.nextToken();
                    selected += element.trim().toUpperCase() + ",";
                }
                // every column of the (maybe composite) key must be selected
                rc = true;
                st = new StringTokenizer(key, ",");
                while (st.hasMoreElements())
                {
                    element = st.nextToken();
                    if (selected.indexOf("," + element.trim().toUpperCase() + ",") < 0)
                       rc = false;
                }
            }
            else
               rc = true;
        }
        return rc;
    }

    public void createTableNotLoggedInitially(
        String creator,
        String tablename,
        Field fields[])
        throws SQLException
    {
        // Oracle7 gets an empty option string and later versions get NOLOGGING.
        createTable(
            creator, 
            tablename, 
            fields, 
            null, 
            (oracle7 ? "" : "NOLOGGING"));
    }

    /**
     * For each primary-key column that the metadata reports for the upper-cased user and table,
     * finds the field with the same name (ignoring case) and puts "PRIMARY KEY NOT NULL " before
     * its type qualifier. The convert methods then emit that text after the type name. A null
     * qualifier becomes "". The fields array is changed in place, and each call adds the prefix
     * again. Key columns that match no field are ignored.
     */
    public void findPrimaryKeys(Field fields[], String user, String tablename)
        throws SQLException
    {
        String columnName = null;
        FieldType fieldType = null;
        String keyQualifier = null;
        String qualifier = null;

        ResultSet rs =
            getMetaData().getPrimaryKeys(
                null,
                user.toUpperCase(),
                tablename.toUpperCase());
        while (rs.next())
        {
            // Column 4 of a JDBC getPrimaryKeys row is COLUMN_NAME.
            columnName = rs.getString(4);
            columnName = columnName.toUpperCase();

            for (int j = 0; j < fields.length; j++)
            {
                if (columnName.equals(fields[j].getFieldName().toUpperCase()))
                {
                    fieldType = fields[j].getFieldType();
                    qualifier = fieldType.getQualifier();
                    if (qualifier == null)
                    {
                        qualifier = "";
                    }
                    keyQualifier = "PRIMARY KEY NOT NULL " + qualifier;
                    fields[j].getFieldType().setQualifier(keyQualifier);
                    
                    has_primary_key = true;

                    // Stops at the first matching field, so a duplicated field name is marked only
                    // once.
                    break;
                }
            }
        }
        rs.close();

        DBLog.note("exit findPrimaryKeys");
    }

    /**
     * Returns the name of an index that already covers columnName in the default schema, or
     * creates a new single-column index under a random name from assignName. The column match is
     * case-sensitive, so columnName must be in the case the metadata reports, usually upper case.
     * tableName is passed unchanged, unlike findPrimaryKeys, which upper-cases it.
     */
    public String setIndex(String tableName, String columnName) 
        throws SQLException
    {
        String indexName = null;
        ResultSet rs = null;

        DBLog.note(
            "tableName = "
                + tableName
                + "  columnName = "
                + columnName);

        DBTiming.startTiming();

        String defaultSchema = getDefaultSchema();
        // unique=false asks for all indexes, not only unique ones; approximate=true lets the
        // driver return cached statistics.
        rs =
            getMetaData().getIndexInfo(
                null,
                defaultSchema,
                tableName,
                false,
                true);

        /* 
         * Check to see if this column is already indexed in this 
         * table 
         */
        /* 
         * Remember, JDBC counts the first "column" as colum 1 
         */
        while (rs.next())
        {
            // In JDBC getIndexInfo rows, column 9 is COLUMN_NAME, 7 is TYPE and 6 is INDEX_NAME.
            String indexedColumn = rs.getString(9);
            short type = rs.getShort(7);
            // TYPE 0 is tableIndexStatistic, a row for the table's statistics that has no column
            // name, so skipping it keeps equals from meeting a null.
            if (type != 0)
            {
                // Any index that contains the column counts, multi-column ones included; if
                // several match, the last row read wins.
                if (indexedColumn.equals(columnName))
                {
                    DBLog.note(
                        "column " + columnName + " already indexed. ");
                    indexName = rs.getString(6);
                }
            }
        }
        rs.close();

        if (indexName == null)
        {
            // The generated name is not checked against existing names before the CREATE INDEX
            // runs.
            indexName = assignName(tableName);
            Statement stmt = createStatement();
            String queryStatement =
                "create index "
                    + indexName
                    + " on "
                    + tableName
                    + "("
                    + columnName
                    + ")";
            stmt.executeUpdate(queryStatement);
            stmt.close();
        }

        DBTiming.elapsedTime(
            "set Index " + indexName + " in table " + tableName);

        return indexName;
    }

    /**
     * Returns tablename, "_" and five upper-case hex digits. Math.random() * 0x100000 rounds to a
     * value from 0 to 0x100000. The hex text gets "0000" prepended, and the last five characters
     * are kept. For example, n = 0x2af gives "00002af", then "002AF", and table T becomes
     * "T_002AF". The top value 0x100000 gives "0000100000" and ends as "00000", the same as 0.
     */
    public String assignName(String tablename)
    {
        long maxValue = 0x100000;
        long r = Math.round(Math.random() * maxValue);
        int n = (int) r;

        String str = "0000";
        str += Integer.toHexString(n);
        return
            tablename
                + "_"
                + (str.substring(str.length() - 5)).toUpperCase();
    }

    /**
     * Each one-argument convert gives the column type for CREATE TABLE followed by the field's
     * qualifier, which findPrimaryKeys may have extended. Each two-argument convert renders a
     * literal value, unchanged for every type except dates.
     */
    public String convert(IntegerFieldType fieldType)
    {
        return "INTEGER " + fieldType.getQualifier();
    }

    public String convert(String value, IntegerFieldType fieldType)
    {
        return value;
    }

    public String convert(SmallintFieldType fieldType)
    {
        return "SMALLINT " + fieldType.getQualifier();
    }

    public String convert(String value, SmallintFieldType fieldType)
    {
        return value;
    }

    public String convert(VarcharFieldType fieldType)
    {
        return "VARCHAR(" + fieldType.size + ") " + fieldType.getQualifier();
    }

    public String convert(String value, VarcharFieldType fieldType)
    {
        return value;
    }

    public String convert(CharFieldType fieldType)
    {
        return "CHAR(" + fieldType.size + ") " + fieldType.getQualifier();
    }

    public String convert(String value, CharFieldType fieldType)
    {
        return value;
    }

    /**
     * Currency columns are stored as FLOAT, the same as float columns.
     */
    public String convert(CurrencyFieldType fieldType)
    {
        return "FLOAT " + fieldType.getQualifier();
    }

    public String convert(String value, CurrencyFieldType fieldType)
    {
        return value;
    }

    public String convert(FloatFieldType fieldType)
    {
        return "FLOAT " + fieldType.getQualifier();
    }

    public String convert(String value, FloatFieldType fieldType)
    {
        return value;
    }

    public String convert(DateFieldType fieldType)
    {
        return "DATE " + fieldType.getQualifier();
    }

    /**
     * No quotes are added, so value must already be a quoted month/day/year literal.
     */
    public String convert(String value, DateFieldType fieldType)
    {
        return "TO_DATE(" + value + ", 'MM/DD/YYYY')";
    }

    /**
     * Example: precision 10 and scale 2 give "NUMBER(10, 2) " followed by the qualifier.
     */
    public String convert(NumberFieldType fieldType)
    {
        return "NUMBER("
            + fieldType.precision
            + ", "
            + fieldType.scale
            + ") "
            + fieldType.getQualifier();
    }

    public String convert(String value, NumberFieldType fieldType)
    {
        return value;
    }

    /**
     * Returns a DEFAULT clause with a leading space for appending to a column definition, or ""
     * for any type not listed. Oracle treats the empty literal '' as NULL, so character and
     * currency columns in effect default to null.
     */
    public String getDefault(FieldType fieldType)
    {
        String value = "";

        if (fieldType instanceof NumberFieldType
            || fieldType instanceof FloatFieldType)
        {
            value = " DEFAULT 0.0";
        }
        else if (
            fieldType instanceof IntegerFieldType
                || fieldType instanceof SmallintFieldType)
        {
            value = " DEFAULT 0";
        }
        else if (
            fieldType instanceof VarcharFieldType
                || fieldType instanceof CharFieldType
                || fieldType instanceof CurrencyFieldType)
        {
            value = " DEFAULT ''";
        }
        else if (fieldType instanceof DateFieldType)
        {
            value = " DEFAULT SYSDATE";
        }

        return value;
    }
    /**
     * Format mask 'J' gives the Julian day number as text. IntToDate and ToDate(int) turn such a
     * number back into a date.
     */
    public String DateToInt(String fieldName)
    {
        return " to_char(" + fieldName + ", 'J')";
    }

    public String IntToDate(int value)
    {
        // Renders a Julian day number as 'YYYY-MM-DD' text rather than as a DATE value.
        return " to_char(to_date(" + value + ", 'J'), 'YYYY-MM-DD')";
    }

    public String ToDate(int value)
    {
        return " to_date(" + value + ", 'J')";
    }

    /**
     * Adds the quotes itself, so value must be bare text in YYYY-MM-DD form.
     */
    public String ToDate(String value)
    {
        return " to_date('" + value + "', 'YYYY-MM-DD')";
    }

    public String FormatDate(String value)
    {
        return " to_char(" + value + ", 'YYYY-MM-DD')";
    }

    /**
     * Because Oracle stores '' as NULL, this test also excludes empty strings.
     */
    public String isNotEmpty()
    {
        return " is not null";
    }

    /**
     * Builds a thin-driver URL to localhost on port 1521, with the database name as the SID, only
     * if no URL is set yet. A URL already stored in databaseURL is returned unchanged.
     * getScriptVersion parses the host out of this format.
     */
    public String getDatabaseURL()
    {
        if (super.databaseURL == null)
        {
            super.databaseURL =
                "jdbc:oracle:thin:@localhost:1521:" + getDatabaseName();
            DBLog.note(super.databaseURL);
        }
        return super.databaseURL;
    }

    private void exportTableToFlatFile_1(
        String owner,
        String tablename,
        String fileName)
        throws IOException, InterruptedException
    {
        Process pr = null;
        String cmd = null;

        if (System.getProperty("os.name").indexOf("Windows") >= 0)
        {
            cmd = "cmd /c start /w /min sqlplus";
            pr = Runtime.getRuntime().exec(cmd);
        }
        else
        {
            cmd = "sqlplus";
            pr = Runtime.getRuntime().exec(cmd);
        }

        PrintWriter pw = new PrintWriter(pr.getOutputStream(), true);
        pw.println(super.userName);
        pw.println(super.userPassword);
        String script =
            "SET TERMOUT OFF\n"
                + "SET SPACE 0\n"
                + "SET LINESIZE 200\n"
                + "SET PAGESIZE 0\n"
                + "SET ECHO OFF\n"
                + "SET FEEDBACK OFF\n"
                + "SET HEADING OFF\n"
                + "SET SQLPROMPT \"\"\n"
                + "SPOOL "
                + fileName
                + "\n"
                + "SELECT * from "
                + qualifyTable(owner, tablename)
                + "\n"
                + "/exit\n";
        pw.println(script);
        pr.waitFor();
    }

    /**
     * Spools SELECT * of the table into fileName through an interactive sqlplus session. It
     * applies none of the column formatting or row-count checks of exportTableToFlatFileScript. On
     * Windows, "start /w" makes cmd wait for sqlplus, so waitFor returns only after the export
     * ends.
     */
    public void exportTableToFlatFile_2(
        String owner,
        String tablename,
        String fileName)
        throws IOException, InterruptedException
    {
        DBLog.note("Staring export to '" + fileName + "'.");
        DBTiming.startTiming();
        Process pr = null;

        String cmd = null;
        if (System.getProperty("os.name").indexOf("Windows") >= 0)
        {
            cmd =
                "cmd /c start /w /min sqlplus "
                    + super.userName
                    + "/"
                    + super.userPassword;
            pr = Runtime.getRuntime().exec(cmd);
        }
        else
        {
            // the password goes to standard input, where sqlplus asks for it
            cmd = "sqlplus " + super.userName;
            pr = Runtime.getRuntime().exec(cmd);
        }
        // Autoflush is on, so each println reaches sqlplus at once instead of waiting in a buffer.
        PrintWriter pw = new PrintWriter(pr.getOutputStream(), true);
        pw.println(super.userPassword);

        // The SET lines strip headings, feedback, page breaks and the prompt, so the spool file
        // holds only row text. SELECT has no semicolon, and the "/" line runs the buffered
        // statement.
        String script =
            "SET TERMOUT OFF\n"
                + "SET SPACE 0\n"
                + "SET LINESIZE 200\n"
                + "SET PAGESIZE 0\n"
                + "SET ECHO OFF\n"
                + "SET FEEDBACK OFF\n"
                + "SET HEADING OFF\n"
                + "SET SQLPROMPT \"\"\n"
                + "SPOOL "
                + fileName
                + "\n"
                + "SELECT * from "
                + qualifyTable(owner, tablename)
                + "\n"
                + "/\n"
                + "exit\n";
        pw.println(script);

        pr.waitFor();

        DBLog.note("Exported table to '" + fileName + "'.");

        DBTiming.elapsedTime("export");
    }

    /**
     * Reads the column layout from the database, then delegates. A SQLException becomes an
     * IOException carrying it as the cause, so callers handle only I/O and interruption failures.
     */
    public void exportTableToFlatFile(
        String owner,
        String tablename,
        String fileName)
        throws IOException, InterruptedException
    {
        Field fields[] = null;
        try
        {
            fields = getFields(owner, tablename);
            exportTableToFlatFile(owner, tablename, fields, fileName);

        }
        catch (SQLException e)
        {

            DBLog.error(e, "can't get fields");
            throw new IOException("can't get fields of " + tablename, e);
        }

    }

    /**
     * getScriptVersion chooses between the SQL*Plus script route and the JDBC route.
     */
    public void exportTableToFlatFile(
        String owner,
        String tablename,
        Field fields[],
        String fileName)
        throws IOException, InterruptedException
    {
        if (getScriptVersion())
        {
            DBLog.note_l3("Using Script Version of Export Method");
            exportTableToFlatFileScript(owner, tablename, fields, fileName);
        }
        else
        {
            DBLog.note_l3("Using JDBC Version of Export Method");
            exportTableToFlatFileJDBC(owner, tablename, fields, fileName);
        }
    }

    /**
     * Exports to fixed-width lines through a generated SQL*Plus script, then checks the output
     * against the table's row count. It throws InterruptedException as a failure signal in three
     * cases: the table has no rows or they can't be counted; the spool file is missing; or its
     * size or line count does not match. In the last case the file is deleted first. fields must
     * be non-empty and ordered so that the last field ends at the line width.
     */
    public void exportTableToFlatFileScript(
        String owner,
        String tablename,
        Field fields[],
        String fileName)
        throws IOException, InterruptedException
    {
        DBLog.note("Staring export to '" + fileName + "'.");

        int maxCol = fields.length;
        int lineSize;
        // Stays -1 if countRows throws, so the check below fails as if the table were empty.
        int nl_db = -1;

        String exportFile = fileName;

        // With fields ending at columns 10, 25 and 40, every exported line is 40 characters wide.
        lineSize = fields[maxCol - 1].getEndColumn();
        String sid = getDatabaseName();
        try
        {
            nl_db = DBUtil.countRows(owner, tablename, "*");
        }
        catch (SQLException e)
        {
            DBLog.error(e, "Error in getting line count in database");
        }

        if (nl_db <= 0)
        {
            DBLog.note_l1(
                "the table "
                    + tablename
                    + " contains no data or can not get cline count from the table");
            throw new InterruptedException();
        }

        // The script sits beside the export file and takes the name up to the first dot. For
        // example, "/data/out/orders.v1.txt" gives "/data/out/orders.sql". A name starting with a
        // dot is kept whole, so ".dat" gives ".dat.sql".
        File fbase = new File(exportFile);
        String parent = fbase.getAbsoluteFile().getParent();
        String name = fbase.getName();
        int dotPos = name.indexOf('.');
        if (dotPos > 0)
        {
            name = name.substring(0, dotPos);
        }
        String inputFile = parent + "/" + name + ".sql";

        DBLog.note("Writing script to " + inputFile);
        DBTiming.startTiming();

        FileOutputStream out = new FileOutputStream(inputFile);
        OutputStreamWriter scriptFile = new OutputStreamWriter(out);

        scriptFile.write("SET TERMOUT OFF\n");
        scriptFile.write("SET SPACE 0\n");
        scriptFile.write("SET LINESIZE " + lineSize + "\n");
        scriptFile.write("SET PAGESIZE 0\n");
        scriptFile.write("SET ECHO OFF\n");
        scriptFile.write("SET FEEDBACK OFF\n");
        scriptFile.write("SET HEADING OFF\n");
        scriptFile.write("SET SQLPROMPT \"\"\n");
        scriptFile.write("SET TIMING OFF\n");
        scriptFile.write("SET TIME OFF\n");
        // Columns without a COLUMN format, such as FLOAT, are printed in scientific notation
        // within 16 characters. Setting the date format to MM/DD/YYYY matches the DATE mask that
        // getDataOptions gives SQL*Loader, so exported files can be loaded back unchanged.
        scriptFile.write("SET NUMWIDTH 16 \n");
        scriptFile.write("SET NUMFORMAT 9.99999999EEEE \n");
        scriptFile.write("ALTER SESSION SET NLS_DATE_FORMAT = 'MM/DD/YYYY';\n");

        // SET ARRAY sets how many rows SQL*Plus fetches per round trip.
        if (oracle7)
            scriptFile.write("SET ARRAY 5 \n");

        String format;
        FieldType fieldType = null;

        // A null format, such as a NUMBER with precision above 16 or an unlisted type, leaves the
        // column at SQL*Plus defaults, and the line width may then differ from the field layout.
        for (int i = 0; i < maxCol; i++)
        {
            fieldType = fields[i].getFieldType();
            format = spoolFormat(fieldType);

            if (format != null)
            {
                scriptFile.write(
                    "COLUMN "
                        + fields[i].getFieldName()
                        + " "
                        + format
                        + "\n");
            }
        }
        // Spooling starts after all settings, so the file holds only query rows. SPOOL OFF closes
        // it before exit.
        scriptFile.write("SPOOL " + exportFile + "\n");
        scriptFile.write(
            "SELECT * from " + qualifyTable(owner, tablename) + "\n");
        scriptFile.write("/\n");

        scriptFile.write("SPOOL OFF\n");
        scriptFile.write("exit;\n");

        // The script must be fully written and closed before sqlplus is started to run it.
        scriptFile.close();
        out.close();

        String cmd = null;
        if (System.getProperty("os.name").indexOf("Windows") >= 0) {
            // "@" plus the SID picks the database, and " @" plus a path runs the script file. On
            // Windows the password is part of the command; elsewhere it goes to standard input.
            cmd =
                "cmd /c start /w /min sqlplus "
                    + super.userName
                    + "/"
                    + super.userPassword
                    +"@"
                    +sid
                    + " @"
                    + inputFile;
        } else {
            // the password goes to standard input, where sqlplus asks for it
            cmd = "sqlplus " + super.userName
                      + "@"
                      + sid 
                      + " @"  
                      + inputFile;

        }

        Process pr = Runtime.getRuntime().exec(cmd);
        PrintWriter pw = new PrintWriter(pr.getOutputStream());
        pw.println(super.userPassword);
        // Closing flushes the password and ends sqlplus's standard input.
        pw.close();
        pr.waitFor();
	    
        DBLog.note("Exported table to '" + fileName + "'.");
        
        File fd = new File(exportFile);
        long f_size;

        if (!fd.exists())
        {
            DBLog.note_l1("File " + exportFile + " does not exist");
            throw new InterruptedException();
        }

        // On Windows the file size is compared with rows times (lineSize + separator length), and
        // both sides are masked to their low 31 bits. For example, 1000 rows of width 40 with
        // "\r\n" must give 42000 bytes. Files past 2 GiB are compared modulo 2^31.
        if (System.getProperty("os.name").indexOf("Windows") >= 0)
        {
            int nc = lineSize + System.getProperty("line.separator").length();
            long expectedLength = nl_db * nc;
            long truncExpected = expectedLength & 0x7fffffff;

            f_size = fd.length() & 0x7fffffff;

            if (truncExpected != f_size)
            {
                DBLog.note(
                    "trunc_ExpLength: "
                        + truncExpected
                        + " trunc_fLength: "
                        + f_size
                        + " are not equal");

                // A file that fails the check is deleted before the exception is thrown.
                if (fd.delete())
                {
                    DBLog.note("File " + exportFile + " is deleted.");
                } 
                else
                {
                    DBLog.note_l2("Can't delete File " + exportFile);
                }

                throw new InterruptedException();
            }

            DBLog.note_l2(
                "expectedLength = "
                    + expectedLength
                    + " file.length() mod 2gig = "
                    + f_size);
        } 
        else
        {
            // Elsewhere the file's line count must equal the table's row count. The value -2 means
            // the count couldn't be taken, and the check is then skipped.
            int nl_disk = countFileLines(exportFile);
            if (nl_disk != -2)
            {
                if (nl_db != nl_disk)
                {
                    DBLog.note(
                        "nl_db: "
                            + nl_db
                            + " nl_disk: "
                            + nl_disk
                            + " are not equal");

                    if (fd.delete())
                    {
                        DBLog.note("File " + exportFile + " is deleted.");
                    } else
                    {
                        DBLog.note("Can't delete File " + exportFile);
                    }
                    throw new InterruptedException();
                } 
                else
                {
                    DBLog.note("nl_db = " + nl_db + " nl_disk = " + nl_disk);
                }
            } 
            else
            {
                DBLog.note_l1(
                    "Can't get line count from file, checking is disabled");
            }
        }
        DBTiming.elapsedTime("export " + exportFile);
    }
 
    /**
     * Returns the file's line count, or -2 when it can't be determined. On Windows it reads lines
     * with RandomAccessFile, counting an empty file as 0. Elsewhere it runs /usr/bin/wc -l and
     * takes the first token of its output: "  1200 /path/file" gives 1200. Exceptions are logged
     * and leave -2, and so does text that won't parse as an int.
     */
    int countFileLines(String filename)
    {
      int nl_disk = -2;
      
      String resStr = null;
      
      if (System.getProperty("os.name").indexOf("Windows") >= 0) 
      {
        try {
          RandomAccessFile rf = new RandomAccessFile(filename,"r");
          String aStr;
          long nl_disk_1 = 0;
          
          DBLog.note("File length is " + rf.length() + " Filepointer is " + rf.getFilePointer() );
          DBLog.note("File name is " + filename);
        
          if (rf.length() != 0) {
            try {
                 for(;;)
                 {
                   // A read error stops the loop; the lines counted so far are kept.
                   aStr = rf.readLine();                     
                   if (aStr == null) break;
                   nl_disk_1++;
                 }    
            } catch( Exception e) { /* no more lines */ }
          }
          
          resStr = String.valueOf(nl_disk_1);
          rf.close();
        } catch (Exception e)
        {
            DBLog.error(e, "Error in countLine");
        }
      } else {
            /* use wc -l  */
            try {		
                String aStr = "/usr/bin/wc -l " + filename;
                Process pr = Runtime.getRuntime().exec(aStr);
                BufferedReader stdin =
                            new BufferedReader(
                                new InputStreamReader(
                                    pr.getInputStream()));
           
                pr.waitFor();
                aStr = stdin.readLine();
                DBLog.note("wc_line"+aStr);
                if (aStr != null) {
                    StringTokenizer st = new StringTokenizer(aStr); 
                    resStr = st.nextToken();
                } else {
                    nl_disk = -2;
                }
            } catch (IOException e) {                    
                DBLog.error(e,"error in running wc process");
            } catch (InterruptedException e) {
                DBLog.error(e,"error in running wc process, InterruptedException");
            }
           
      }
      if (resStr != null) {
            try {
                nl_disk = Integer.parseInt(resStr);
            }catch (NumberFormatException e) {
                DBLog.error(e, resStr +  " can not be converted to an integer");
            }
      }    
      return nl_disk;         
   }
    /**
     * getScriptVersion chooses between the SQL*Loader script route and the JDBC route.
     */
    public void importTableFromFlatFile(
        String importFile,
        String owner,
        String tablename,
        Field fields[])
        throws
            java.io.FileNotFoundException,
            java.io.IOException,
            java.sql.SQLException,
            InterruptedException
    {
        if (getScriptVersion())
        {
            DBLog.note_l3("Using Script Version of Import Method");
            importTableFromFlatFileScript(importFile, owner, tablename, fields);
        }
        else
        {
            DBLog.note_l3("Using JDBC Version of Import Method");
            importTableFromFlatFileJDBC(importFile, owner, tablename, fields);
        }
    }
         
    /**
     * Writes a SQL*Loader control file that maps each field to its fixed character positions, runs
     * the loader, and treats any nonzero exit value as failure by throwing InterruptedException.
     * The import file must be a readable regular file; otherwise FileNotFoundException or
     * IOException is thrown. fields must be non-empty, and the last one must end the line.
     */
    public void importTableFromFlatFileScript(
        String importFile,
        String owner,
        String tablename,
        Field fields[])
        throws
            java.io.FileNotFoundException,
            java.io.IOException,
            java.sql.SQLException,
            InterruptedException
    {
        int maxCol = fields.length;

        String sid = getDatabaseName();

        File fd = new File(importFile);
        if (!fd.isFile())
            throw new java.io.FileNotFoundException();

        if (!fd.canRead())
            throw new java.io.IOException();

        String parent = fd.getAbsoluteFile().getParent();
        String name = fd.getName();
        String inputFile = parent + "/" + name;

        int dotPos = name.indexOf('.');
        if (dotPos > 0)
        {
            name = name.substring(0, dotPos);
        }

        // The control file keeps the full import file name, so "/data/in/orders.txt" gives
        // "/data/in/orders.txt.ctl" and the log "/data/in/orders.txt.log". If that directory isn't
        // writable, both move to /tmp under the name cut at the first dot: "/tmp/orders.ctl" and
        // "/tmp/orders.log".
        String ctlName = inputFile + ".ctl";

        if (!new File(parent).canWrite())
        {
            DBLog.note(
                "Can't write scripts to project director at " + ctlName);
            parent = "/tmp";
            ctlName = parent + "/" + name + ".ctl";
            inputFile = parent + "/" + name;
            DBLog.note("Write scripts to defualt director at " + ctlName);
        }

        DBTiming.startTiming();

        FileOutputStream out = new FileOutputStream(ctlName);
        OutputStreamWriter loaderFile = new OutputStreamWriter(out);

        loaderFile.write("LOAD DATA \n");
        loaderFile.write("INFILE '" + importFile + "'\n");
        // With no APPEND or REPLACE keyword, SQL*Loader uses its default INSERT mode, which
        // expects an empty table.
        loaderFile.write("INTO TABLE " + qualifyTable(owner, tablename) + "\n");
        loaderFile.write("(");

        // Each field line looks like "QTY  POSITION(11:20)  INTEGER EXTERNAL NULLIF QTY=BLANKS,"
        // and the last one ends with ")" instead of ",".
        for (int i = 0; i < maxCol; i++)
        {
            loaderFile.write(fields[i].getFieldName() + "  ");

            loaderFile.write(
                "POSITION("
                    + fields[i].getStartColumn()
                    + ":"
                    + fields[i].getEndColumn()
                    + ")  ");

            if (i != maxCol - 1)
            {
                loaderFile.write(getDataOptions(fields[i]) + "," + "\n");
            } 
            else
            {
                loaderFile.write(getDataOptions(fields[i]) + ")" + "\n");
            }
        }
        loaderFile.close();
        out.close();

        DBLog.note("Import script file: " + ctlName + " generated ");

        String cmd = null;
        if (System.getProperty("os.name").indexOf("Windows") >= 0)
        {
            // On Windows the loader program is chosen by oracle7. Elsewhere plain sqlldr is run,
            // and the password is read from standard input.
            if (oracle7)
            {
                cmd =
                    "cmd /c start /w /min sqlldr73 "
                        + "userid="
                        + super.userName
                        + "/"
                        + super.userPassword
                        +"@"
                        +sid
                        + " control="
                        + ctlName
                        + " log="
                        + inputFile
                        + ".log";
            }
            else
            {
                cmd =
                    "cmd /c start /w /min sqlldr80 "
                        + "userid="
                        + super.userName
                        + "/"
                        + super.userPassword
                        +"@"
                        +sid
                        + " control="
                        + ctlName
                        + " log="
                        + inputFile
                        + ".log";
            }
        } 
        else
        {

            // the password goes to standard input, where sqlldr asks for it
            cmd =
                "sqlldr "
                    + "userid="
                    + super.userName
                    +"@"
                    +sid    
                    + " control="
                    + ctlName
                    + " log="
                    + inputFile
                    + ".log";
        }

        String binsize = "";
        // Estimates one 100-row batch (matching rows=100 below) at 2 bytes per column plus the
        // line width plus 2. For example, 10 fields ending at column 700 give 100 × (20 + 700 + 2)
        // = 72200, so " bindsize=72200" is added. Ending at column 600 gives 62200, which is below
        // 65536, so nothing is added.
        int total_size =
            100
                * (maxCol * 2
                    + fields[maxCol - 1].getEndColumn()
                    + 2);
        if (total_size >= 65536)
            binsize = " bindsize=" + total_size;
        // The discard and bad files have fixed names in parent (possibly /tmp), so each load
        // overwrites the previous load's files.
        cmd =
            cmd
                + " discard="
                + parent
                + "/bda_imp.dis"
                + " bad="
                + parent
                + "/bda_imp.bad"
                + " rows=100"
                + binsize;

        // keep the password out of the log
        String logCmd = cmd;
        // Replacing an empty string would insert "****" between every character, hence the length
        // test.
        if (super.userPassword != null && super.userPassword.length() > 0)
            logCmd = cmd.replace(super.userPassword, "****");
        DBLog.note(
            "Starting import ---> " + logCmd + "  " + "total_size: " + total_size);

        Process pr = Runtime.getRuntime().exec(cmd);
        PrintWriter pw = new PrintWriter(pr.getOutputStream());
        pw.println(super.userPassword);
        // Closing ends standard input once the password has been written.
        pw.close();
        // read sqlldr's progress lines, or a large load fills the pipe and never ends
        pr.getInputStream().transferTo(OutputStream.nullOutputStream());
        pr.waitFor();
        DBTiming.elapsedTime("Import " + importFile);

        // Only exit value 0 counts as success.
        if (pr.exitValue() > 0 || pr.exitValue() < 0)
        {
            DBLog.note_l1("Exit value: " + pr.exitValue());
            throw new InterruptedException();

        } 
        else
        {
            DBLog.note_l2(
                "Imported file: "
                    + importFile
                    + " to table: "
                    + qualifyTable(owner, tablename)
                    + " using Script with  exit value:"
                    + pr.exitValue());
        }
    }

    /**
     * Returns true only when getScriptMethod is "on" (in any case) and the database host is this
     * machine. The host counts as local when it is "localhost" or equals the short name from the
     * hostname command. A URL lacking "thin:" after its first character keeps the script route. If
     * hostname fails, localHost stays "" and the JDBC route is used.
     */
    protected boolean getScriptVersion()
    {
        boolean useScriptVersion = false;
        String scriptMethod = getScriptMethod();
        if (scriptMethod.toLowerCase().equals("on"))
            useScriptVersion = true;

        if (useScriptVersion)
        {
            String remoteHost = "";
            String dbUrl = getDatabaseURL();
            int thinPos = dbUrl.indexOf("thin:");

            //Check if database is on same machine as Application
            if (thinPos > 0)
            {
                // Skips the six characters of "thin:@", so "jdbc:oracle:thin:@dbhost:1521:DB"
                // leaves "dbhost:1521:DB" and the remote host "dbhost".
                dbUrl = dbUrl.substring(thinPos + 6);
                remoteHost = dbUrl.substring(0, dbUrl.indexOf(":"));
                String localHost = "";

                if (!remoteHost.equals("localhost"))
                {
                    //Get local host name
                    try
                    {
                        Process pr = Runtime.getRuntime().exec("hostname");
                        BufferedReader br =
                            new BufferedReader(
                                new InputStreamReader(pr.getInputStream()));
                        localHost = br.readLine();
                        br.close();
                        pr.getErrorStream().close();
                        pr.getOutputStream().close();
                        pr.waitFor();
                    }
                    catch (IOException | InterruptedException e)
                    {
                        DBLog.error(e, "Error in get local host name");
                    }
                    // Converte the host name to a shortname
                    if (localHost.indexOf(".") > 0)
                    {
                        // Only the local name is cut at its first dot, so a remote host given with
                        // a domain never equals it.
                        localHost =
                            localHost.substring(0, localHost.indexOf("."));
                    }

                    if (!remoteHost.equals(localHost))
                    {
                        useScriptVersion = false;
                    }
                    DBLog.note(
                        "remoteHost: "
                            + remoteHost
                            + " localHost"
                            + localHost);
                }
            } 
        }
        return useScriptVersion;

    }

    /**
     * Gives the SQL*Loader datatype clause for one field. Numeric types are read as digit text,
     * and an all-blank field becomes NULL. Varchar values are trimmed on both sides by a SQL
     * expression, dates are right-trimmed and parsed as MM/DD/YYYY, and char and currency are
     * taken as CHAR. An unlisted type gets "" and the loader's default. For example, a number
     * field PRICE gives "DECIMAL EXTERNAL NULLIF PRICE=BLANKS".
     */
    protected String getDataOptions(Field field)
    {
        String dataOptions = "";
        FieldType fieldType = field.getFieldType();
        String fieldName = field.getFieldName();

        if (fieldType instanceof NumberFieldType)
        {
            dataOptions =
                "DECIMAL EXTERNAL" + " NULLIF " + fieldName + "=BLANKS";
        } 
        else if (fieldType instanceof FloatFieldType)
        {
            dataOptions =
                "FLOAT EXTERNAL" + " NULLIF " + fieldName + "=BLANKS";
        } 
        else if (fieldType instanceof IntegerFieldType)
        {
            dataOptions =
                "INTEGER EXTERNAL" + " NULLIF " + fieldName + "=BLANKS";
        } 
        else if (fieldType instanceof SmallintFieldType)
        {
            dataOptions =
                "INTEGER EXTERNAL" + " NULLIF " + fieldName + "=BLANKS";
        } 
        else if (fieldType instanceof VarcharFieldType)
        {
            dataOptions =
                "VARCHAR" + " " + "\"RTRIM(LTRIM(:" + fieldName + "))\"";
        } 
        else if (
            fieldType instanceof CharFieldType
                || fieldType instanceof CurrencyFieldType)
        {
            dataOptions = "CHAR";
        } 
        else if (fieldType instanceof DateFieldType)
        {
            dataOptions =
                "DATE" + " \"MM/DD/YYYY\" " + "\"RTRIM(:" + fieldName + ")\"";

        }

        return dataOptions;
    }

    /**
     * Builds the SQL*Plus COLUMN clause that gives a column its fixed export width. It uses '9'
     * masks for integer and NUMBER types and "a" plus the width for text and dates, always with an
     * empty heading. It returns null for NUMBER precision above 16 and for unlisted types. FLOAT
     * gets only the heading and is left to NUMWIDTH and NUMFORMAT.
     */
    protected String spoolFormat(FieldType fieldType)
    {
        String format = null;
        int dcm;
        int dcm1;
        int dcm2;

        // Make a format
        if (fieldType instanceof NumberFieldType)
        {
            NumberFieldType ft = (NumberFieldType) fieldType;
            dcm = ft.precision;
            if (dcm <= 16)
            {
                format = "HEADING '' FORMAT ";

                if (ft.scale == 0)
                {
                    // The mask has one 9 fewer than the width, so width 10 gives nine 9s.
                    int len = ft.getWidth();
                    for (int j = 0; j < len - 1; j++)
                    {
                        format += "9";
                    }
                } 
                else
                {
                    // A scaled number gets precision - scale - 2 integer digits, a point, then
                    // scale digits. For example, NUMBER(10,2) gives "999999.99".
                    dcm1 = dcm - ft.scale - 2;
                    for (int j = 0; j < dcm1; j++)
                    {
                        format += "9";
                    }
                    format += ".";
                    dcm2 = ft.scale;
                    for (int j = 0; j < dcm2; j++)
                    {
                        format += "9";
                    }
                }
                return format;
            }
        }
        else if (
            fieldType instanceof IntegerFieldType
                || fieldType instanceof SmallintFieldType)
        {
            format = "HEADING '' FORMAT ";
            int len = fieldType.getWidth();
            for (int j = 0; j < len - 1; j++)
            {
                format += "9";
            }
            return format;
        } 
        else if (fieldType instanceof FloatFieldType)
        {
            format = "HEADING '' ";
        } 
        else if (
            fieldType instanceof DateFieldType
                || fieldType instanceof CharFieldType
                || fieldType instanceof VarcharFieldType)
        {
            format = "HEADING '' FORMAT ";
            format += " a" + fieldType.getWidth();
        }
        return format;
    }
    
    /**
     * Turns one result-set column into a FieldType. It reclassifies NUMERIC through modifyType,
     * clamps precision into 0..38, and sets the width through checkWidth. modifyType sees the raw
     * precision because clamping happens afterward. For example, precision 126 becomes FLOAT with
     * width 16, while a plain NUMBER(10,0) stays NUMERIC with width 10.
     */
    public FieldType getFieldType(ResultSetMetaData rsdata, int index)
         throws SQLException
       {
             int sqlType   = rsdata.getColumnType(index);
             int precision = rsdata.getPrecision(index);
             int scale     = rsdata.getScale(index);
             int nullable  = rsdata.isNullable(index);
             int width     = rsdata.getColumnDisplaySize(index);

             String columnName = rsdata.getColumnName(index);
             String msg = columnName +" type: "+ sqlType
                             + " sql type: " + getSqlTypeString(sqlType);

             if (sqlType == Types.NUMERIC){
               sqlType = modifyType(precision, scale);
             }

             msg += " scale: " + scale ;
             msg += " precision: " + precision;

             if (precision < 0  || precision > 38){
               // The assignment inside the string sets precision to 38 and logs the new value.
               msg += " reset to: "+ (precision = 38);
             }

             msg += " nullable: " + nullable
                  + " display_width: " + width;

             width = checkWidth(sqlType,width,precision);

             msg += " width: " + width;

             DBLog.note( msg );

             return makeFieldType(sqlType, width, precision, scale, nullable);
             }
             
    /**
     * Integer types always get width 10 and floating types 16. DECIMAL and NUMERIC use their
     * precision when it is below 16, except that precision 1 becomes 2; anything else gets 16.
     * TIMESTAMP gets at least 10, the length of an MM/DD/YYYY date. Other types keep the driver's
     * display size.
     */
    private int checkWidth (int sqlType, int width, int precision) {
        
        switch (sqlType){
          case Types.BIGINT :
          case Types.INTEGER :      
          case Types.SMALLINT :  
            width = 10;
            break;
          case Types.FLOAT:
          case Types.DOUBLE:
          case Types.REAL:
            width = 16;
            break;        
          case Types.DECIMAL: 
          case Types.NUMERIC:
            width = precision < 16 ? (precision == 1 ? 2 : precision) : 16;
            break;
          case Types.TIMESTAMP:
            if (width < 10)
                width = 10;
            break;
          default:
            break;
        }
        return width;       
    }      
    
    /**
     * The tests run in order, so (38, 0) becomes INTEGER before the FLOAT tests. For example, (20,
     * 2) becomes FLOAT, precision 126 becomes FLOAT, and (20, 0) stays NUMERIC, which checkWidth
     * then caps at width 16.
     */
    private int modifyType(int precision, int scale) {
        
        if (precision == 38 && scale == 0)
            return Types.INTEGER;
          
        if (precision > 16 && scale > 0)
           return Types.FLOAT;
           
        if (precision == 126 || scale == -127)
           return Types.FLOAT;
           
        return Types.NUMERIC;
    }
}
