/*
 * Sort fields, each serialized by Jackson as its id; CREATED is sent as takenOrCreatedDateTime and
 * modified as lastModifiedDateTime.
 */
package com.company.office365.onedrive.gate.model.item;

import com.fasterxml.jackson.annotation.JsonValue;

import lombok.AllArgsConstructor;
import lombok.Getter;

@AllArgsConstructor
public enum SortBy {

    DEFAULT("default"),
    NAME("name"),
    TYPE("type"),
    SIZE("size"),
    CREATED("takenOrCreatedDateTime"),
    modified("lastModifiedDateTime"),
    SEQUENCE("sequence");

    @Getter
    @JsonValue
    private String id;


}
