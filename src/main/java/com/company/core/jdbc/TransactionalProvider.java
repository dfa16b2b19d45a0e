package com.company.core.jdbc;

import com.company.core.data.SessionFactory;

import org.springframework.jdbc.datasource.DataSourceTransactionManager;
import org.springframework.transaction.support.TransactionTemplate;

/**
 * Runs work in one transaction on the session's repository; a call inside another joins it.
 */
public final class TransactionalProvider {

    private TransactionalProvider() {
    }

    public static void wrap(Runnable work, SessionFactory<?, ?> sessionFactory) {
        // Each call makes a new manager on the same data source, so a nested call finds the bound
        // connection and joins the outer transaction. A RuntimeException from the work rolls it
        // back.
        new TransactionTemplate(new DataSourceTransactionManager(sessionFactory.getDaoFactory().getSystemDao().getDataSource()))
                .executeWithoutResult(status -> work.run());
    }
}
