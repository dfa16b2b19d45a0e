/*
 * Holds a file facet: its MIME type kept as a Spring MediaType, and its hashes. setMimeType parses
 * a string into the MediaType and getMimeType turns it back into a type/subtype string, while
 * getMediaType is marked for Jackson to ignore.
 */
package com.company.office365.onedrive.gate.model.item;

import com.company.office365.outlook.gate.model.item.BaseResponse;
import com.company.product.util.StringUtils;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Objects;

import org.springframework.http.MediaType;

import lombok.Getter;

@Getter
public class File extends BaseResponse {

	private static final long serialVersionUID = -958351761298965195L;

	@JsonProperty("mimeType")
	private MediaType mediaType;

	@JsonIgnore
	public MediaType getMediaType() {
		return mediaType;
	}

	public String getMimeType() {
		if (Objects.isNull(mediaType)) {
			return null;
		}
		// Parameters are dropped: text/plain;charset=UTF-8 comes back as text/plain.
		return String.join("/", mediaType.getType(), mediaType.getSubtype());
	}

	public void setMimeType(String mimeType) {
		// Empty input leaves the media type unchanged, and a string that MediaType.valueOf rejects
		// is swallowed the same way.
		if (StringUtils.isEmpty(mimeType)) {
			return;
		}
		try {
			setMediaType(MediaType.valueOf(mimeType));
		} catch (Exception ignored) {
		}
	}

	public void setMediaType(MediaType mediaType) {
		this.mediaType = mediaType;
	}

	//Crytographic properties of the file
	private Hashes hashes;

	public Hashes getHashes() {
		return hashes;
	}

	public void setHashes(Hashes hashes) {
		this.hashes = hashes;
	}

}
