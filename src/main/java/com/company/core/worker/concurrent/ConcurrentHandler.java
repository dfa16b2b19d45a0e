package com.company.core.worker.concurrent;

import com.company.product.exception.CommonException;

/**
 * Work queued for the ConcurrentHandleProcessor workers.
 */
public interface ConcurrentHandler {

    boolean asyncEnabled();

    void executeConcurrentProcess();

    /**
     * An ignorable error is collected and raised after all work is done; any other one fails the
     * worker's run.
     */
    default boolean isIgnorableException(CommonException exception) {
        // By default every error fails the run; nothing is collected to be raised after the work.
        return false;
    }
}
