package com.company.product.api.plugin.features.itemrestore.data;

/**
 * What a recovery does when the name exists at the target.
 */
public enum OverwriteBehaviour {
    /**
     * SKIP keeps the item at the target and restores nothing over it.
     */
    SKIP,
    OVERWRITE,
    RENAME
}
