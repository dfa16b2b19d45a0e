/*
 * Column layout of PointAttributes, where a point's value is stored under a code. It is held as
 * parallel arrays indexed by the *_INDEX constants, which SystemDao turns into DDL and MERGE
 * statements. PointId carries the POINT_ID role, so AbstractDao can match it against a point's
 * chain. No column has the EXTERNAL_ID role, so getRecursiveFull, which needs one, cannot serve
 * this row.
 */
package com.company.core.dao.model;

import com.company.core.dao.model.data.AttributeCode;
import com.company.product.row.AbstractRow;
import com.company.product.row.IndexDefinition;

import java.sql.JDBCType;

import static java.sql.JDBCType.*;

/**
 * One counter of a point, by code.
 */
public class PointAttributeRow extends AbstractRow {
    private static final long serialVersionUID = 1L;

    public static final int ID_INDEX = 0,
                            POINT_ID_INDEX = 1,
                            CODE_INDEX = 2,
                            VALUE_INDEX = 3,
                            TOTAL_COLUMN_COUNT = 4;

    public static final String ID_SUFFIX = "PA",
                               TABLE_NAME = "PointAttributes";
    public static final String[] COLUMN_NAMES = {"PointAttributeId", "PointId", "Code", "AttributeValue"};
    /**
     * Code holds an AttributeCode in Java but is stored as VARCHAR. The value is a Long stored as
     * BIGINT.
     */
    public static final Class<?>[] COLUMN_CLASSES = {String.class, String.class, AttributeCode.class, Long.class};
    public static final JDBCType[] COLUMN_TYPES = {VARCHAR, VARCHAR, VARCHAR, BIGINT};
    public static final int[] PRIMARY_INDEXES = {ID_INDEX};
    /**
     * ensureTable gives PointId the index PointAttributes_PointId. Code and AttributeValue get no
     * index.
     */
    public static final IndexDefinition[] COMMON_INDEXES = {IndexDefinition.INTERNAL_ID, IndexDefinition.POINT_ID, null, null};

    public PointAttributeRow() {
        // All four values start as null until the setters fill them.
        super(new Object[TOTAL_COLUMN_COUNT]);
    }

    public void setPointId(String pointId) {
        setColumnValue(POINT_ID_INDEX, pointId);
    }

    public void setCode(AttributeCode code) {
        setColumnValue(CODE_INDEX, code);
    }

    public void setValue(Long value) {
        setColumnValue(VALUE_INDEX, value);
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
    public PointAttributeRow newInstance() {
        return new PointAttributeRow();
    }

    @Override
    public String getIdSuffix() {
        return ID_SUFFIX;
    }
}
