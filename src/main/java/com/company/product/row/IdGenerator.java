package com.company.product.row;

/**
 * Hands out new row ids; a newer id sorts after an older one as a string.
 */
public interface IdGenerator {

    /**
     * Each call must give a new id, since it becomes column 0 of a row.
     */
    String nextId();
}
