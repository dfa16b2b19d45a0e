/*
 * Models the reply to a create-sharing-link call: the OData context, granted roles, share id, a
 * password flag and a nested Link with scope, type, web URL and a download-prevention flag. The
 * outer setters return this, and Link gets chained Lombok setters as well.
 */
package com.company.office365.onedrive.gate.model.item;

import com.company.office365.outlook.gate.model.item.ODataType;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

public class CreateSharingLinkResponse extends ODataType {

    @JsonProperty("@odata.context")
    private String context;
    private List<String> roles;
    private String shareId;
    private boolean hasPassword;
    private Link link;


    @Getter
    @Setter
    @Accessors(chain = true)
    public static class Link {
        /**
         * Scope and type are plain strings here, not the request's enums, so values outside those
         * enums still bind.
         */
        private String scope;
        private String type;
        private String webUrl;
        private boolean preventsDownload;
    }

    public String getContext() {
        return context;
    }

    public CreateSharingLinkResponse setContext(String context) {
        this.context = context;
        return this;
    }

    public List<String> getRoles() {
        return roles;
    }

    public CreateSharingLinkResponse setRoles(List<String> roles) {
        this.roles = roles;
        return this;
    }

    public String getShareId() {
        return shareId;
    }

    public CreateSharingLinkResponse setShareId(String shareId) {
        this.shareId = shareId;
        return this;
    }

    public boolean isHasPassword() {
        return hasPassword;
    }

    public CreateSharingLinkResponse setHasPassword(boolean hasPassword) {
        this.hasPassword = hasPassword;
        return this;
    }

    public Link getLink() {
        return link;
    }

    public CreateSharingLinkResponse setLink(Link link) {
        this.link = link;
        return this;
    }
}
