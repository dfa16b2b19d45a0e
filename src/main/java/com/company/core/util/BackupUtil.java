package com.company.core.util;

import com.company.core.data.SessionFactory;

public final class BackupUtil {

    private BackupUtil() {
    }

    /**
     * A synthetic backup is made from stored rows instead of the source; the requests of this
     * back end ask for full and incremental backups, so none is.
     */
    public static boolean isSyntheticType(SessionFactory<?, ?> sessionFactory) {
        // Never depends on the session or its request.
        return false;
    }
}
