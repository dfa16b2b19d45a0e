/*
 * Null fallbacks: the value comes back unless it is null.
 */
package com.company.product.util;

import java.util.function.Supplier;

public final class CommonUtils {

    private CommonUtils() {
    }

    public static <T> T valueOrDefault(T value, T defaultValue) {
        return value != null ? value : defaultValue;
    }

    /**
     * The supplier runs only when the value is null, so a costly default is not built otherwise.
     */
    public static <T> T valueOrDefault(T value, Supplier<T> fallback) {
        return value != null ? value : fallback.get();
    }

    public static String valueOrEmpty(String value) {
        return valueOrDefault(value, "");
    }
}
