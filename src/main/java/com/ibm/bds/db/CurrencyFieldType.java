/*
 * A currency column typed as SQL DECIMAL of the given width; the database's CurrencyFieldType
 * overloads write its SQL.
 */
package com.ibm.bds.db;

import java.sql.Types;

public class CurrencyFieldType extends FieldType
{
    public CurrencyFieldType(int width)
    {
        super(Types.DECIMAL, width);
    }

    public String convert(DB_Generic db) { return db.convert(this); }

    public String convert(DB_Generic db, String value) { return db.convert(value, this); }
}
