package com.ralderel.sdk.core.internal.notification;

/**
 * Always typed MISSED_CALL with a notificationCount of 0. NotificationApi uses callId to stop the
 * running incoming-call service.
 */
public class MissedCallNotification extends com.ralderel.sdk.core.internal.notification.AbstractNotification {
    public final com.ralderel.sdk.core.internal.notification.ENotificationCallState callState;
    public final String callId;

    public MissedCallNotification(String conversationId,
                                  String callId,
                                  String threadId,
                                  com.ralderel.sdk.core.internal.notification.ENotificationCallState callState,
                                  String channelId) {
        super(com.ralderel.sdk.core.internal.notification.ENotificationType.MISSED_CALL, conversationId, threadId, 0, channelId);
        this.callState = callState;
        this.callId = callId;
    }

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
