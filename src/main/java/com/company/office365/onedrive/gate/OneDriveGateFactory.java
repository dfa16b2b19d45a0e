/*
 * Spring component in prototype scope, so each container lookup yields a new gate factory. It
 * hands out the drive and drive item gates through the inherited getInstance, keyed by
 * implementation class.
 */
package com.company.office365.onedrive.gate;

import com.company.office365.onedrive.gate.impl.DriveGateImpl;
import com.company.office365.onedrive.gate.impl.DriveItemGateImpl;
import com.company.office365.outlook.gate.OutlookGateFactory;

import org.springframework.beans.factory.config.ConfigurableBeanFactory;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Scope(value = ConfigurableBeanFactory.SCOPE_PROTOTYPE)
public class OneDriveGateFactory extends OutlookGateFactory {

    public DriveGate getDriveGate() {
        return getInstance(DriveGateImpl.class);
    }

    public DriveItemGate getDriveItemGate() {
        return getInstance(DriveItemGateImpl.class);
    }
}
