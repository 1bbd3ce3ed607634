/*
 * A CHAR column type of fixed size whose SQL text comes from the database's CharFieldType convert
 * overloads.
 */
package com.ibm.bds.db;

import java.sql.Types;

public class CharFieldType extends FieldType
{
    public final int size;

    public CharFieldType(int size)
    {
        super(Types.CHAR, size);
        this.size = size;
    }

    public String convert(DB_Generic db) { return db.convert(this); }

    public String convert(DB_Generic db, String value) { return db.convert(value, this); }
}
