package com.company.office365.outlook.gate.model.item;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

import java.io.Serializable;

import lombok.Getter;
import lombok.Setter;

/**
 * The common part of Graph objects: the id, the display label (each subclass maps it to its own
 * JSON name) and the error of a failed call. Unknown JSON fields are ignored, null ones not
 * written.
 */
@Getter
@Setter
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class BaseResponse implements Serializable {

    private static final long serialVersionUID = 1L;

    private String id;
    /**
     * Kept out of this class's JSON; each subclass maps the label to its own JSON name, so the
     * base never reads or writes it.
     */
    @JsonIgnore
    private String label;
    private Error error;
}
