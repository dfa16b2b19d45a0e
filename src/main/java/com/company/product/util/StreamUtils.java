/*
 * Closes any AutoCloseable quietly: null is skipped, and an exception from close goes to
 * CommonException.ignore instead of being thrown.
 */
package com.company.product.util;

import com.company.product.exception.CommonException;

public final class StreamUtils {

    private StreamUtils() {
    }

    public static void close(AutoCloseable closeable) {
        if (closeable == null) {
            return;
        }
        try {
            closeable.close();
        } catch (Exception ex) {
            CommonException.ignore(ex);
        }
    }
}
