/*
 * Turns one request into a status: handle creates the session, picks a handler by the request's
 * action and runs it on that session, then builds the status the session collected. Every handler
 * getter throws an unsupported error unless a subclass overrides it. That throw happens inside the
 * try, so an unsupported action ends as the status error like any other runtime failure.
 */
package com.company.core.entry;

import com.company.core.ApplicationContextProvider;
import com.company.core.data.SessionFactory;
import com.company.core.handler.Handler;
import com.company.product.exception.CommonException;
import com.company.util.resources.SharedResourcesProducer;
import com.nakivo.nbr.controller.remote.protocol.PrimaryProtocol;

/**
 * Serves the requests of one entry type: a session for the request, the handler of its action,
 * and the session's status back; a failure becomes the status error.
 */
public abstract class AbstractEntry<S extends SessionFactory<?, ?>> {

    public abstract S createSessionFactory(PrimaryProtocol.Request request,
                                           SharedResourcesProducer<PrimaryProtocol.Status> resourcesRepository);

    public static <T> T getBean(Class<T> type) {
        return ApplicationContextProvider.getBean(type);
    }

    protected Handler<?, S> getBackupHandler() {
        throw CommonException.unsupported();
    }

    protected Handler<?, S> getDeleteBackupHandler() {
        throw CommonException.unsupported();
    }

    protected Handler<?, S> getOpenHandler() {
        throw CommonException.unsupported();
    }

    protected Handler<?, S> getListHandler() {
        throw CommonException.unsupported();
    }

    protected Handler<?, S> getSearchHandler() {
        throw CommonException.unsupported();
    }

    protected Handler<?, S> getRecoveryHandler() {
        throw CommonException.unsupported();
    }

    protected Handler<?, S> getCopyHandler() {
        throw CommonException.unsupported();
    }

    public PrimaryProtocol.Status handle(PrimaryProtocol.Request request,
                                         SharedResourcesProducer<PrimaryProtocol.Status> resourcesRepository) {
        // Created outside the try, so a failure here is not turned into a status and leaves
        // handle.
        S sessionFactory = createSessionFactory(request, resourcesRepository);
        try {
            Handler<?, S> handler = switch (request.getAction()) {
                case BACKUP -> getBackupHandler();
                case DELETE_BACKUP -> getDeleteBackupHandler();
                case OPEN -> getOpenHandler();
                case LIST -> getListHandler();
                case SEARCH -> getSearchHandler();
                case RECOVERY -> getRecoveryHandler();
                case COPY -> getCopyHandler();
            };
            handler.handle(sessionFactory);
        } catch (RuntimeException th) {
            CommonException ex = CommonException.cast(th);
            sessionFactory.error("Request failed", ex);
            // Warnings added before the failure stay in the status next to this error.
            sessionFactory.getStatus().setError(PrimaryProtocol.Status.Error.newBuilder()
                    .setId(ex.getId())
                    .setCode(ex.getCode().name())
                    .setMessage(String.valueOf(ex.getMessage()))
                    .setDescription(ex.getDescription()));
        }
        // Built on each path, so the caller gets the warnings, details and any error in one
        // message.
        return sessionFactory.getStatus().build();
    }
}
