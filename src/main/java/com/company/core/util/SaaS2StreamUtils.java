package com.company.core.util;

import com.company.core.data.SessionFactory;

public final class SaaS2StreamUtils {

    private SaaS2StreamUtils() {
    }

    /**
     * The prepared-blob area of the repository, apart from the stored blobs.
     */
    public static String getBlobPath(SessionFactory<?, ?> sessionFactory) {
        // A repository of "/repo" gives "/repo/prepared"; the separator is always "/".
        return String.join("/", RepositoryUtil.getRepositoryPath(sessionFactory), "prepared");
    }
}
