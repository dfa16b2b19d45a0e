/*
 * Hands out one gate object per class for a session, creating it by reflection on first request
 * and caching it after.
 */
package com.company.core.gate;

import com.company.core.data.SessionFactory;
import com.company.product.exception.CommonException;

import java.lang.reflect.Constructor;
import java.util.HashMap;
import java.util.Map;

/**
 * Builds the gates of one session; each gate class is made once, with the session handed to its
 * constructor.
 */
public class GateFactory {

    private final Map<Class<?>, Object> instances = new HashMap<>();
    private SessionFactory<?, ?> sessionFactory;

    public void setSessionFactory(SessionFactory<?, ?> sessionFactory) {
        this.sessionFactory = sessionFactory;
    }

    /**
     * Synchronized, so two threads asking for the same class at once still get a single instance.
     */
    protected synchronized <T> T getInstance(Class<T> type) {
        Object instance = instances.get(type);
        if (instance == null) {
            try {
                for (Constructor<?> constructor : type.getConstructors()) {
                    // A public constructor qualifies when its one parameter accepts this session.
                    // With no session set, isInstance fails for every constructor and the call
                    // throws.
                    if (constructor.getParameterCount() == 1
                            && constructor.getParameterTypes()[0].isInstance(sessionFactory)) {
                        instance = constructor.newInstance(sessionFactory);
                    }
                }
            } catch (ReflectiveOperationException ex) {
                throw CommonException.build(ex);
            }
            if (instance == null) {
                throw CommonException.build("No session constructor in %s", type.getName());
            }
            // Only successful creations are cached; a class that failed is tried again on the next
            // call.
            instances.put(type, instance);
        }
        return type.cast(instance);
    }
}
