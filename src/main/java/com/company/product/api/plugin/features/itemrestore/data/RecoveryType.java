package com.company.product.api.plugin.features.itemrestore.data;

/**
 * ORIGINAL restores to the backed-up drive, CUSTOM to the target drive of the request; EXPORT is
 * not supported by the drive recovery.
 */
public enum RecoveryType {
    ORIGINAL,
    CUSTOM,
    EXPORT
}
