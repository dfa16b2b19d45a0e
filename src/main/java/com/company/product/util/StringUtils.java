package com.company.product.util;

import java.util.Objects;

public final class StringUtils {

    private StringUtils() {
    }

    public static boolean isEmpty(String value) {
        return value == null || value.isEmpty();
    }

    public static boolean notEmpty(String value) {
        return !isEmpty(value);
    }

    /**
     * Null becomes the default; the result is cut to at most maxLength characters.
     */
    public static String correctValue(String value, String defaultValue, int maxLength) {
        // If both value and defaultValue are null, requireNonNullElse throws NullPointerException.
        String result = Objects.requireNonNullElse(value, defaultValue);
        // "abcdef" with maxLength 4 gives "abcd"; a negative maxLength makes substring throw.
        return result.length() > maxLength ? result.substring(0, maxLength) : result;
    }

    public static String wrap(String value, String wrapper) {
        return wrapper + value + wrapper;
    }

    public static String wrap(String prefix, String value, String suffix) {
        return prefix + value + suffix;
    }

    public static String wrapRoundBrackets(String value) {
        return wrap("(", value, ")");
    }

    public static String removeSlashPrefix(String value) {
        // Only one leading slash goes: "//a" becomes "/a".
        return value.startsWith("/") ? value.substring(1) : value;
    }

    /**
     * A blob prefix as one folder name: every character other than a letter, digit, "-" or "_"
     * becomes "_", and trailing ones are dropped.
     */
    public static String getCorrectedBlobPrefix(String prefix) {
        // "my folder/" becomes "my_folder_" and then "my_folder". Non-ASCII letters are replaced
        // too.
        return prefix.replaceAll("[^A-Za-z0-9_-]", "_").replaceAll("_+$", "");
    }
}
