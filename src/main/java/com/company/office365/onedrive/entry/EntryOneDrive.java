/*
 * Entry point bound to the USER_ONE_DRIVE entry type through its annotation. It supplies one
 * handler per operation (delete backup, backup, open, list, recovery, search, copy) and builds the
 * session factory each request runs on. Every handler getter makes a new handler on each call, so
 * handlers share no instance state. createSessionFactory links the gate factory and the session
 * factory to each other and attaches the DAO factory, both taken from getBean.
 */
package com.company.office365.onedrive.entry;

import com.company.core.entry.AbstractEntry;
import com.company.core.entry.EntryService;
import com.company.core.handler.Handler;
import com.company.office365.onedrive.dao.OneDriveDaoFactory;
import com.company.office365.onedrive.data.OneDriveSessionFactory;
import com.company.office365.onedrive.gate.OneDriveGateFactory;
import com.company.office365.onedrive.handler.CopyHandler;
import com.company.office365.onedrive.handler.DeleteBackupHandler;
import com.company.office365.onedrive.handler.ListHandler;
import com.company.office365.onedrive.handler.OpenHandler;
import com.company.office365.onedrive.handler.SearchHandler;
import com.company.office365.onedrive.handler.backup.BackupHandler;
import com.company.office365.onedrive.handler.recovery.RecoveryHandler;
import com.company.util.resources.SharedResourcesProducer;
import com.nakivo.nbr.controller.remote.protocol.JavaProtocolExtender;
import com.nakivo.nbr.controller.remote.protocol.PrimaryProtocol;

@EntryService(JavaProtocolExtender.EntryType.USER_ONE_DRIVE)
public class EntryOneDrive extends AbstractEntry<OneDriveSessionFactory<? extends OneDriveDaoFactory, ? extends OneDriveGateFactory>> {

    protected Handler<?, OneDriveSessionFactory<?, ?>> getDeleteBackupHandler() {
        return new DeleteBackupHandler<>();
    }

    protected Handler<?, OneDriveSessionFactory<?, ?>> getBackupHandler() {
        return new BackupHandler();
    }

    protected Handler<?, OneDriveSessionFactory<?, ?>> getOpenHandler() {
        return new OpenHandler();
    }

    protected Handler<?, OneDriveSessionFactory<?, ?>> getListHandler() {
        return new ListHandler();
    }

    protected Handler<?, OneDriveSessionFactory<?, ?>> getRecoveryHandler() {
        return new RecoveryHandler();
    }

    protected Handler<?, OneDriveSessionFactory<?, ?>> getSearchHandler() {
        return new SearchHandler();
    }

    protected Handler<?, OneDriveSessionFactory<?, ?>> getCopyHandler() {
        return new CopyHandler();
    }

    @Override
    public OneDriveSessionFactory<?, ?> createSessionFactory(PrimaryProtocol.Request request,
            SharedResourcesProducer<PrimaryProtocol.Status> resourcesRepository) {
        // Built fresh for each request, so the drive, folder and file counters start over for
        // every session.
        OneDriveSessionFactory<OneDriveDaoFactory, OneDriveGateFactory> sessionFactory = new OneDriveSessionFactory<>(request, resourcesRepository);
        OneDriveGateFactory gateFactory = getBean(OneDriveGateFactory.class);
        // The link runs both ways: gates are built with the session factory as a constructor
        // argument, so the gate factory must hold it before any gate is requested.
        gateFactory.setSessionFactory(sessionFactory);
        sessionFactory.setGateFactory(gateFactory);
        // The DAO factory is set last, after the gate links are in place, and the fully wired
        // factory is returned.
        sessionFactory.setDaoFactory(getBean(OneDriveDaoFactory.class));
        return sessionFactory;
    }
}
