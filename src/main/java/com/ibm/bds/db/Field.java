package com.ibm.bds.db;

/** A table column and its place (first and last column, from 1) in a fixed-width flat file. */
public class Field
{
    private final String fieldName;
    private final FieldType fieldType;
    private final int startColumn;

    public Field(String fieldName, FieldType fieldType, int startColumn)
    {
        this.fieldName = fieldName;
        this.fieldType = fieldType;
        this.startColumn = startColumn;
    }

    public String getFieldName() { return fieldName; }

    public FieldType getFieldType() { return fieldType; }

    public int getStartColumn() { return startColumn; }

    public int getEndColumn() { return startColumn + fieldType.getWidth() - 1; }
}
