/*
 * Gate for drive items. Besides the Office365Gate operations, it opens upload sessions, creates
 * sharing links, creates folders and uploads one chunk of content to an upload URL. It also holds
 * the path segments used to build drive item request URIs.
 */
package com.company.office365.onedrive.gate;

import com.company.core.data.GateCriteria;
import com.company.office365.onedrive.gate.model.item.CreateSharingLinkResponse;
import com.company.office365.onedrive.gate.model.item.DriveItem;
import com.company.office365.outlook.gate.Office365Gate;
import com.company.office365.outlook.gate.model.item.UploadSessionResponse;

public interface DriveItemGate extends Office365Gate<DriveItem> {

    String DRIVE_ITEM = "driveItem";
    String ITEMS_PATH = "items";
    String CONTENT_PATH = "content";
    String UPLOAD_SESSION_PATH = "createUploadSession";
    String CHILDREN_PATH = "children";
    String FILES_FOLDER_PATH = "filesFolder";
    String CREATE_LINK_PATH = "createLink";
    String LIST_ITEMS_PATH = "listItem";

    UploadSessionResponse createUploadSession(GateCriteria criteria);

    CreateSharingLinkResponse createSharingLink(GateCriteria criteria);

    /**
     * Sends bytes starting at offset from out of a file of total length size, and returns a string
     * that describes the upload's next state.
     */
    String upload(String uploadUrl, long from, byte[] buffer, long size);

    DriveItem createFolder(GateCriteria criteria);
}
