/*
 * Groups seven string identifiers read from JSON: list, list item, unique item, site, site URL,
 * tenant and web. An absent property stays null; undeclared ones are ignored.
 */
package com.company.office365.onedrive.gate.model.item;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;

import lombok.Getter;
import lombok.Setter;

/**
 * The SharePoint ids of a drive or item.
 */
@Getter
@Setter
@JsonIgnoreProperties(ignoreUnknown = true)
public class SharePoint implements Serializable {

	private static final long serialVersionUID = 1L;

	private String listId;
	private String listItemId;
	private String listItemUniqueId;
	private String siteId;
	private String siteUrl;
	private String tenantId;
	private String webId;
}
