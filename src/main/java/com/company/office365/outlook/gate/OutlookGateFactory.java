package com.company.office365.outlook.gate;

import com.company.core.gate.GateFactory;

/**
 * The gate factory of the Office 365 plug-ins: the sign-in gate and the system gate beside the
 * Graph gates of each plug-in.
 */
public class OutlookGateFactory extends GateFactory {

    /**
     * The sign-in gate, looked up by its class through the base factory.
     */
    public OAuth2Gate getOAuth2Gate() {
        return getInstance(OAuth2Gate.class);
    }

    public SystemGate getSystemGate() {
        return getInstance(SystemGate.class);
    }
}
