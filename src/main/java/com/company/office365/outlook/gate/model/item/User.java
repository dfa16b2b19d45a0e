/*
 * Holds the name and email that Jackson reads from one entry of an identity set, ignoring any
 * other JSON fields.
 */
package com.company.office365.outlook.gate.model.item;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;

import lombok.Getter;
import lombok.Setter;

/**
 * A user or group of an identity set.
 */
@Getter
@Setter
@JsonIgnoreProperties(ignoreUnknown = true)
public class User implements Serializable {

    private static final long serialVersionUID = 1L;

    private String displayName;
    private String email;
}
