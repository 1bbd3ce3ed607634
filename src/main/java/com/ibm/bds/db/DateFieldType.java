/*
 * A date column of a given flat-file width; each convert call passes itself to the database's
 * matching overload.
 */
package com.ibm.bds.db;

import java.sql.Types;

public class DateFieldType extends FieldType
{
    public DateFieldType(int width)
    {
        super(Types.DATE, width);
    }

    public String convert(DB_Generic db) { return db.convert(this); }

    public String convert(DB_Generic db, String value) { return db.convert(value, this); }
}
