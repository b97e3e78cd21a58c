/*
 * Recognises and parses the custom Ralderel push format, a flat map of strings, into
 * AbstractNotification subclasses. isCustomNotification checks only for a marker key. parse then
 * reads the event type, derives a thread id from the conversation id, and reads the further keys
 * that the type needs to build its subclass. Unknown event types and call states are reported as
 * InvalidRalderelNotificationException, so callers must expect that exception even after
 * isCustomNotification returned true.
 */
package com.ralderel.sdk.core.internal.notification.custom;

import androidx.annotation.NonNull;

import com.ralderel.sdk.core.internal.notification.AbstractNotification;
import com.ralderel.sdk.core.internal.notification.ENotificationCallState;
import com.ralderel.sdk.core.internal.notification.ENotificationType;
import com.ralderel.sdk.core.internal.notification.IncomingCallNotification;
import com.ralderel.sdk.core.internal.notification.InvalidRalderelNotificationException;
import com.ralderel.sdk.core.internal.notification.MissedCallNotification;
import com.ralderel.sdk.core.internal.notification.NewMessageNotification;
import com.ralderel.sdk.core.internal.notification.ReadMessageNotification;
import com.ralderel.sdk.core.internal.notification.RevokeCallNotification;

import java.util.Map;

public class CustomNotificationHelper {
    private CustomNotificationHelper() {
    }

    /**
     * These are the payload keys and the eventType values. The values must match exactly,
     * including case, because readNotificationType compares them in a string switch.
     */
    public static final String RALDEREL_NOTIFICATION_TYPE_KEY = "eventType";
    public static final String RALDEREL_NOTIFICATION_TYPE_VALUE_INCOMING_CALL = "push_notification.incoming_call";
    public static final String RALDEREL_NOTIFICATION_TYPE_VALUE_NEW_MESSAGE = "push_notification.new_message";
    public static final String RALDEREL_NOTIFICATION_TYPE_VALUE_READ_MESSAGE = "push_notification.read_message";
    public static final String RALDEREL_NOTIFICATION_TYPE_VALUE_REVOKE_CALL = "push_notification.revoke_call";
    public static final String RALDEREL_NOTIFICATION_ACCOUNT_ID_KEY = "accountId";
    public static final String RALDEREL_NOTIFICATION_TITLE = "title";
    public static final String RALDEREL_NOTIFICATION_BODY = "body";
    public static final String RALDEREL_NOTIFICATION_CALLER_PERSON_NAME = "callerPersonName";
    public static final String RALDEREL_NOTIFICATION_CALLER_PERSON_NAME_INITIALS = "callerPersonNameInitials";
    public static final String RALDEREL_NOTIFICATION_CALLER_AVATAR_URL = "callerAvatarUrl";
    public static final String RALDEREL_NOTIFICATION_CALLER_AVATAR_BACKGROUND_COLOR = "callerAvatarBackgroundColor";

    /**
     * These keys are read only for call-related types. The callState value must exactly name an
     * ENotificationCallState constant.
     */
    public static final String RALDEREL_NOTIFICATION_CALL_STATE_KEY = "callState";
    public static final String RALDEREL_NOTIFICATION_CALL_TYPE_KEY = "callType";
    public static final String RALDEREL_NOTIFICATION_CALL_ID = "callId";

    /**
     * conversationId feeds buildThreadId. channelId is passed through unchanged and is null when
     * absent.
     */
    public static final String RALDEREL_NOTIFICATION_CONVERSATION_ID_KEY = "conversationId";
    public static final String RALDEREL_NOTIFICATION_COUNT_KEY = "notificationCount";
    public static final String RALDEREL_NOTIFICATION_CHANNEL_ID = "channelId";

    private static final String TAG = "FirebaseNotificationHelper";

    public static boolean isCustomNotification(@NonNull final Map<String, String> notificationData) {
        // Only the presence of the "ralderel" key marks the format. Its value is never read.
        return notificationData.containsKey("ralderel");
    }

    /**
     * The type is read first because both buildThreadId and the switch depend on it. An unknown
     * type therefore throws before any other key is read.
     */
    @NonNull
    public static AbstractNotification parse(@NonNull final Map<String, String> notificationData) throws InvalidRalderelNotificationException {
        final ENotificationType notificationType = readNotificationType(notificationData);

        // Presence is not checked here. A missing conversationId reaches buildThreadId as null,
        // and string concatenation there gives for example "null-0".
        final String conversationId = notificationData.get(RALDEREL_NOTIFICATION_CONVERSATION_ID_KEY);

        final String threadId = buildThreadId(notificationType, conversationId);

        final String channelId = notificationData.get(RALDEREL_NOTIFICATION_CHANNEL_ID);

        // Each branch reads only the keys its type needs. For example, eventType
        // push_notification.new_message with conversationId "c7" and notificationCount "3" yields
        // a NewMessageNotification with thread id "c7-0" and count 3.
        switch (notificationType) {
            // A revocation requires a valid callState. A missing callId is passed on as null.
            case REVOKE_CALL:
                final ENotificationCallState eNotificationCallState = readCallState(notificationData);
                final String revokeCallId = notificationData.get(RALDEREL_NOTIFICATION_CALL_ID);
                return new RevokeCallNotification(conversationId, revokeCallId, threadId, eNotificationCallState, channelId);
            case READ_MESSAGE:
                final String readCountString = notificationData.get(RALDEREL_NOTIFICATION_COUNT_KEY);
                // A missing count becomes 0. A non-numeric count throws NumberFormatException,
                // which is not wrapped in InvalidRalderelNotificationException.
                final int readNotificationCount = readCountString != null ? Integer.parseInt(readCountString) : 0;
                return new ReadMessageNotification(conversationId, threadId, readNotificationCount, channelId);
            case NEW_MESSAGE:
                // This follows the same count rule as the READ_MESSAGE branch above.
                final String newCountString = notificationData.get(RALDEREL_NOTIFICATION_COUNT_KEY);
                final int newNotificationCount = newCountString != null ? Integer.parseInt(newCountString) : 0;
                return new NewMessageNotification(conversationId, threadId, newNotificationCount, channelId);

            case INCOMING_CALL:
                // Only the call state is validated here. The title, body, caller details, call
                // type and call id are passed on as null when absent.
                final ENotificationCallState callState = readCallState(notificationData);
                final String title = notificationData.get(RALDEREL_NOTIFICATION_TITLE);
                final String body = notificationData.get(RALDEREL_NOTIFICATION_BODY);
                final String callerAvatarIconInitials = notificationData.get(RALDEREL_NOTIFICATION_CALLER_PERSON_NAME_INITIALS);
                final String callerName = notificationData.get(RALDEREL_NOTIFICATION_CALLER_PERSON_NAME);
                final String callType = notificationData.get(RALDEREL_NOTIFICATION_CALL_TYPE_KEY);
                final String callerAvatarBackgroundColor = notificationData.get(RALDEREL_NOTIFICATION_CALLER_AVATAR_BACKGROUND_COLOR);
                final String callerAvatarUrl = notificationData.get(RALDEREL_NOTIFICATION_CALLER_AVATAR_URL);
                final String callId = notificationData.get(RALDEREL_NOTIFICATION_CALL_ID);
                return new IncomingCallNotification(conversationId, threadId, callState, callType, callerName, callerAvatarIconInitials, callerAvatarBackgroundColor, callerAvatarUrl, channelId, callId, title, body);
            case MISSED_CALL:
                // This reads the call id and state in the same way as the revoke branch.
                final String missedCallId = notificationData.get(RALDEREL_NOTIFICATION_CALL_ID);
                final ENotificationCallState missedCallState = readCallState(notificationData);
                return new MissedCallNotification(conversationId, missedCallId, threadId, missedCallState, channelId);

            // Any type without a branch above ends here. A newly accepted type therefore needs a
            // branch in this switch and a case in buildThreadId.
            default:
                throw new InvalidRalderelNotificationException("Received Ralderel notification with not handled notification type. Type: " + notificationType);
        }
    }

    @NonNull
    private static ENotificationType readNotificationType(@NonNull final Map<String, String> notificationData) throws InvalidRalderelNotificationException {
        // A missing eventType is rejected with the whole payload in the message. An unrecognised
        // value is rejected below with only that value.
        final String typeString = notificationData.get(RALDEREL_NOTIFICATION_TYPE_KEY);
        if (typeString == null) {
            throw new InvalidRalderelNotificationException("Received Ralderel notification with no type. Data: " + notificationData);
        }

        // Only four eventType values are accepted. Any other string, including one that differs
        // only in case, throws.
        switch (typeString) {
            case RALDEREL_NOTIFICATION_TYPE_VALUE_NEW_MESSAGE:
                return ENotificationType.NEW_MESSAGE;
            case RALDEREL_NOTIFICATION_TYPE_VALUE_INCOMING_CALL:
                return ENotificationType.INCOMING_CALL;
            case RALDEREL_NOTIFICATION_TYPE_VALUE_READ_MESSAGE:
                return ENotificationType.READ_MESSAGE;
            case RALDEREL_NOTIFICATION_TYPE_VALUE_REVOKE_CALL:
                return ENotificationType.REVOKE_CALL;
            default:
                throw new InvalidRalderelNotificationException("Received Ralderel notification with unknown type. Type: " + typeString);
        }
    }

    /**
     * This generates the threadId from the notification data.
     */
    @NonNull
    public static String buildThreadId(@NonNull final ENotificationType eNotificationType, @NonNull final String conversationId) throws InvalidRalderelNotificationException {
        // The thread id is the conversation id with a suffix per notification kind
        final int messageId;
        // The suffix is 1 for incoming and revoked calls, so a call and its revocation share a
        // thread id. It is 3 for missed calls and 0 for new and read messages. For example,
        // conversation "c7" with INCOMING_CALL gives "c7-1".
        switch (eNotificationType) {
            case REVOKE_CALL:
            case INCOMING_CALL:
                messageId = 1;
                break;
            case MISSED_CALL:
                messageId = 3;
                break;
            case NEW_MESSAGE:
            case READ_MESSAGE:
                messageId = 0;
                break;
            default:
                // Any type outside these five throws, so parse fails before it reaches its own
                // switch.
                throw new InvalidRalderelNotificationException("Cannot build thread id as the notification type is unknown. Type: " +eNotificationType);
        }

        return conversationId + "-" + messageId;
    }

    @NonNull
    private static ENotificationCallState readCallState(@NonNull final Map<String, String> notificationData) throws InvalidRalderelNotificationException {
        try {
            // An unknown value is wrapped as InvalidRalderelNotificationException. A missing key
            // makes valueOf throw NullPointerException, which is not caught here.
            return ENotificationCallState.valueOf(notificationData.get(RALDEREL_NOTIFICATION_CALL_STATE_KEY));
        } catch (final IllegalArgumentException exception) {
            // The original IllegalArgumentException is kept as the cause, and the rejected value
            // is added to the message.
            throw new InvalidRalderelNotificationException("\"Received Ralderel notification with unknown call state type. Type: " + notificationData.get(RALDEREL_NOTIFICATION_CALL_STATE_KEY), exception);
        }
    }
}
