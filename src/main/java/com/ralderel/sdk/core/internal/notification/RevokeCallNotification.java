/*
 * Represents a call revocation as an AbstractNotification of type REVOKE_CALL, adding the call
 * state and an optional call id to the base fields.
 */
package com.ralderel.sdk.core.internal.notification;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public class RevokeCallNotification extends AbstractNotification {

    public final ENotificationCallState callState;
    /**
     * This is null when the payload has no call id, and unlike callState it can be reassigned.
     */
    public String callId;

    public RevokeCallNotification(@NonNull final String conversationId, @Nullable final String callId, @NonNull String threadId, @NonNull final ENotificationCallState callState, @NonNull String channelId) {
        // The count is always 0 here because the payload parser reads no count for revocations.
        super(ENotificationType.REVOKE_CALL, conversationId, threadId, 0, channelId);
        this.callState = callState;
        this.callId = callId;
    }

    @NonNull
    @Override
    public String toString() {
        return "RevokeCallNotification{" +
                "callState=" + callState +
                ", conversationId='" + conversationId + '\'' +
                ", threadId='" + threadId + '\'' +
                ", notificationCount=" + notificationCount +
                '}';
    }
}
