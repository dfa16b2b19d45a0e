package com.company.core.util;

import org.springframework.http.HttpHeaders;

public final class RestUtil {

    private static final int BASE_TIMEOUT_MILLIS = 30_000;
    private static final int DEFAULT_RETRY_AFTER_SECONDS = 1;

    private RestUtil() {
    }

    /**
     * The timeout in milliseconds grows with the attempt number.
     */
    public static int getTimeoutByAttempt(int attempt) {
        // Attempt 0 gives 30 s, 1 gives 60 s, 2 gives 90 s. Beyond attempt 71581 the product
        // overflows int.
        return BASE_TIMEOUT_MILLIS * (attempt + 1);
    }

    /**
     * The Retry-After header in seconds, 1 when there is none.
     */
    public static int getRetryAfter(HttpHeaders headers) {
        return getRetryAfter(headers == null ? null : headers.getFirst(HttpHeaders.RETRY_AFTER));
    }

    public static int getRetryAfter(String value) {
        try {
            // Only whole seconds are read, so " 5 " gives 5. A date value or other text gives 1,
            // and negative numbers pass through unchanged.
            return value == null ? DEFAULT_RETRY_AFTER_SECONDS : Integer.parseInt(value.trim());
        } catch (NumberFormatException ex) {
            return DEFAULT_RETRY_AFTER_SECONDS;
        }
    }
}
