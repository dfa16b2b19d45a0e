/*
 * Column layout of the Objects table, held as parallel arrays indexed by the *_INDEX constants.
 * Names, Java classes, JDBC types and index roles must stay aligned, because SystemDao builds DDL
 * and MERGE statements from them and AbstractDao looks up columns by role. Column 0 is both the
 * primary key and the INTERNAL_ID column.
 */
package com.company.core.dao.model;

import com.company.product.row.AbstractRow;
import com.company.product.row.IndexDefinition;

import java.sql.JDBCType;

import static java.sql.JDBCType.*;

/**
 * The backed-up object; its id is the director backup id and its name the backup name.
 */
public class ObjectRow extends AbstractRow {
    private static final long serialVersionUID = 1L;

    /**
     * TOTAL_COLUMN_COUNT sizes the value array and must equal the length of each column array.
     */
    public static final int ID_INDEX = 0,
                            NAME_INDEX = 1,
                            TOTAL_COLUMN_COUNT = 2;

    public static final String ID_SUFFIX = "OB",
                               TABLE_NAME = "Objects";
    public static final String[] COLUMN_NAMES = {"ObjectId", "Name"};
    public static final Class<?>[] COLUMN_CLASSES = {String.class, String.class};
    public static final JDBCType[] COLUMN_TYPES = {VARCHAR, VARCHAR};
    public static final int[] PRIMARY_INDEXES = {ID_INDEX};
    /**
     * Name has no role (null) and gets no index. ensureTable skips INTERNAL_ID as well, so Objects
     * has no secondary index.
     */
    public static final IndexDefinition[] COMMON_INDEXES = {IndexDefinition.INTERNAL_ID, null};

    public ObjectRow() {
        // Every value starts as null, so an empty row adds no filter column in
        // AbstractDao.getRows.
        super(new Object[TOTAL_COLUMN_COUNT]);
    }

    public void setId(String id) {
        setColumnValue(ID_INDEX, id);
    }
    public String getId() {
        return (String) getGenericColumnValue(ID_INDEX);
    }

    public void setName(String name) {
        setColumnValue(NAME_INDEX, name);
    }
    public String getName() {
        return (String) getGenericColumnValue(NAME_INDEX);
    }

    @Override
    public Class<?>[] getClasses() { return COLUMN_CLASSES; }

    @Override
    public JDBCType[] getColumnTypes() { return COLUMN_TYPES; }

    @Override
    public String[] getColumnNames() { return COLUMN_NAMES; }

    @Override
    public String getTableName() { return TABLE_NAME; }

    @Override
    public int[] getPrimaryIndexes() { return PRIMARY_INDEXES; }

    @Override
    public IndexDefinition[] getCommonIndexes() { return COMMON_INDEXES; }

    @Override
    public ObjectRow newInstance() {
        return new ObjectRow();
    }

    @Override
    public String getIdSuffix() {
        return ID_SUFFIX;
    }
}
