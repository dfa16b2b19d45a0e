/*
 * Binds the generic session's type parameters to this package's DAO and gate factory types; its
 * one constructor passes the request and the shared resource producer straight to the base session
 * and adds no state.
 */
package com.company.office365.outlook.data;

import com.company.core.data.SessionFactory;
import com.company.office365.outlook.dao.OutlookDaoFactory;
import com.company.office365.outlook.gate.OutlookGateFactory;
import com.company.util.resources.SharedResourcesProducer;
import com.nakivo.nbr.controller.remote.protocol.PrimaryProtocol;

/**
 * The session of the Office 365 plug-ins.
 */
public class OutlookSessionFactory<D extends OutlookDaoFactory, G extends OutlookGateFactory> extends SessionFactory<D, G> {

    public OutlookSessionFactory(PrimaryProtocol.Request request, SharedResourcesProducer<PrimaryProtocol.Status> resourcesRepository) {
        super(request, resourcesRepository);
    }
}
