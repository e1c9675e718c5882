/*
 * Holds one column's metadata as fixed values. The one exception is completeType, which starts as
 * the bare type name and is replaced once the full type text has been built.
 */
package de.ixvinix.dsproxy;

/**
 * One column as loadColumnInfo reads it from the result set metadata, with the complete type text
 * (for example VARCHAR(20)) that the connection's setCompleteType builds.
 */
public class DsProxyColumn {

    /**
     * Counts from 1: the test expects 3 for the third column of a table.
     */
    private final int index;
    private final String columnName;
    private final int sqlType;
    private final String columnType;
    private final boolean nullable;
    private final int size;
    /**
     * Boxed, unlike size, so it may be null.
     */
    private final Integer digits;
    private final String remarks;
    /**
     * The only mutable field; it equals columnType until setCompleteType is called. In the test
     * INTEGER stays bare, while a VARCHAR column becomes CHARACTER VARYING(20).
     */
    private String completeType;

    public DsProxyColumn(int index, String columnName, int sqlType, String columnType, boolean nullable, int size, Integer digits, String remarks) {
        this.index = index;
        this.columnName = columnName;
        this.sqlType = sqlType;
        this.columnType = columnType;
        this.nullable = nullable;
        this.size = size;
        this.digits = digits;
        this.remarks = remarks;
        this.completeType = columnType;
    }

    public int getIndex() {
        return index;
    }

    public String getColumnName() {
        return columnName;
    }

    public int getSqlType() {
        return sqlType;
    }

    public String getColumnType() {
        return columnType;
    }

    public boolean isNullable() {
        return nullable;
    }

    public int getSize() {
        return size;
    }

    public Integer getDigits() {
        return digits;
    }

    public String getCompleteType() {
        return completeType;
    }

    public void setCompleteType(String completeType) {
        this.completeType = completeType;
    }
}
