/*
 * Formats a DriveItemRow for log output by passing its id, external id and name, in that order, to
 * the inherited concat.
 */
package com.company.office365.onedrive.log;

import com.company.core.log.Log;
import com.company.office365.onedrive.dao.model.DriveItemRow;

import org.springframework.stereotype.Component;

@Component
public class LogDriveItemRow extends Log<DriveItemRow> {

    @Override
    public String toString(DriveItemRow driveItemRow) {
        return concat(driveItemRow.getId(), driveItemRow.getExternalId(), driveItemRow.getName());
    }
}
