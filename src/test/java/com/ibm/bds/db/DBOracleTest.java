/*
 * Tests DB_Oracle, as returned by DB.get() from system properties that point at a temporary
 * directory. The tests cover table copies with and without primary keys, primary-key detection and
 * index reuse. They also cover field types and fixed-width column positions read from metadata,
 * SQL snippets for dates and defaults, and round trips through flat files. Class-level setup runs
 * conf/bda.sql and creates a three-row SRC table that the tests read. Every test shares that one
 * database, so each test creates its own tables under distinct names.
 */
package com.ibm.bds.db;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** Tables and flat files (JDBC method): DB_Oracle as DB.get() gives it, on a temp database. */
public class DBOracleTest
{
    static File dir;
    static DB_Oracle db;
    static String schema;

    @BeforeClass
    public static void open() throws Exception
    {
        dir = Files.createTempDirectory("dbtest").toFile();
        // These are set before DB.get(), so the instance it returns points at the temporary
        // directory.
        System.setProperty("database.dir", dir.getPath());
        System.setProperty("database.name", "TEST");
        System.setProperty("database.user", "bda");
        System.setProperty("database.passwd", "YmRh");
        db = (DB_Oracle) DB.get();
        schema = DB.getDefaultSchema();
        // Creates the metadata tables and seed row that metadataTablesAndSeedRow checks.
        RunSQL.run(db, new File("conf/bda.sql"));
        sql("create table SRC (id integer primary key, name varchar2(20), amount number(8,2),"
            + " joined date, score float)");
        // Row 3 holds nulls in name, amount and score, and row 2 a null date, so every column
        // except id has a null somewhere for copies, counts and flat files to carry.
        sql("insert into SRC values (1, 'ann', 12.5, to_date('2024-03-05', 'YYYY-MM-DD'), 0.25)");
        sql("insert into SRC values (2, 'bob', -3, null, 1e10)");
        sql("insert into SRC values (3, null, null, to_date('2021-12-31', 'YYYY-MM-DD'), null)");
    }

    @AfterClass
    public static void close() throws Exception
    {
        db.getConnection().close();
        for (File f : dir.listFiles())
            f.delete();
        dir.delete();
    }

    static void sql(String s) throws Exception
    {
        try (Statement st = db.createStatement()) { st.execute(s); }
    }

    /**
     * Renders each row as its columns' getString values joined by a bar, with SQL NULL written as
     * the text null, so whole tables compare as lists of strings.
     */
    static List<String> rows(String query) throws Exception
    {
        List<String> rows = new ArrayList<String>();
        try (Statement st = db.createStatement())
        {
            ResultSet rs = st.executeQuery(query);
            int n = rs.getMetaData().getColumnCount();
            while (rs.next())
            {
                StringBuilder row = new StringBuilder();
                for (int i = 1; i <= n; i++)
                    row.append(i > 1 ? "|" : "").append(rs.getString(i));
                rows.add(row.toString());
            }
        }
        return rows;
    }

    @Test
    public void metadataTablesAndSeedRow() throws Exception
    {
        assertTrue(db.tableExists(schema, "cust_view_info"));
        // conf/bda.sql seeds next_ids with a single row holding 1.
        assertEquals("[1]", rows("select next_proj_id from next_ids").toString());
        assertTrue(DBUtil.emptyTable(schema, "project_info"));
        // Counting * gives all three rows, while counting name skips row 3's null and gives 2.
        assertEquals(3, DBUtil.countRows("bda", "SRC", "*"));
        assertEquals(2, DBUtil.countRows("bda", "SRC", "name"));
    }

    @Test
    public void copyKeepsRowsAndPrimaryKey() throws Exception
    {
        db.copyTableNotLoggedInitially(schema, "SRC", schema, "COPY_ALL");
        assertEquals(rows("select * from SRC order by id"), rows("select * from COPY_ALL order by id"));
        assertEquals("ID", db.getPrimaryKey(schema, "COPY_ALL"));

        // With where id > 1 only rows 2 and 3 remain, and because ID is among the selected columns
        // the key is kept.
        db.copyTableSelectNotLoggedInitially(schema, "SRC", schema, "COPY_SEL", "ID,NAME", "where id > 1");
        assertEquals("[2|bob, 3|null]", rows("select * from COPY_SEL order by id").toString());
        assertEquals("ID", db.getPrimaryKey(schema, "COPY_SEL"));

        // A null where clause copies every row; with ID left out of the list the copy has no key.
        db.copyTableSelectNotLoggedInitially(schema, "SRC", schema, "COPY_NOKEY", "NAME,AMOUNT", null);
        assertEquals(3, DBUtil.countRows(schema, "COPY_NOKEY", "*"));
        assertNull(db.getPrimaryKey(schema, "COPY_NOKEY"));

        // The composite key must survive both kinds of copy, with its columns reported in declared
        // order and joined by commas.
        sql("create table LINES (order_no integer, line_no integer, qty number, primary key (order_no, line_no))");
        sql("insert into LINES values (1, 2, 12.5)");
        db.copyTableNotLoggedInitially(schema, "LINES", schema, "COPY_LINES");
        assertEquals("ORDER_NO,LINE_NO", db.getPrimaryKey(schema, "COPY_LINES"));
        db.copyTableSelectNotLoggedInitially(schema, "LINES", schema, "SEL_LINES", "ORDER_NO,LINE_NO,QTY", null);
        assertEquals("[1|2|12.5]", rows("select * from SEL_LINES").toString());
        assertEquals("ORDER_NO,LINE_NO", db.getPrimaryKey(schema, "SEL_LINES"));
    }

    @Test
    public void primaryKeyKeptOnlyWhenSelected()
    {
        // The key is kept only when every key column appears in the selection. For example, *
        // keeps all of them, and matching ignores case and spaces after commas. A list missing one
        // key column drops the key, as does a null key.
        assertTrue(db.hasPrimaryKey("ID", "*"));
        assertTrue(db.hasPrimaryKey("ID", "NAME,ID"));
        assertFalse(db.hasPrimaryKey("ID", "NAME,AMOUNT"));
        assertTrue(db.hasPrimaryKey("ID", "NAME, id"));
        assertTrue(db.hasPrimaryKey("ORDER_NO,LINE_NO", "LINE_NO, QTY, ORDER_NO"));
        assertFalse(db.hasPrimaryKey("ORDER_NO,LINE_NO", "ORDER_NO,QTY"));
        assertFalse(db.hasPrimaryKey(null, "*"));
    }

    @Test
    public void createNologgingTableWithFoundPrimaryKey() throws Exception
    {
        Field[] fields = db.getFields(schema, "SRC");
        // findPrimaryKeys sets the qualifier to PRIMARY KEY NOT NULL on key fields and leaves the
        // others empty; the table built from these fields then reports ID as its key.
        db.findPrimaryKeys(fields, "bda", "src");
        assertEquals("PRIMARY KEY NOT NULL ", fields[0].getFieldType().getQualifier());
        assertEquals("", fields[1].getFieldType().getQualifier());
        db.createTableNotLoggedInitially(schema, "MADE", fields);
        assertEquals("ID", db.getPrimaryKey(schema, "MADE"));
        assertEquals(db.getFields(schema, "SRC").length, db.getFields(schema, "MADE").length);
    }

    @Test
    public void indexIsReusedForAnIndexedColumn() throws Exception
    {
        // The first call creates an index named after the table plus five hex digits, and a repeat
        // call for the same column returns that same name; for ID it returns a name not of that
        // form.
        String index = db.setIndex("SRC", "NAME");
        assertTrue(index, index.matches("SRC_[0-9A-F]{5}"));
        assertEquals(index, db.setIndex("SRC", "NAME"));
        assertFalse(db.setIndex("SRC", "ID").startsWith("SRC_"));
    }

    @Test
    public void fieldTypesFromMetadata() throws Exception
    {
        // Column positions are fixed-width and back to back, each starting one past the previous
        // end. For example, number(38) becomes INTEGER, 10 wide at 1-10, while FLOAT is 16 wide,
        // NUMBER(1, 0) 2, DATE 19, VARCHAR(30) 30 and CHAR(3) 3.
        sql("create table TYPES (n38 number(38), n202 number(20,2), f float, n1 number(1),"
            + " n82 number(8,2), n16 number(18), d date, v varchar2(30), c char(3))");
        String types = "";
        for (Field f : db.getFields(schema, "TYPES"))
            types += f.getFieldName() + ":" + f.getFieldType().convert(db).trim() + ":"
                + f.getStartColumn() + "-" + f.getEndColumn() + " ";
        assertEquals("N38:INTEGER:1-10 N202:FLOAT:11-26 F:FLOAT:27-42 N1:NUMBER(1, 0):43-44"
            + " N82:NUMBER(8, 2):45-52 N16:NUMBER(18, 0):53-68 D:DATE:69-87 V:VARCHAR(30):88-117"
            + " C:CHAR(3):118-120 ", types);
    }

    @Test
    public void conversionsAndDateExpressions() throws Exception
    {
        // Date fields wrap a bound value in TO_DATE with MM/DD/YYYY, while number fields pass the
        // expression through unchanged.
        assertEquals("TO_DATE(?, 'MM/DD/YYYY')", new DateFieldType(10).convert(db, "?"));
        assertEquals("x", new NumberFieldType(8, 2, 8).convert(db, "x"));
        assertEquals("VARCHAR(7) ", new VarcharFieldType(7).convert(db));
        assertEquals(" DEFAULT SYSDATE", db.getDefault(new DateFieldType(10)));
        assertEquals(" DEFAULT 0", db.getDefault(new IntegerFieldType(10)));
        // Chains the date helpers into one query: DateToInt on joined, and both an integer
        // formatted through ToDate and IntToDate, which must give the same text. In the where
        // clause, ToDate of a string and isNotEmpty on name leave only row 1.
        assertEquals("[2460375|2000-01-01|2000-01-01]", rows("select " + db.DateToInt("joined") + ", "
            + db.FormatDate(db.ToDate(2451545)) + ", " + db.IntToDate(2451545) + " from SRC where joined = "
            + db.ToDate("2024-03-05") + " and name" + db.isNotEmpty()).toString());
    }

    @Test
    public void exportAndImportOverJdbc() throws Exception
    {
        File file = new File(dir, "src.dat");
        // Export writes one fixed-width line per row; the first line's length equals the last
        // field's end column, so each line is padded to the full record width.
        db.exportTableToFlatFile(schema, "SRC", file.getPath());
        List<String> lines = Files.readAllLines(file.toPath());
        Field[] fields = db.getFields(schema, "SRC");
        assertEquals(3, lines.size());
        assertEquals(fields[fields.length - 1].getEndColumn(), lines.get(0).length());
        db.createTableNotLoggedInitially(schema, "BACK", fields);
        // Importing into a table made from the same fields restores identical rows, nulls
        // included.
        db.importTableFromFlatFile(file.getPath(), schema, "BACK", fields);
        assertEquals(rows("select * from SRC order by id"), rows("select * from BACK order by id"));
        try
        {
            // A table that does not exist surfaces as IOException.
            db.exportTableToFlatFile(schema, "NO_SUCH", new File(dir, "none.dat").getPath());
            fail();
        }
        catch (java.io.IOException expected)
        {
        }
    }

    @Test
    public void scriptExportOfAnEmptyTableFails() throws Exception
    {
        sql("create table EMPTY (id integer)");
        File file = new File(dir, "empty.dat");
        // The script method is turned on for this test only and cleared in finally, so the other
        // tests sharing this class stay on JDBC.
        System.setProperty("database.scriptmethod", "on");
        try
        {
            db.exportTableToFlatFile(schema, "EMPTY", file.getPath());
            fail();
        }
        catch (InterruptedException expected)
        {
        }
        finally
        {
            System.clearProperty("database.scriptmethod");
        }
        // The failed script export leaves no output file behind.
        assertFalse(file.exists());
    }
}
