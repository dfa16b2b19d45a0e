/*
 * Body describing an item to upload: its name, description, file system info, folder facet and a
 * conflict behavior sent under the @microsoft.graph.conflictBehavior key. That behavior starts as
 * "fail" and has only a getter, so callers of this class cannot change it. fileSystemInfo accepts
 * any ODataType.
 */
package com.company.office365.onedrive.gate.model.item;

import com.company.office365.outlook.gate.model.item.ODataType;
import com.fasterxml.jackson.annotation.JsonProperty;

public class UploadItemRequest {

    @JsonProperty(value = "@microsoft.graph.conflictBehavior")
    private String conflictBehavior = "fail";

    private String description;
    private ODataType fileSystemInfo;
    private String name;
    private Folder folder;

    public String getConflictBehavior() {
        return conflictBehavior;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public ODataType getFileSystemInfo() {
        return fileSystemInfo;
    }

    public void setFileSystemInfo(ODataType fileSystemInfo) {
        this.fileSystemInfo = fileSystemInfo;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Folder getFolder() {
        return folder;
    }

    public void setFolder(Folder folder) {
        this.folder = folder;
    }
}
