/*
 * Models one file, folder or package entry from the remote API: identities, timestamps, size,
 * URLs, tags, its parent and facet objects. The name lives in the inherited label. Facets without
 * a typed model stay raw Objects; isContainer and isOneNotePackage read the package facet to
 * single out OneNote notebooks, and isMalware only checks whether a malware facet arrived.
 */
package com.company.office365.onedrive.gate.model.item;

import com.company.office365.outlook.gate.model.item.BaseResponse;
import com.company.office365.outlook.gate.model.item.Identity;
import com.fasterxml.jackson.annotation.JsonFormat;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.sql.Timestamp;
import java.util.HashMap;
import java.util.Objects;

public class DriveItem extends BaseResponse {

	private static final long serialVersionUID = -5572593475285173660L;

	/**
	 * The JSON key carries a prefix that no Java identifier can hold, so the annotation binds it
	 * to this field.
	 */
	@JsonProperty(value = "@microsoft.graph.downloadUrl")
	private String downloadUrl;

	private Identity createdBy;

	@JsonFormat(pattern = "yyyy-MM-dd'T'HH:mm:ss")
	private Timestamp createdDateTime;
	@JsonFormat(pattern = "yyyy-MM-dd'T'HH:mm:ss")
	private Timestamp lastModifiedDateTime;
	/**
	 * Boxed so an absent size stays null instead of 0.
	 */
	private Long size;

	private SharePoint sharepointIds;

	private Identity lastModifiedBy;

	private String webDavUrl;
	private String webUrl;
	private String eTag;
	private String cTag;
	private String description;

	private DriveItem root;

	private File file;
	private Folder folder;
	private ItemReference parentReference;

	/**
	 * Untyped facets: Jackson fills each with whatever the JSON holds, a map for a JSON object, so
	 * any reader must cast, as isContainer does.
	 */
	private Object video;
	private Object specialFolder;
	private Object shared;
	private Object searchResult;
	private Object remoteItem;
	private Object publication;
	private Object photo;
	private Object location;
	private Object image;
	private Object fileSystemInfo;
	private Object deleted;
	private Object audio;
	private Object content;

	/**
	 * package is a Java keyword, so this facet is stored as pkg.
	 */
	@JsonProperty("package")
	private Object pkg;

	private final static String ONE_NOTE = "oneNote";

	public String getName() {
		return super.getLabel();
	}

	public void setName(String displayName) {
		super.setLabel(displayName);
	}

	public String getDownloadUrl() {
		return downloadUrl;
	}

	public void setDownloadUrl(String downloadUrl) {
		this.downloadUrl = downloadUrl;
	}

	public Identity getCreatedBy() {
		return createdBy;
	}

	public void setCreatedBy(Identity createdBy) {
		this.createdBy = createdBy;
	}

	public Timestamp getCreatedDateTime() {
		return createdDateTime;
	}

	public void setCreatedDateTime(Timestamp createdDateTime) {
		this.createdDateTime = createdDateTime;
	}

	public Timestamp getLastModifiedDateTime() {
		return lastModifiedDateTime;
	}

	public void setLastModifiedDateTime(Timestamp lastModifiedDateTime) {
		this.lastModifiedDateTime = lastModifiedDateTime;
	}

	public Long getSize() {
		return size;
	}

	public void setSize(Long size) {
		this.size = size;
	}

	public SharePoint getSharepointIds() {
		return sharepointIds;
	}

	public void setSharepointIds(SharePoint sharepointIds) {
		this.sharepointIds = sharepointIds;
	}

	public Identity getLastModifiedBy() {
		return lastModifiedBy;
	}

	public void setLastModifiedBy(Identity lastModifiedBy) {
		this.lastModifiedBy = lastModifiedBy;
	}

	public String getWebDavUrl() {
		return webDavUrl;
	}

	public void setWebDavUrl(String webDavUrl) {
		this.webDavUrl = webDavUrl;
	}

	public String getWebUrl() {
		return webUrl;
	}

	public void setWebUrl(String webUrl) {
		this.webUrl = webUrl;
	}

	/**
	 * Named geteTag rather than getETag so the derived property name is eTag, matching the field.
	 */
	public String geteTag() {
		return eTag;
	}

	public void seteTag(String eTag) {
		this.eTag = eTag;
	}

	public String getcTag() {
		return cTag;
	}

	public void setcTag(String cTag) {
		this.cTag = cTag;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public DriveItem getRoot() {
		return root;
	}

	public void setRoot(DriveItem root) {
		this.root = root;
	}

	public File getFile() {
		return file;
	}

	public void setFile(File file) {
		this.file = file;
	}

	public Folder getFolder() {
		return folder;
	}

	public void setFolder(Folder folder) {
		this.folder = folder;
	}

	/**
	 * 因为微软在文件夹下面的ONE_NOTE比较特别，所以需要在这里判断一下是不是 一个ONE_NOTE包
	 */
	public boolean isContainer() {
		// A package facet, when present, decides alone: type oneNote gives true, any other or
		// missing type gives false, even if a folder facet is also set. Without a package, a
		// non-null folder means a container.
		if (Objects.nonNull(pkg)) {
			@SuppressWarnings("all")
			String packageType = (String) ((HashMap) pkg).getOrDefault("type", "");
			switch (packageType) {
			case ONE_NOTE:
				return true;
			default:
				return false;
			}
		} else {
			return Objects.nonNull(folder);
		}
	}

	/**
	 * Same package test as isContainer, but without a package the answer is false whatever the
	 * folder facet holds.
	 */
	public boolean isOneNotePackage() {
		if (Objects.nonNull(pkg)) {
			@SuppressWarnings("all")
			String packageType = (String) ((HashMap) pkg).getOrDefault("type", "");
			switch (packageType) {
			case ONE_NOTE:
				return true;
			default:
				return false;
			}
		} else {
			return false;
		}
	}

	public ItemReference getParentReference() {
		return parentReference;
	}

	public void setParentReference(ItemReference parentReference) {
		this.parentReference = parentReference;
	}

	private Object malware;

	/**
	 * True for any non-null malware value; its content is not read.
	 */
	public boolean isMalware() {
		return malware != null;
	}

	public void setMalware(Object malware) {
		this.malware = malware;
	}
}
