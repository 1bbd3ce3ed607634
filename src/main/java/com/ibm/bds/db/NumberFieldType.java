/*
 * A NUMERIC column whose precision and scale are kept apart from its flat-file width; convert
 * calls pass it to the database's matching overload.
 */
package com.ibm.bds.db;

import java.sql.Types;

public class NumberFieldType extends FieldType
{
    /**
     * Total digits and digits after the point, for the database to write the column type.
     */
    public final int precision;
    public final int scale;

    public NumberFieldType(int precision, int scale, int width)
    {
        super(Types.NUMERIC, width);
        this.precision = precision;
        this.scale = scale;
    }

    public String convert(DB_Generic db) { return db.convert(this); }

    public String convert(DB_Generic db, String value) { return db.convert(value, this); }
}
