/*
 * Data access for DriveRow, adding a lookup by internal row id and a size query scoped to a drive
 * and a list of point ids.
 */
package com.company.office365.onedrive.dao;

import com.company.office365.onedrive.dao.model.DriveRow;
import com.company.office365.outlook.dao.OutlookDao;

import java.util.List;

public interface DriveDao extends OutlookDao<DriveRow> {
    default DriveRow get(String driveId){
        DriveRow row = new DriveRow();
        row.setId(driveId);
        return get(row);
    }

    Long size(String id, List<String> pointIds);
}
