/*
 * Mutable notification payload with public string fields; `toJsonString` serializes it through
 * Gson, using each field name as its key.
 */
package com.ralderel.sdk.core.internal.model;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

public class MobileDeviceNotificationEventStub {

    public String tag;
    public String sound;
    public String channelId;
    public String title;

    /**
     * Written under the JSON key "body" instead of the field name.
     */
    @SerializedName("body")
    public String text;

    public String conversationId;

    public String accountId;

    public String messageId;

    public String callId;

    public String recipientNotificationCount;

    public String notificationCount;

    public String threadId;

    public String callType;

    public String callState;

    public String callerAvatarUrl;

    public String callerAvatarBackgroundColor;

    public String callerPhoneNumber;

    public String callerPersonName;

    public String callerPersonNameInitials;

    public String toJsonString() {
        // Gson's default settings omit fields that are null, so unset fields do not appear in the
        // string.
        return new Gson().toJson(this);
    }
}
