package com.company.core.gate;

import java.util.List;

/**
 * Pages of a listing, one page per call of next.
 */
public interface IteratorGate<T> {

    /**
     * Callers check this before each call of next.
     */
    boolean hasNext();

    /**
     * The next page, as a list the caller may change.
     */
    List<T> next();
}
