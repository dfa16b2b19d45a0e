/*
 * Builds the target drive path for a recovery: it logs the drive name through the session factory
 * and returns "drives/" followed by the drive's external id.
 */
package com.company.office365.onedrive.handler.recovery;

import com.company.core.handler.AbstractHandler;
import com.company.office365.onedrive.dao.model.DriveRow;
import com.company.office365.onedrive.data.OneDriveSessionFactory;

public class RecoveryDriveHandler extends AbstractHandler<String, OneDriveSessionFactory<?, ?>> {
    private final DriveRow driveRow;

    public RecoveryDriveHandler(DriveRow driveRow) {
        this.driveRow = driveRow;
    }

    @Override
    protected String doHandle() {
        getSessionFactory()
                .info("Recovery to drive: \"{}\"", driveRow.getName());
        // For external id "abc" the result is "drives/abc".
        return String.join("/", "drives", driveRow.getExternalId());
    }
}
