package com.company.core.handler;

import com.company.core.data.SessionFactory;

/**
 * A handler that keeps its session, also after doHandle returns, and runs children on it.
 */
public abstract class AbstractHandler<R, S extends SessionFactory<?, ?>> implements Handler<R, S> {

    /**
     * Set on each handle call, so one instance serves one session at a time.
     */
    private S sessionFactory;

    @Override
    public R handle(S sessionFactory) {
        this.sessionFactory = sessionFactory;
        return doHandle();
    }

    protected abstract R doHandle();

    protected S getSessionFactory() {
        return sessionFactory;
    }

    /**
     * The child runs on this handler's session, not on a new one.
     */
    protected <T> T handleChild(Handler<T, ? super S> child) {
        return child.handle(getSessionFactory());
    }
}
