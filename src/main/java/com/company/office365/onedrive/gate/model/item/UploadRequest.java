/*
 * Wraps an UploadItemRequest under the single field item, so it serializes nested inside an item
 * object.
 */
package com.company.office365.onedrive.gate.model.item;

public class UploadRequest {

    private UploadItemRequest item;

    public UploadItemRequest getItem() {
        return item;
    }

    public void setItem(UploadItemRequest item) {
        this.item = item;
    }
}
