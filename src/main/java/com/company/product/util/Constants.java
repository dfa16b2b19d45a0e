/*
 * Millisecond durations, e.g. ten seconds = 10 * 1000 = 10000 ms.
 */
package com.company.product.util;

public final class Constants {

    public static final long MILLIS_IN_SECOND = 1000L;
    public static final long MILLIS_IN_TEN_SECONDS = 10 * MILLIS_IN_SECOND;

    private Constants() {
    }
}
