/*
 * Runs the script-method export and import in a child JVM and checks what the child prints. The
 * JUnit test writes conf/bda.properties into a temporary working folder, starts main there through
 * ChildJvm, and compares the child's standard output with the expected lines. main creates and
 * fills SRC, exports it and re-imports it into BACK. It then tries a malformed file, exports from
 * a second schema, and reports whether any descendant process's command line contained a given
 * text.
 */
package com.ibm.bds.db;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Comparator;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.LockSupport;

import org.junit.Test;

import testsupport.ChildJvm;

/**
 * Flat files with the script method on: DB_Oracle exports through sqlplus and imports through
 * sqlldr (the stand-ins on PATH, from the pom). It runs in a child JVM whose working folder
 * holds the settings, where the stand-ins read them too.
 */
public class DBScriptTest
{
    @Test
    public void exportAndImportThroughSqlplusAndSqlldr() throws Exception
    {
        File dir = Files.createTempDirectory("dbscript").toFile();
        new File(dir, "conf").mkdir();
        // These are the settings the child reads from its working folder; database.dir is
        // relative, and the script method is on.
        Files.write(new File(dir, "conf/bda.properties").toPath(), String.join("\n",
            "database.name=SCRIPT", "database.user=bda", "database.passwd=czNjcmV0",
            "database.driver=oracle.jdbc.driver.OracleDriver", "database.dir=db",
            "database.scriptmethod=on").getBytes());
        ChildJvm child = ChildJvm.run(dir, DBScriptTest.class.getName());
        // The child's stderr is used as the failure message, so a crash shows its trace.
        assertEquals(child.err, 0, child.exitCode);
        // Each exported line is 63 characters, the record width. BACK ends with 2 rows because row
        // 3 is deleted before the bad import, and that import adds nothing.
        assertEquals(String.join("\n",
            "63:         1ann          12.50  2.50000000E-0103/05/2024",
            "63:         2bob          -3.00  1.00000000E+10",
            "63:         3                   -1.25000000E+0012/31/1921",
            "1|ann|12.50|0.25|2024-03-05 00:00:00",
            "2|bob|-3.00|1.0E10|null",
            "3|null|null|-1.25|1921-12-31 00:00:00",
            "bad line: import failed, 2 rows in BACK",
            "other schema: 1 line",
            "password on a child's command line: false", ""), child.out);
        assertTrue(new File(dir, "bda_imp.bad").exists());
        // Deepest paths are deleted first, so each folder is already empty when its own turn
        // comes.
        Files.walk(dir.toPath()).sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
    }

    public static void main(String[] args) throws Exception
    {
        // The settings are loaded from the working folder before DB.get() is called.
        RunSQL.loadSettings();
        DB_Oracle db = (DB_Oracle) DB.get();
        String schema = DB.getDefaultSchema();
        Statement stmt = db.createStatement();
        Set<String> seen = ConcurrentHashMap.newKeySet();
        // A daemon thread polls the command lines of every descendant process every 2 ms, so
        // processes the script method launches are recorded for the final check; as a daemon it
        // does not keep the JVM alive.
        Thread watch = new Thread(() -> {
            while (true)
            {
                ProcessHandle.current().descendants().forEach(p -> p.info().commandLine().ifPresent(seen::add));
                LockSupport.parkNanos(2000000);
            }
        });
        watch.setDaemon(true);
        watch.start();
        stmt.execute("create table SRC (id integer, name varchar2(10), amount number(8,2), score float, joined date)");
        stmt.execute("insert into SRC values (1, 'ann', 12.5, 0.25, to_date('2024-03-05', 'YYYY-MM-DD'))");
        stmt.execute("insert into SRC values (2, 'bob', -3, 1e10, null)");
        stmt.execute("insert into SRC values (3, null, null, -1.25, to_date('1921-12-31', 'YYYY-MM-DD'))");
        Field[] fields = db.getFields(schema, "SRC");
        File file = new File("src.dat").getAbsoluteFile();
        db.exportTableToFlatFile(schema, "SRC", fields, file.getPath());
        for (String line : Files.readAllLines(file.toPath()))
            System.out.println(line.length() + ":" + line.replaceAll("\\s+$", ""));
        db.createTableNotLoggedInitially(schema, "BACK", fields);
        db.importTableFromFlatFile(file.getPath(), schema, "BACK", fields);
        ResultSet rs = stmt.executeQuery("select * from BACK order by id");
        while (rs.next())
            System.out.println(rs.getString(1) + "|" + rs.getString(2) + "|" + rs.getString(3) + "|"
                + rs.getString(4) + "|" + rs.getString(5));
        File bad = new File("bad.dat").getAbsoluteFile();
        // A malformed record that the import is expected to reject.
        Files.write(bad.toPath(), "        xx".getBytes());
        // Removing row 3 first lets the final count show whether the bad import added a row: 2
        // means it added none.
        stmt.execute("delete from BACK where id = 3");
        try
        {
            db.importTableFromFlatFile(bad.getPath(), schema, "BACK", fields);
            System.out.print("bad line: imported");
        }
        catch (InterruptedException e)
        {
            // The script import reports the rejected record by throwing InterruptedException.
            System.out.print("bad line: import failed");
        }
        System.out.println(", " + DBUtil.countRows(schema, "BACK", "*") + " rows in BACK");
        stmt.execute("create schema OTHER");
        // A one-row copy in another schema checks that export reads from the schema argument
        // rather than the default; one line is expected.
        stmt.execute("create table OTHER.SRC as select * from SRC where id = 1");
        db.exportTableToFlatFile("OTHER", "SRC", fields, new File("other.dat").getAbsolutePath());
        System.out.println("other schema: " + Files.readAllLines(new File("other.dat").toPath()).size() + " line");
        System.out.println("password on a child's command line: "
            + seen.stream().anyMatch(c -> c.contains("s3cret")));
        db.getConnection().close();
    }
}
