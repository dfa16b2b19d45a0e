package com.company.product.row;

/**
 * The common indexes a column can carry; a row lists one entry per column, null where none.
 */
public enum IndexDefinition {
    INTERNAL_ID,
    EXTERNAL_ID,
    CHECKSUM,
    STATUS,
    POINT_ID
}
