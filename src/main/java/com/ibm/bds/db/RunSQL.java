package com.ibm.bds.db;

import com.ibm.bds.server.BDSServer;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;

/**
 * Runs SQL files on the program's database, e.g. conf/bda.sql to create it:
 * java -cp "target/classes:target/lib/*" com.ibm.bds.db.RunSQL conf/bda.sql
 * Statements end with ';' at the end of a line; lines starting with "--" are skipped.
 */
public class RunSQL
{
    public static void main(String[] args) throws Exception
    {
        loadSettings();
        DB db = DB.get();
        if (db == null)
        {
            System.err.println("Error: can't open the database");
            System.exit(1);
        }
        for (String file : args)
            run(db, new File(file));
    }

    /** Copies BDAROOT/conf/bda.properties into the System properties not set yet. */
    public static void loadSettings() throws IOException
    {
        Properties settings = BDSServer.getProperties();
        for (String key : settings.stringPropertyNames())
            System.getProperties().putIfAbsent(key, settings.getProperty(key));
    }

    public static void run(DB db, File script) throws IOException, SQLException
    {
        StringBuilder sql = new StringBuilder();
        try (Statement stmt = db.createStatement())
        {
            for (String line : Files.readAllLines(script.toPath()))
            {
                String text = line.trim();
                if (text.startsWith("--"))
                    continue;
                sql.append(line).append('\n');
                if (text.endsWith(";"))
                {
                    stmt.execute(sql.substring(0, sql.lastIndexOf(";")));
                    sql.setLength(0);
                }
            }
        }
    }
}
