/*
 * Folder facet of an item: its child count, boxed so an absent count stays null, and a view
 * setting, with Lombok accessors.
 */
package com.company.office365.onedrive.gate.model.item;

import com.company.office365.outlook.gate.model.item.BaseResponse;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class Folder extends BaseResponse {

	private static final long serialVersionUID = -958351761298965195L;

	private Long childCount;

	private FolderView view;
}
