package com.company.product.api.plugin.factory.services.notification;

/**
 * Notifications for the host; ID names each warning kind.
 */
public interface NotificationService {

    /**
     * error276: content not downloaded after retries; error287: item not found; error302: file
     * not found or forbidden; error390: upload refused during recovery.
     */
    enum ID {
        /**
         * Declared in the numeric order of their names, so ordinal() follows that order.
         */
        error276,
        error287,
        error302,
        error390
    }
}
