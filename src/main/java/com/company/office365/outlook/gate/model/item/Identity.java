package com.company.office365.outlook.gate.model.item;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;

import lombok.Getter;
import lombok.Setter;

/**
 * A Graph identity set: who created, changed or owns something.
 */
@Getter
@Setter
@JsonIgnoreProperties(ignoreUnknown = true)
public class Identity implements Serializable {

    private static final long serialVersionUID = 1L;

    private User user;
    /**
     * A group reuses User, since it carries the same display name and email.
     */
    private User group;
}
