/*
 * Runs a consumer loop over a queue that producers fill. Each pass polls for one item, then drains
 * up to batchSize - 1 more into a batch and passes it to process. The loop ends only once the
 * producer has set the finished flag and the queue is empty.
 */
package com.company.core.handler;

import com.company.core.data.SessionFactory;
import com.company.product.exception.CommonException;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Drains a queue in batches of up to batchSize items until the finished flag is set and the
 * queue is empty; pollMillis is how long it waits for an item before it checks for abort again.
 * Several threads may run one instance.
 */
public abstract class BulkProcess<T> implements Runnable {

    private static final long DEFAULT_POLL_MILLIS = 1000L;
    private static final long POLL_SLICE_MILLIS = 100L;

    private final SessionFactory<?, ?> sessionFactory;
    private final BlockingQueue<T> queue;
    private final AtomicBoolean finished;
    private final int batchSize;
    private final long pollMillis;

    protected BulkProcess(SessionFactory<?, ?> sessionFactory, BlockingQueue<T> queue, AtomicBoolean finished,
                          int batchSize, long pollMillis) {
        this.sessionFactory = sessionFactory;
        this.queue = queue;
        this.finished = finished;
        this.batchSize = batchSize;
        this.pollMillis = pollMillis;
    }

    protected BulkProcess(SessionFactory<?, ?> sessionFactory, BlockingQueue<T> queue, AtomicBoolean finished, int batchSize) {
        this(sessionFactory, queue, finished, batchSize, DEFAULT_POLL_MILLIS);
    }

    protected abstract void process(List<T> batch);

    @Override
    public void run() {
        while (true) {
            sessionFactory.isAborted();
            T item = null;
            try {
                // With the default pollMillis of 1000 and slices of 100, this makes at most 10
                // polls before the outer loop runs again, and it stops early once isDone holds.
                for (long waited = 0; item == null && waited < pollMillis && !isDone(); waited += POLL_SLICE_MILLIS) {
                    item = queue.poll(POLL_SLICE_MILLIS, TimeUnit.MILLISECONDS);
                }
            } catch (InterruptedException ex) {
                // Restores the interrupt flag before rethrowing, so code further up can still see
                // that the thread was interrupted.
                Thread.currentThread().interrupt();
                throw CommonException.build(ex);
            }
            if (item == null) {
                // A wait that got no item ends the run only when no more input can come; otherwise
                // the loop polls again.
                if (isDone()) {
                    return;
                }
                continue;
            }
            List<T> batch = new ArrayList<>();
            batch.add(item);
            // The first item is already in the batch, so this caps it at batchSize; with batchSize
            // 50, that is 1 polled plus up to 49 drained.
            queue.drainTo(batch, batchSize - 1);
            process(batch);
        }
    }

    private boolean isDone() {
        // Both checks are needed: items may still be queued when the flag is set, and they must be
        // processed first.
        return finished.get() && queue.isEmpty();
    }
}
