/*
 * Carries total and used byte counts as nullable Longs, so a value missing from the JSON stays
 * null rather than becoming zero.
 */
package com.company.office365.onedrive.gate.model.item;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;

import lombok.Getter;
import lombok.Setter;

/**
 * The storage of a drive in bytes.
 */
@Getter
@Setter
@JsonIgnoreProperties(ignoreUnknown = true)
public class Quota implements Serializable {

	private static final long serialVersionUID = 1L;

	private Long total;
	private Long used;
}
