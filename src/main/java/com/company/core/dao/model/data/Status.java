package com.company.core.dao.model.data;

import com.fasterxml.jackson.annotation.JsonValue;

/**
 * The state of a row version in a point; stored as its one-letter code.
 */
public enum Status {
    ACTIVE('A'),
    MODIFY('M'),
    DELETE('D');

    private final char code;

    Status(char code) {
        this.code = code;
    }

    /**
     * Jackson writes each constant as its code, e.g. DELETE as "D".
     */
    @JsonValue
    public char getCode() {
        return code;
    }
}
