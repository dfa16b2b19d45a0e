package com.company.product.api.plugin.features.job;

public interface JobConstants {

    /**
     * The logical steps a job reports counters for.
     */
    enum EXECUTION_LOGICAL_STEP {
        ONEDRIVE_BACKUP_DRIVE_METADATA,
        ONEDRIVE_BACKUP_ITEM_METADATA_AND_CONTENT
    }
}
