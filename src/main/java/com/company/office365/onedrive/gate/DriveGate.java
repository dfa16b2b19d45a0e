/*
 * Gate over Drive entities that adds no methods beyond Office365Gate and only defines path
 * segments and names for drive requests: drives, root, delta, children, the document library, list
 * expansion and ValidateUpdateListItem.
 */
package com.company.office365.onedrive.gate;

import com.company.office365.onedrive.gate.model.item.Drive;
import com.company.office365.outlook.gate.Office365Gate;

public interface DriveGate extends Office365Gate<Drive> {

    String DRIVES_PATH = "drives";
    String DRIVE_PATH = "drive";
    String DRIVE_ROOT_PATH = "root";
    String DRIVE_DELTA_PATH = "delta";
    String DRIVE_CHILDREN_PATH = "children";

    String DRIVE_DOCUMENT_LIBRARY_PATH = "Documents";
    String DRIVES_EXPAND_LIST = "list";
    String VALIDATE_UPDATE_LIST_ITEM_METHOD = "ValidateUpdateListItem";
}
