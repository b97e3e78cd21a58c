/*
 * Carries a missed-call payload with type MISSED_CALL and a count of 0. NotificationApi pushes its
 * callId to the incoming-call service's stop observer and then shows a system notification.
 */
package com.ralderel.sdk.core.internal.notification;

public class MissedCallNotification extends AbstractNotification {
    public final ENotificationCallState callState;
    public final String callId;

    public MissedCallNotification(String conversationId,
                                  String callId,
                                  String threadId,
                                  ENotificationCallState callState,
                                  String channelId) {
        super(ENotificationType.MISSED_CALL, conversationId, threadId, 0, channelId);
        this.callState = callState;
        this.callId = callId;
    }

    @Override
	public String toString() {
		// Prints the call state and the shared fields; callId and channelId are left out.
		return "RevokeCallNotification{" +
				"callState=" + callState +
				", conversationId='" + conversationId + '\'' +
				", threadId='" + threadId + '\'' +
				", notificationCount=" + notificationCount +
				'}';
	}
}
