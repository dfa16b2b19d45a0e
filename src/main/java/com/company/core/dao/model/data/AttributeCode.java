package com.company.core.dao.model.data;

/**
 * Counters kept per point: folders and files saved in the point, and across the point and its
 * parents (_FULL).
 */
public enum AttributeCode {
    /**
     * Declaration order fixes each code's ordinal, so new codes go at the end.
     */
    DRIVE_FOLDER_COUNT,
    DRIVE_FOLDER_COUNT_FULL,
    DRIVE_FILE_COUNT,
    DRIVE_FILE_COUNT_FULL
}
