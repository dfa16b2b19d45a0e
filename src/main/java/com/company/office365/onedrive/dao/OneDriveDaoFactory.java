/*
 * Gives typed access to the two OneDrive DAOs through the inherited getInstance. Prototype scope
 * makes Spring create a new factory for each lookup or injection.
 */
package com.company.office365.onedrive.dao;

import com.company.office365.onedrive.dao.impl.DriveDaoImpl;
import com.company.office365.onedrive.dao.impl.DriveItemDaoImpl;
import com.company.office365.outlook.dao.OutlookDaoFactory;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Scope("prototype")
public class OneDriveDaoFactory extends OutlookDaoFactory {

    public DriveDao getDriveDao() {
        return getInstance(DriveDaoImpl.class);
    }

    public DriveItemDao getDriveItemDao() {
        return getInstance(DriveItemDaoImpl.class);
    }

}
