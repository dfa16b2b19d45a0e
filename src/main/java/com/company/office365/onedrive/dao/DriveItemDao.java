/*
 * Data access for DriveItemRow. The default methods bind one named value (drive id, parent item id
 * or external item id) together with a point and run a named SQL script. The abstract methods
 * leave the size, search and recursive queries to the implementation.
 */
package com.company.office365.onedrive.dao;

import com.company.core.dao.model.PointRow;
import com.company.office365.onedrive.dao.model.DriveItemRow;
import com.company.office365.outlook.dao.OutlookDao;
import com.company.product.dao.data.DaoCriteria;

import java.util.List;

public interface DriveItemDao extends OutlookDao<DriveItemRow> {

    /**
     * Script file names passed to getRowList and getFirstRow by the defaults below.
     */
    String SCRIPT_NAME_SELECT_RECURSIVE_NULL = "select-recursive-null.sql";
    String SCRIPT_NAME_SELECT_RECURSIVE = "select-recursive.sql";
    String SCRIPT_NAME_SELECT_ACTIVE_ITEMS = "select-active-items.sql";
    String SCRIPT_NAME_SELECT_ACTIVE_ROOT_ITEMS = "select-active-root-items.sql";
    String SCRIPT_NAME_SELECT_BY_EXTERNAL_DRIVE_ITEM_ID = "select-by-external-drive-item-id.sql";

    /**
     * Looks up by internal row id: a row holding only that id is passed to get.
     */
    default DriveItemRow get(String driveItemId) {
        DriveItemRow row = new DriveItemRow();
        row.setId(driveItemId);
        return get(row);
    }

    long getRecursiveCount(List<PointRow> pointRows, String driveItemId);

    /**
     * Root items of a drive are read with the recursive-null script, keyed by DriveId rather than
     * by a parent id.
     */
    default List<DriveItemRow> getRootDriveItemRows(PointRow pointRow, String driveId,
            DaoCriteria daoCriteria) {
        return getRowList(SCRIPT_NAME_SELECT_RECURSIVE_NULL, pointRow,
                "DriveId", driveId, daoCriteria);
    }

    /**
     * Same as above with EMPTY_CRITERIA.
     */
    default List<DriveItemRow> getRootDriveItemRows(PointRow pointRow, String driveId) {
        return getRootDriveItemRows(pointRow, driveId, EMPTY_CRITERIA);
    }

    default List<DriveItemRow> getChildrenDriveItemRows(PointRow pointRow,
            String parentDriveItemId,
            DaoCriteria daoCriteria) {
        return getRowList(SCRIPT_NAME_SELECT_RECURSIVE, pointRow,
                "ParentDriveItemId", parentDriveItemId, daoCriteria);
    }

    /**
     * Unlike the children lookup, the active-item scripts take no DaoCriteria.
     */
    default List<DriveItemRow> getActiveItemRows(PointRow pointRow, String parentDriveItemId) {
        return getRowList(SCRIPT_NAME_SELECT_ACTIVE_ITEMS, pointRow,
                "ParentDriveItemId", parentDriveItemId);
    }

    default List<DriveItemRow> getActiveRootItemRows(PointRow pointRow, String driveId) {
        return getRowList(SCRIPT_NAME_SELECT_ACTIVE_ROOT_ITEMS, pointRow,
                "DriveId", driveId);
    }

    /**
     * Returns the first row the script yields for the external id.
     */
    default DriveItemRow getByExternalDriveItemId(PointRow pointRow, String externalDriveItemId) {
        return getFirstRow(SCRIPT_NAME_SELECT_BY_EXTERNAL_DRIVE_ITEM_ID, pointRow,
                "ExternalDriveItemId", externalDriveItemId);
    }

    List<DriveItemRow> search(DriveItemRow filterRow);

    Long size(String id, List<String> pointIds);

    List<DriveItemRow> getRecursive(DriveItemRow searchItemRow, DaoCriteria.Builder builder);

    long getRecursiveCount(DriveItemRow searchItemRow);

}
