/*
 * Formats a DriveRow for log output by passing its id and external id to the inherited concat
 * helper.
 */
package com.company.office365.onedrive.log;

import com.company.core.log.Log;
import com.company.office365.onedrive.dao.model.DriveRow;

import org.springframework.stereotype.Component;

@Component
public class LogDriveRow extends Log<DriveRow> {

    @Override
    public String toString(DriveRow driveRow) {
        return concat(driveRow.getId(), driveRow.getExternalId());
    }
}
