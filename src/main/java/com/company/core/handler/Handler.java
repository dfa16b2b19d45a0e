package com.company.core.handler;

import com.company.core.data.SessionFactory;

/**
 * One piece of a job, run on a session.
 */
public interface Handler<R, S extends SessionFactory<?, ?>> {

    /**
     * Runs on the given session; AbstractHandler keeps that session for its children.
     */
    R handle(S sessionFactory);
}
