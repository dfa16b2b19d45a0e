package com.company.office365.onedrive.gate.model.item;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;

import lombok.Getter;
import lombok.Setter;

/**
 * Where an item sits: its drive and its parent item.
 */
@Getter
@Setter
@JsonIgnoreProperties(ignoreUnknown = true)
public class ItemReference implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * The backup handler reads this as the parent item's id and compares it with the root's id.
	 */
	private String id;
}
