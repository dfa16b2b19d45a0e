package com.company.product.data;

/**
 * The kind of content a blob holds; its prefix names the blob folder.
 */
public enum BlobPrefix {
    OFFICE365_DRIVE_ITEM("office365.drive-item.");

    private final String prefix;

    BlobPrefix(String prefix) {
        this.prefix = prefix;
    }

    public String getPrefix() {
        return prefix;
    }
}
