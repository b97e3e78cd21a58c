/*
 * Carries an incoming-call payload: the caller's display data (name, initials, colour, avatar),
 * the call id, state and type, a title and body, and optional decline data, decline URL and auth
 * token. Two constructors fill it: one takes the three optional values, and the other leaves them
 * null. fromMobileDeviceNotificationEventStub takes plain strings, converts the state to an enum
 * and builds through the shorter constructor. Every instance has type INCOMING_CALL and a count of
 * 0.
 */
package com.ralderel.sdk.core.internal.notification;

public class IncomingCallNotification extends AbstractNotification {
    public final ENotificationCallState callState;
    public final String callType;
    public final String nameInitials;
    public final String avatarUrl;
    public final String name;
    public final String avatarBackgroundColor;
    /**
     * These three are not final because the shorter constructor never assigns them, and a final
     * field must be set in every constructor; here they keep their null initializers instead.
     */
    public String declineData = null;
    public String declineUrl = null;
    public String authToken = null;
    public final String callId;

    public final String title;
    public final String body;

    public IncomingCallNotification(String conversationId,
                                    String threadId,
                                    ENotificationCallState callState,
                                    String callType,
                                    String name,
                                    String nameInitials,
                                    String avatarBackgroundColor,
                                    String avatarUrl,
                                    String channelId,
                                    String declineData,
                                    String declineUrl,
                                    String authToken,
                                    String callId,
                                    String title,
                                    String body) {
        // The count is fixed at 0 for every incoming call. The type is fixed at INCOMING_CALL, the
        // value NotificationApi checks before it casts to this class.
        super(ENotificationType.INCOMING_CALL, conversationId, threadId, 0, channelId);
        this.callState = callState;
        this.callType = callType;
        this.nameInitials = nameInitials;
        this.avatarUrl = avatarUrl;
        this.name = name;
        this.avatarBackgroundColor = avatarBackgroundColor;
        this.declineData = declineData;
        this.declineUrl = declineUrl;
        this.authToken = authToken;
        this.callId = callId;
        this.title = title;
        this.body = body;
    }

    //Constructor for payloads without decline data and auth token
    public IncomingCallNotification(String conversationId,
                                    String threadId,
                                    ENotificationCallState callState,
                                    String callType,
                                    String name,
                                    String nameInitials,
                                    String avatarBackgroundColor,
                                    String avatarUrl,
                                    String channelId,
                                    String callId,
                                    String title,
                                    String body) {
        // declineData, declineUrl and authToken are not touched here, so code that reads them must
        // be ready for null.
        super(ENotificationType.INCOMING_CALL, conversationId, threadId, 0, channelId);
        this.callState = callState;
        this.callType = callType;
        this.nameInitials = nameInitials;
        this.avatarUrl = avatarUrl;
        this.name = name;
        this.avatarBackgroundColor = avatarBackgroundColor;
        this.callId = callId;
        this.title = title;
        this.body = body;
    }

    /**
     * Leaves out authToken, declineData and declineUrl, so they never reach the debug log written
     * by NotificationApi.handleRalderelNotification.
     */
    @Override
	public String toString() {
		// Only callType, conversationId and threadId are quoted; the other values print bare, and
		// nulls print as the text null.
		return "IncomingCallNotification{" +
				"callId=" + callId +
				", title=" + title +
				", body=" + body +
				", callState=" + callState +
				", callType='" + callType + '\'' +
				", conversationId='" + conversationId + '\'' +
				", threadId='" + threadId + '\'' +
				", notificationCount=" + notificationCount +
				", name=" + name +
				", nameInitials=" + nameInitials +
				", avatarBackgroundColor=" + avatarBackgroundColor +
				", avatarUrl=" + avatarUrl +
				'}';
	}

    /**
     * Maps event fields onto the constructor. Enum.valueOf throws IllegalArgumentException
     * for a callState that names no constant, and NullPointerException for null. For example,
     * "RINGING" is only accepted if ENotificationCallState declares exactly that constant.
     */
    public static IncomingCallNotification fromMobileDeviceNotificationEventStub(String callId,
                                                                                 String threadId,
                                                                                 String conversationId,
                                                                                 String channelId,
                                                                                 String callType,
                                                                                 String callState,
                                                                                 String callerFullName,
                                                                                 String callerShortName,
                                                                                 String callerColor,
                                                                                 String callerPicture,
                                                                                 String title,
                                                                                 String body) {
        // Arguments are put into the constructor's order: the event lists callId first and
        // conversationId third, but the constructor wants conversationId, threadId and the state
        // first, with callId after channelId. callerFullName becomes name and callerShortName
        // becomes nameInitials.
        return new IncomingCallNotification(
                conversationId,
                threadId,
                ENotificationCallState.valueOf(callState),
                callType,
                callerFullName,
                callerShortName,
                callerColor,
                callerPicture,
                channelId,
                callId,
                title,
                body
        );
    }
}
