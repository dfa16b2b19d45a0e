/*
 * Caches one DAO per class for the current session and makes it on first request. Reflection
 * builds DAOs that have a no-argument constructor, and each AbstractDao among them gets the
 * session and has its table created at once. FileDao and SystemDao take the session in their
 * constructors instead. Replacing the session clears the cache, so later calls build DAOs bound to
 * the new session.
 */
package com.company.core.dao;

import com.company.core.data.SessionFactory;
import com.company.product.exception.CommonException;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;

/**
 * The DAOs of one session: each class is made once, works on the session's repository, and its
 * table is created when the DAO is first made.
 */
public class DaoFactory {

    /**
     * A plain HashMap, guarded by the synchronized instance and setSessionFactory methods.
     */
    private final Map<Class<?>, Object> instances = new HashMap<>();
    private SessionFactory<?, ?> sessionFactory;

    public synchronized void setSessionFactory(SessionFactory<?, ?> sessionFactory) {
        this.sessionFactory = sessionFactory;
        instances.clear();
    }

    protected <T> T getInstance(Class<T> type) {
        return instance(type, () -> {
            try {
                T instance = type.getDeclaredConstructor().newInstance();
                if (instance instanceof AbstractDao<?> dao) {
                    dao.setSessionFactory(sessionFactory);
                    // The table is created when the DAO is first made, so its queries never meet a
                    // missing table. getSystemDao re-enters the synchronized instance method,
                    // which works because Java monitors are reentrant.
                    getSystemDao().ensureTable(dao.getEmptyRow());
                }
                return instance;
            } catch (ReflectiveOperationException ex) {
                throw CommonException.build(ex);
            }
        });
    }

    private synchronized <T> T instance(Class<T> type, Supplier<T> creator) {
        // A separate get and put, rather than HashMap.computeIfAbsent, lets a creator request
        // other DAOs, as getInstance does with getSystemDao, without modifying the map during its
        // own computation.
        Object instance = instances.get(type);
        if (instance == null) {
            instance = creator.get();
            instances.put(type, instance);
        }
        return type.cast(instance);
    }

    public PointDao getPointDao() {
        return getInstance(PointDao.class);
    }

    public ObjectDao getObjectDao() {
        return getInstance(ObjectDao.class);
    }

    public PointAttributeDao getPointAttributeDao() {
        return getInstance(PointAttributeDao.class);
    }

    public FileDao getFileDao() {
        return instance(FileDao.class, () -> new FileDao(sessionFactory));
    }

    public SystemDao getSystemDao() {
        return instance(SystemDao.class, () -> new SystemDao(sessionFactory));
    }
}
