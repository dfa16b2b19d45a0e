package com.company.core.log;

import java.util.Arrays;
import java.util.stream.Collectors;

/**
 * Renders objects of one type for the session log.
 */
public abstract class Log<T> {

    public abstract String toString(T object);

    protected String concat(Object... parts) {
        // Parts are joined with one space; a null part renders as "null".
        return Arrays.stream(parts).map(String::valueOf).collect(Collectors.joining(" "));
    }
}
