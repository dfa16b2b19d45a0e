/*
 * Adapts handlers with no result: doHandle runs voidHandle, then returns null to the caller.
 */
package com.company.core.handler;

import com.company.core.data.SessionFactory;

public abstract class AbstractVoidHandler<S extends SessionFactory<?, ?>> extends AbstractHandler<Void, S> {

    @Override
    protected Void doHandle() {
        voidHandle();
        return null;
    }

    protected abstract void voidHandle();
}
