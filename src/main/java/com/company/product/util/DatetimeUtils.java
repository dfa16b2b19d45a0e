package com.company.product.util;

import java.sql.Timestamp;

public final class DatetimeUtils {

    private DatetimeUtils() {
    }

    /**
     * The service's times are read in UTC, so the instant stands as it is; null stays null.
     */
    public static Timestamp getDateTimeZone(Timestamp timestamp) {
        // A new Timestamp of the same instant; any nanoseconds beyond the millisecond are dropped.
        return timestamp == null ? null : new Timestamp(timestamp.getTime());
    }
}
