/*
 * Maps one row of the Points table: the constructor gives a six-slot value array, and each typed
 * setter and getter reads or writes one slot through its index constant. The static arrays,
 * indexed by the same constants, supply the column names, Java classes, JDBC types, primary key
 * and index definitions that the AbstractRow overrides hand out. AbstractBackupHandler fills one
 * for each new point, and AbstractCopyHandler saves the source point row into the target
 * repository.
 */
package com.company.core.dao.model;

import com.company.core.dao.model.data.BackupType;
import com.company.product.row.AbstractRow;
import com.company.product.row.IndexDefinition;

import java.sql.JDBCType;
import java.sql.Timestamp;

import static java.sql.JDBCType.*;

/**
 * A recovery point of an object: its id is the director savepoint id; an incremental point names
 * its parent point, a full one has none.
 */
public class PointRow extends AbstractRow {
    private static final long serialVersionUID = 1L;

    /**
     * Slot positions in the value array and in every static column array below.
     * TOTAL_COLUMN_COUNT, 6, is the slot count and must stay one past the last index when a column
     * is added.
     */
    public static final int ID_INDEX = 0,
                            OBJECT_ID_INDEX = 1,
                            PARENT_ID_INDEX = 2,
                            TYPE_INDEX = 3,
                            NAME_INDEX = 4,
                            CREATED_INDEX = 5,
                            TOTAL_COLUMN_COUNT = 6;

    public static final String ID_SUFFIX = "PT",
                               TABLE_NAME = "Points";
    public static final String[] COLUMN_NAMES = {"PointId", "ObjectId", "ParentPointId", "Type", "Name", "Created"};
    public static final Class<?>[] COLUMN_CLASSES = {String.class, String.class, String.class, BackupType.class, String.class, Timestamp.class};
    public static final JDBCType[] COLUMN_TYPES = {VARCHAR, VARCHAR, VARCHAR, VARCHAR, VARCHAR, TIMESTAMP};
    public static final int[] PRIMARY_INDEXES = {ID_INDEX};
    /**
     * Only PointId, slot 0, carries an index definition; null marks a column without one.
     */
    public static final IndexDefinition[] COMMON_INDEXES = {IndexDefinition.INTERNAL_ID, null, null, null, null, null};

    public PointRow() {
        super(new Object[TOTAL_COLUMN_COUNT]);
    }

    public void setId(String id) {
        setColumnValue(ID_INDEX, id);
    }
    public String getId() {
        return (String) getGenericColumnValue(ID_INDEX);
    }

    public void setObjectId(String objectId) {
        setColumnValue(OBJECT_ID_INDEX, objectId);
    }
    public String getObjectId() {
        return (String) getGenericColumnValue(OBJECT_ID_INDEX);
    }

    /**
     * Null for a full point: AbstractBackupHandler sets a parent id only when it found a newest
     * point to build on.
     */
    public void setParentId(String parentId) {
        setColumnValue(PARENT_ID_INDEX, parentId);
    }
    public String getParentId() {
        return (String) getGenericColumnValue(PARENT_ID_INDEX);
    }

    public void setType(BackupType type) {
        setColumnValue(TYPE_INDEX, type);
    }
    public BackupType getType() {
        return (BackupType) getGenericColumnValue(TYPE_INDEX);
    }

    public void setName(String name) {
        setColumnValue(NAME_INDEX, name);
    }

    public void setCreated(Timestamp created) {
        setColumnValue(CREATED_INDEX, created);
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

    /**
     * Gives an empty row of the same table, with all six slots null.
     */
    @Override
    public PointRow newInstance() {
        return new PointRow();
    }

    @Override
    public String getIdSuffix() {
        return ID_SUFFIX;
    }
}
