/*
 * A VARCHAR column whose size is also its flat-file width, so a value takes size characters in the
 * file.
 */
package com.ibm.bds.db;

import java.sql.Types;

public class VarcharFieldType extends FieldType
{
    public final int size;

    public VarcharFieldType(int size)
    {
        super(Types.VARCHAR, size);
        this.size = size;
    }

    public String convert(DB_Generic db) { return db.convert(this); }

    public String convert(DB_Generic db, String value) { return db.convert(value, this); }
}
