/*
 * Drive gate implementation that takes all of its behavior from AbstractOffice365Gate. It is bound
 * to the OneDrive session factory passed to its constructor.
 */
package com.company.office365.onedrive.gate.impl;

import com.company.office365.onedrive.data.OneDriveSessionFactory;
import com.company.office365.onedrive.gate.DriveGate;
import com.company.office365.onedrive.gate.model.item.Drive;
import com.company.office365.outlook.gate.AbstractOffice365Gate;

public class DriveGateImpl extends AbstractOffice365Gate<Drive> implements DriveGate {

    public DriveGateImpl(OneDriveSessionFactory<?, ?> sessionFactory) {
        super(sessionFactory);
    }
}
