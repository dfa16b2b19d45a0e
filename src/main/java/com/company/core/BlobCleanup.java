package com.company.core;

import com.company.product.data.BlobPrefix;
import com.company.product.row.Row;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Records which row class, and which of its columns, owns the blobs of a prefix, so that the
 * blobs of removed rows can be deleted.
 */
public final class BlobCleanup {

    /**
     * One handler per row class; a later registration for the same class replaces the earlier one.
     */
    private static final Map<Class<? extends Row>, Handler> HANDLERS = new ConcurrentHashMap<>();

    /**
     * The owner of the blobs of one prefix: the prefix and the column holding the blob name.
     */
    public record Handler(BlobPrefix prefix, int idIndex) {
    }

    private BlobCleanup() {
    }

    /**
     * The name is the blob prefix followed by the kind of blob, as "&lt;prefix&gt;content.blob".
     */
    public static void registerHandler(String blobName, Class<? extends Row> rowClass, int idIndex) {
        // Every prefix that the name starts with puts a handler, so when several match, the last
        // one in enum order wins.
        for (BlobPrefix prefix : BlobPrefix.values()) {
            if (blobName.startsWith(prefix.getPrefix())) {
                HANDLERS.put(rowClass, new Handler(prefix, idIndex));
            }
        }
    }

    public static Map<Class<? extends Row>, Handler> getHandlers() {
        // This is the live map itself, so later registrations show up in it.
        return HANDLERS;
    }
}
