/*
 * Sleeps and waits for futures, turning checked interruption and execution failures into
 * CommonException. On interruption the thread's interrupt flag is set again before throwing, so
 * callers further up can still see it.
 */
package com.company.product.util;

import com.company.product.exception.CommonException;

import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

public final class ThreadUtils {

    private ThreadUtils() {
    }

    public static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException ex) {
            Thread.currentThread().interrupt();
            throw CommonException.build(ex);
        }
    }

    public static void sleep(long amount, TimeUnit unit) {
        sleep(unit.toMillis(amount));
    }

    /**
     * Waits for the future; its failure is thrown as a CommonException.
     */
    public static void waitCompleteFuture(Future<?> future) {
        try {
            future.get();
        } catch (InterruptedException ex) {
            Thread.currentThread().interrupt();
            throw CommonException.build(ex);
        } catch (ExecutionException ex) {
            // The task's own exception, not the ExecutionException that wraps it, is what gets
            // cast into CommonException.
            throw CommonException.cast(ex.getCause());
        }
    }

    /**
     * Waits for every future before the first failure is thrown.
     */
    public static void waitCompleteFutures(List<Future<?>> futures) {
        CommonException failure = null;
        for (Future<?> future : futures) {
            try {
                waitCompleteFuture(future);
            } catch (CommonException ex) {
                // Only the first failure in list order is kept and later ones are dropped, but
                // every future is still awaited before anything is thrown.
                failure = failure == null ? ex : failure;
            }
        }
        if (failure != null) {
            throw failure;
        }
    }
}
