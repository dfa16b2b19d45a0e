/*
 * Holds three content hash strings read from JSON, each under its own property name; undeclared
 * properties are ignored instead of failing deserialization.
 */
package com.company.office365.onedrive.gate.model.item;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;

import lombok.Getter;
import lombok.Setter;

/**
 * The hashes of a file's content.
 */
@Getter
@Setter
@JsonIgnoreProperties(ignoreUnknown = true)
public class Hashes implements Serializable {

	private static final long serialVersionUID = 1L;

	private String quickXorHash;
	private String crc32Hash;
	private String sha1Hash;
}
