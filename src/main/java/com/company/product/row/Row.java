package com.company.product.row;

import java.io.Serializable;
import java.sql.JDBCType;

/**
 * A table row: its values by column index and the table metadata that the DAO layer builds SQL
 * and tables from.
 */
public interface Row extends Serializable {

    Object getColumnValue(int index);

    void setColumnValue(int index, Object value);

    Class<?>[] getClasses();

    JDBCType[] getColumnTypes();

    String[] getColumnNames();

    String getTableName();

    /**
     * The column indexes that form the key; each must be below the column count.
     */
    int[] getPrimaryIndexes();

    /**
     * No columns by default; rows override these to mark which columns may or must hold null.
     */
    default int[] getNullableIndexes() {
        return new int[0];
    }

    default int[] getNotNullIndexes() {
        return new int[0];
    }

    IndexDefinition[] getCommonIndexes();

    String getIdSuffix();

    /**
     * A new empty row of the same type, not a copy.
     */
    Row newInstance();

    /**
     * The id in column 0 marked with the row type; it holds no "/", so vids can be joined into
     * paths.
     */
    String toVid();
}
