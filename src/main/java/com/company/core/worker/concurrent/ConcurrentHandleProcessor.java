/*
 * Runs as one consumer of a queue of handlers. It polls every 100 ms, runs each handler it gets,
 * and sorts the RuntimeExceptions by the handler's own isIgnorableException test. failure keeps
 * only this worker's first non-ignorable error, which is logged and rethrown after the loop. The
 * ignorable list is passed in from outside, so other workers may add to it at the same time.
 */
package com.company.core.worker.concurrent;

import com.company.core.data.SessionFactory;
import com.company.product.exception.CommonException;

import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * A worker that runs queued handlers until the finished flag is set and the queue is empty.
 * Ignorable errors go to the shared list; the first other error is thrown once the queue is
 * drained, so the other items are still done.
 */
public class ConcurrentHandleProcessor implements Runnable {

    private final SessionFactory<?, ?> sessionFactory;
    private final BlockingQueue<? extends ConcurrentHandler> queue;
    private final AtomicBoolean finished;
    private final List<CommonException> ignorableExceptions;

    public ConcurrentHandleProcessor(SessionFactory<?, ?> sessionFactory, BlockingQueue<? extends ConcurrentHandler> queue,
                                     AtomicBoolean finished, List<CommonException> ignorableExceptions) {
        this.sessionFactory = sessionFactory;
        this.queue = queue;
        this.finished = finished;
        this.ignorableExceptions = ignorableExceptions;
    }

    @Override
    public void run() {
        CommonException failure = null;
        while (true) {
            ConcurrentHandler handler;
            try {
                // The short timeout lets the loop check the finished flag about every 100 ms even
                // when the queue stays empty.
                handler = queue.poll(100, TimeUnit.MILLISECONDS);
            } catch (InterruptedException ex) {
                Thread.currentThread().interrupt();
                // An interrupt ends this worker at once, and a failure it has kept so far is not
                // thrown.
                throw CommonException.build(ex);
            }
            if (handler == null) {
                if (finished.get() && queue.isEmpty()) {
                    break;
                }
                continue;
            }
            try {
                handler.executeConcurrentProcess();
            } catch (RuntimeException th) {
                CommonException ex = CommonException.cast(th);
                if (handler.isIgnorableException(ex)) {
                    ignorableExceptions.add(ex);
                } else {
                    sessionFactory.error("Concurrent work failed", ex);
                    // Only the first error is kept for the rethrow; later ones are just logged,
                    // and processing goes on.
                    failure = failure == null ? ex : failure;
                }
            }
        }
        if (failure != null) {
            // Thrown only after the queue is drained and finished is set, so one failure does not
            // stop the remaining handlers.
            throw failure;
        }
    }
}
