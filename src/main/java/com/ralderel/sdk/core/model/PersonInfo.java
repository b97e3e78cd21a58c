package com.ralderel.sdk.core.model;

/**
 * The person the page reports for this client (its id and display name).
 */
public class PersonInfo {

    private final String id;
    private final String displayName;

    public PersonInfo(String id, String displayName) {
        this.id = id;
        this.displayName = displayName;
    }

    public String getId() {
        return id;
    }

    public String getDisplayName() {
        return displayName;
    }
}
