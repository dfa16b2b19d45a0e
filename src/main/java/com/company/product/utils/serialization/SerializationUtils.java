/*
 * Holds one default-configured Gson that all callers share through getSharedGsonInstance.
 */
package com.company.product.utils.serialization;

import com.google.gson.Gson;

public final class SerializationUtils {

    private static final Gson GSON = new Gson();

    private SerializationUtils() {
    }

    public static Gson getSharedGsonInstance() {
        return GSON;
    }
}
