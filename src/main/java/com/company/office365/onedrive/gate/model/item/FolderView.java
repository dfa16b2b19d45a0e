package com.company.office365.onedrive.gate.model.item;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;

import lombok.Getter;
import lombok.Setter;

/**
 * How a folder is shown: sort field, direction and view type.
 */
@Getter
@Setter
@JsonIgnoreProperties(ignoreUnknown = true)
public class FolderView implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Unknown properties are skipped on reading, so only these three fields are filled from the
	 * JSON.
	 */
	private SortBy sortBy;
	private SortOrder sortOrder;
	private String viewType;
}
