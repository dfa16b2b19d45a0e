/*
 * Drive kinds, each written and read by Jackson as its id string, so DOCUMENT_LIBRARY travels as
 * documentLibrary.
 */
package com.company.office365.onedrive.gate.model.item;

import com.fasterxml.jackson.annotation.JsonValue;

import lombok.AllArgsConstructor;
import lombok.Getter;

@AllArgsConstructor
public enum DriveType {

	PERSONAL("personal"),
	DOCUMENT_LIBRARY("documentLibrary"),
	BUSINESS("business");

	@Getter
	@JsonValue
	private String id;

}
