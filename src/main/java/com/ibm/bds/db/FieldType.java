package com.ibm.bds.db;

/**
 * A column's type. Each kind asks the database to write it (double dispatch):
 * convert(db) gives the column's SQL type, convert(db, value) the SQL expression for a value.
 */
public abstract class FieldType
{
    private final int sqlType;
    private final int width;
    private String qualifier = "";

    protected FieldType(int sqlType, int width)
    {
        this.sqlType = sqlType;
        this.width = width;
    }

    public abstract String convert(DB_Generic db);

    public abstract String convert(DB_Generic db, String value);

    public int getSQLType() { return sqlType; }

    /** Characters the column takes in a flat file. */
    public int getWidth() { return width; }

    /** What follows the type in a column definition, e.g. "PRIMARY KEY NOT NULL". */
    public String getQualifier() { return qualifier; }

    public void setQualifier(String qualifier) { this.qualifier = qualifier; }
}
