/*
 * Formats a DriveItem for log output by passing its id and then its name to the inherited concat
 * helper.
 */
package com.company.office365.onedrive.log;

import com.company.core.log.Log;
import com.company.office365.onedrive.gate.model.item.DriveItem;

import org.springframework.stereotype.Component;

@Component
public class LogDriveItem extends Log<DriveItem> {

    @Override
    public String toString(DriveItem driveItem) {
        return concat(driveItem.getId(), driveItem.getName());
    }
}
