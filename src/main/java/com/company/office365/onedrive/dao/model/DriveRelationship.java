/*
 * Three drive relationship constants, each with a one-character id that Jackson writes as the
 * enum's JSON value.
 */
package com.company.office365.onedrive.dao.model;

import com.fasterxml.jackson.annotation.JsonValue;

public enum DriveRelationship {
    GROUP('G'),
    SITE('S'),
    USER('U');

    private char id;

    DriveRelationship(char id) {
        this.id = id;
    }

    @JsonValue
    public char getId() {
        return id;
    }
}
