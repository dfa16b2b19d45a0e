/*
 * The two sort directions, each written and read by Jackson as its lowercase id string.
 */
package com.company.office365.onedrive.gate.model.item;

import com.fasterxml.jackson.annotation.JsonValue;

import lombok.AllArgsConstructor;
import lombok.Getter;

@AllArgsConstructor
public enum SortOrder {

    ASCENDING("ascending"),
    DESCENDING("descending");

    @Getter
    @JsonValue
    private String id;
}
