/*
 * Describes a drive from the remote API: creator, modifier and owner identities, timestamps,
 * quota, root item, item lists and SharePoint ids, with Lombok accessors for Jackson. Hand-written
 * accessors map the name onto the inherited label and make the item lists null-safe, and toString
 * prints the fields by reflection.
 */
package com.company.office365.onedrive.gate.model.item;

import com.company.office365.outlook.gate.model.item.BaseResponse;
import com.company.office365.outlook.gate.model.item.Identity;
import com.company.product.util.ReflectionUtils;
import com.fasterxml.jackson.annotation.JsonFormat;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import lombok.Getter;
import lombok.Setter;

@Setter
@Getter
public class Drive extends BaseResponse {

	private static final long serialVersionUID = -1980055907978709439L;

	private Identity createdBy;
	/**
	 * Dates are read with this pattern, which has no zone or fractional-second part.
	 */
	@JsonFormat(pattern = "yyyy-MM-dd'T'HH:mm:ss")
	private Timestamp createdDateTime;
	private String description;
	private DriveType driveType;
	private List<DriveItem> following;
	private List<DriveItem> items;
	private Identity lastModifiedBy;
	@JsonFormat(pattern = "yyyy-MM-dd'T'HH:mm:ss")
	private Timestamp lastModifiedDateTime;
	private Identity owner;
	private Quota quota;
	private DriveItem root;
	private SharePoint sharepointIds;
	private List<DriveItem> special;
	private System system;
	private String webUrl;
	private DriveList list;

	/**
	 * No name field exists here; both accessors forward to the BaseResponse label, so name and
	 * label are one value.
	 */
	public String getName() {
		return super.getLabel();
	}

	public void setName(String displayName) {
		super.setLabel(displayName);
	}

	public List<DriveItem> getFollowing() {
		// A null list is replaced by a new ArrayList kept in the field, so callers can add to it
		// and later calls see that same list.
		if (Objects.isNull(following)) {
			following = new ArrayList<>();
		}
		return following;
	}

	public List<DriveItem> getItems() {
		if (Objects.isNull(items)) {
			items = new ArrayList<>();
		}
		return items;
	}

	public List<DriveItem> getSpecial() {
		if (Objects.isNull(special)) {
			special = new ArrayList<>();
		}
		return special;
	}

	@Override
	public String toString() {
		return ReflectionUtils.asString(this);
	}
}
