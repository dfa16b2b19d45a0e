package com.company.office365.outlook.gate.model.item;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;

import lombok.Getter;
import lombok.Setter;

/**
 * The "error" of a failed Graph call: code and message.
 */
@Getter
@Setter
@JsonIgnoreProperties(ignoreUnknown = true)
public class Error implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Null when the JSON lacks the field; other fields of the error are ignored.
     */
    private String code;
    private String message;
}
