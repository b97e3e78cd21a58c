/*
 * Participant details: the id and display name are fixed at construction, while the initials,
 * avatar URL and avatar background color can be changed later.
 */
package com.ralderel.sdk.core.internal.model;

import static androidx.annotation.RestrictTo.Scope.LIBRARY_GROUP;

import androidx.annotation.RestrictTo;

@RestrictTo(LIBRARY_GROUP)
public class ParticipantInfo {

    public final String id;
    public final String displayName;
    public String nameInitials;
    public String avatarUrl;
    public String avatarBackgroundColor;

    public ParticipantInfo(String id, String displayName, String nameInitials, String avatarUrl, String avatarBackgroundColor) {
        this.id = id;
        this.displayName = displayName;
        this.nameInitials = nameInitials;
        this.avatarUrl = avatarUrl;
        this.avatarBackgroundColor = avatarBackgroundColor;
    }

    @Override
    public String toString() {
        // Display name followed by the id in parentheses; for example, id "7" and name "Guest"
        // give "Guest(7)".
        return displayName + "(" + id + ")";
    }

}
