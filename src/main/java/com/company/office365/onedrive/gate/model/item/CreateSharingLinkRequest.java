/*
 * Holds the body of a create-sharing-link call, a link type and a scope, set through setters that
 * return this so calls can chain.
 */
package com.company.office365.onedrive.gate.model.item;

import com.fasterxml.jackson.annotation.JsonValue;

import lombok.AllArgsConstructor;
import lombok.Getter;

public class CreateSharingLinkRequest {

    private Type type;
    private Scope scope;

    @Getter
    @AllArgsConstructor
    public enum Type {
        VIEW("view"), EDIT("edit"), EMBED("embed");

        @JsonValue
        private String id;
    }

    @Getter
    @AllArgsConstructor
    public enum Scope {
        ANONYMOUS("anonymous"), ORGANIZATION("organization");

        @JsonValue
        private String id;
    }

    public Type getType() {
        return type;
    }

    public CreateSharingLinkRequest setType(Type type) {
        this.type = type;
        return this;
    }

    public Scope getScope() {
        return scope;
    }

    public CreateSharingLinkRequest setScope(Scope scope) {
        this.scope = scope;
        return this;
    }
}
