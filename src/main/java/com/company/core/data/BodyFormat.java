package com.company.core.data;

/**
 * How a request body is sent: an object as JSON, a JSON string, a file's bytes or a byte array.
 */
public enum BodyFormat {
    /**
     * GateCriteria stores the format next to the body; it stays null until setBody is called.
     */
    OBJECT,
    JSON,
    FILE,
    BYTE_ARRAY
}
