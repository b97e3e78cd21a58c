/*
 * Represents a read-message event as an AbstractNotification of type READ_MESSAGE. It fixes only
 * the type and passes the conversation, thread, count and channel values to the base class.
 */
package com.ralderel.sdk.core.internal.notification;

import androidx.annotation.NonNull;

public class ReadMessageNotification extends AbstractNotification {
    public ReadMessageNotification(@NonNull final String conversationId, @NonNull String threadId, final int notificationCount, @NonNull String channelId) {
        super(ENotificationType.READ_MESSAGE, conversationId, threadId, notificationCount, channelId);
    }

    @NonNull
    @Override
    public String toString() {
        return "ReadMessageNotification{" +
                ", conversationId='" + conversationId + '\'' +
                ", threadId='" + threadId + '\'' +
                ", notificationCount=" + notificationCount +
                '}';
    }
}
