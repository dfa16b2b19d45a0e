package com.company.core.dao.model.data;

/**
 * A full point stands alone; an incremental one holds the changes since its parent point.
 */
public enum BackupType {
    /**
     * createPoint falls back to FULL when no parent point is found, even on an incremental
     * request.
     */
    FULL,
    INCREMENTAL
}
