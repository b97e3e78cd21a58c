/*
 * Carries a new-message payload. Unlike the call kinds, it passes the payload's notificationCount
 * through, and NotificationApi shows it as a system notification.
 */
package com.ralderel.sdk.core.internal.notification;

public class NewMessageNotification extends AbstractNotification {

    public NewMessageNotification(String conversationId,
                                  String threadId,
                                  int notificationCount,
                                  String channelId) {
        super(ENotificationType.NEW_MESSAGE, conversationId, threadId, notificationCount, channelId);
    }

    @Override
	public String toString() {
		// Prints the conversation, thread and count; channelId is left out.
		return "NewMessageNotification{" +
				", conversationId='" + conversationId + '\'' +
				", threadId='" + threadId + '\'' +
				", notificationCount=" + notificationCount +
				'}';
	}
}
