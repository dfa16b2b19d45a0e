package com.company.product.util;

import com.company.product.exception.CommonException;

import java.util.concurrent.BlockingQueue;

public final class QueueUtils {

    private QueueUtils() {
    }

    /**
     * Blocks until the queue takes the item; nothing is dropped.
     */
    public static <T> void offer(T item, BlockingQueue<T> queue) {
        try {
            queue.put(item);
        } catch (InterruptedException ex) {
            // Restores the interrupt flag, which was cleared when the exception was thrown, before
            // rethrowing unchecked.
            Thread.currentThread().interrupt();
            throw CommonException.build(ex);
        }
    }
}
