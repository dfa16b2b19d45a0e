/*
 * Formats a Drive for log output by passing its id and name to the inherited concat helper.
 */
package com.company.office365.onedrive.log;

import com.company.core.log.Log;
import com.company.office365.onedrive.gate.model.item.Drive;

import org.springframework.stereotype.Component;

@Component
public class LogDrive extends Log<Drive> {

    @Override
    public String toString(Drive drive) {
        return concat(drive.getId(), drive.getName());
    }
}
