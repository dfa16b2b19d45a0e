package com.company.office365.util;

import com.company.core.ApplicationContextProvider;
import com.company.core.data.GateCriteria;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

public final class Office365Util {

    private static final DateTimeFormatter RENAME_SUFFIX = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS");

    private Office365Util() {
    }

    /**
     * The Graph v1.0 base, from the "office365.graph.url" setting.
     */
    public static String getGraphUrl() {
        return ApplicationContextProvider.getProperty("office365.graph.url", String.class, "https://graph.microsoft.com/v1.0");
    }

    public static GateCriteria createCriteriaV1(String path) {
        // A path that starts with "/" yields a double slash after the join.
        return GateCriteria.create(String.join("/", getGraphUrl(), path));
    }

    /**
     * The same with the page size of a listing.
     */
    public static GateCriteria createCriteriaV1(String path, int pageSize) {
        return createCriteriaV1(path).setParam("$top", String.valueOf(pageSize));
    }

    /**
     * A new name: the base name with the present time appended, the base cut so that the whole
     * stays within maxLength.
     */
    public static String rename(String baseName, int maxLength) {
        String suffix = " (" + LocalDateTime.now().format(RENAME_SUFFIX) + ")";
        // The suffix is always 26 characters, so maxLength 30 keeps "Repo" of "Report"; below 26
        // the base is dropped and the result is longer than maxLength.
        return baseName.substring(0, Math.min(baseName.length(), Math.max(0, maxLength - suffix.length()))) + suffix;
    }
}
