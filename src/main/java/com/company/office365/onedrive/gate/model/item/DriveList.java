/*
 * A serializable holder of one id string bound from JSON; unknown properties are skipped, and
 * Lombok generates its getter and setter.
 */
package com.company.office365.onedrive.gate.model.item;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;

import lombok.Getter;
import lombok.Setter;

/**
 * The SharePoint list behind a drive.
 */
@Getter
@Setter
@JsonIgnoreProperties(ignoreUnknown = true)
public class DriveList implements Serializable {

	private static final long serialVersionUID = 1L;

	private String id;
}
