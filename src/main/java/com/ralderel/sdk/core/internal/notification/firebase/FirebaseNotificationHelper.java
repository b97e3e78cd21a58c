package com.ralderel.sdk.core.internal.notification.firebase;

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

/**
 * Static-only helper that turns the string map of a Firebase data message into one of the
 * AbstractNotification subtypes.
 */
public class FirebaseNotificationHelper {

    private static final String TAG = FirebaseNotificationHelper.class.getSimpleName();

    /**
     * Helper enum to map the corresponding text sent by the Ralderel server
     */
    public enum EFirebaseNotificationType {
        /**
         * Constant names must equal the values sent under notificationType exactly, because
         * readFirebaseNotificationType uses Enum.valueOf, which is case-sensitive.
         */
        NEW_MESSAGE,
        CALL,
        MISSED_CALL
    }

    private static final String RALDEREL_NOTIFICATION_COUNT_KEY = "notificationCount";
    private static final String RALDEREL_NOTIFICATION_CALL_STATE_KEY = "callState";
    private static final String RALDEREL_NOTIFICATION_ACCOUNT_ID_KEY = "accountId";
    private static final String RALDEREL_NOTIFICATION_TOKEN_KEY = "ralderel-token";
    /**
     * A map counts as an Ralderel notification only when ralderel-token holds exactly this value.
     */
    private static final String RALDEREL_NOTIFICATION_TOKEN_VALUE = "ralderel";
    private static final String RALDEREL_NOTIFICATION_VERSION_KEY = "version";
    private static final String RALDEREL_NOTIFICATION_CONVERSATION_ID_KEY = "conversationId";
    private static final String RALDEREL_NOTIFICATION_THREAD_ID_KEY = "threadId";
    private static final String RALDEREL_NOTIFICATION_TYPE_KEY = "notificationType";
    private static final String RALDEREL_NOTIFICATION_CHANNEL_ID = "channelId";
    /**
     * Only this exact version string is parsed; any other version, or none, makes parse throw
     * before any other key is read.
     */
    private static final String RALDEREL_NOTIFICATION_VERSION_VALUE = "1.0.0";

    /**
     * These keys are public and must match the keys in the received data map exactly.
     */
    public static final String RALDEREL_NOTIFICATION_CALL_ID = "callId";
    public static final String RALDEREL_NOTIFICATION_CALL_TEXT = "text";
    public static final String RALDEREL_NOTIFICATION_DECLINE_DATA = "declineData";
    public static final String RALDEREL_NOTIFICATION_DECLINE_URL = "declineUrl";
    public static final String RALDEREL_NOTIFICATION_AUTH_TOKEN = "authToken";

    private FirebaseNotificationHelper() {

    }

    /**
     * Helper method to identify if the firebase notification is sent by Ralderel server
     *
     * @param data The data property sent by the firebase notification callback
     * @return true, when it is from Ralderel server. Otherwise false.
     */
    public static boolean isFirebaseNotification(Map<String, String> data) {
        // Calling equals on the constant means a missing token gives false instead of throwing;
        // the map itself must not be null.
        return RALDEREL_NOTIFICATION_TOKEN_VALUE.equals(data.get(RALDEREL_NOTIFICATION_TOKEN_KEY));
    }

    /**
     * Helper method to parse the firebase notification data map to custom {@link AbstractNotification} object
     *
     * @param dataMap The data property sent by the firebase notification callback
     * @return Parsed {@link AbstractNotification} object
     * @throws InvalidRalderelNotificationException When the data map does not contain the needed data or it has different formats as expected,
     *                                           then this exception gets thrown
     */
    public static AbstractNotification parse(Map<String, String> dataMap) throws InvalidRalderelNotificationException {
        String version = dataMap.get(RALDEREL_NOTIFICATION_VERSION_KEY);

        // Check if we need to parse this format further
        if (!RALDEREL_NOTIFICATION_VERSION_VALUE.equals(version)) {
            throw new InvalidRalderelNotificationException(
                    "Received Ralderel notification with a different version -> Ignoring it. Version: " + version);
        }

        // A missing count leaves count at 0, so a NEW_MESSAGE without a count becomes
        // READ_MESSAGE. A non-numeric count makes parseInt throw NumberFormatException, which is
        // not turned into InvalidRalderelNotificationException.
        String countText = dataMap.get(RALDEREL_NOTIFICATION_COUNT_KEY);

        int count = 0;

        if (countText != null) {
            count = Integer.parseInt(countText);
        }

        ENotificationType notificationType;

        // Only the CALL branch sets this; for NEW_MESSAGE and MISSED_CALL it stays null here.
        ENotificationCallState currentCallState = null;

        // Determine which type of object we want to instantiate that corresponds to the dataMap
        EFirebaseNotificationType firebaseNotificationType = readFirebaseNotificationType(dataMap);

        switch (firebaseNotificationType) {
            case NEW_MESSAGE:
                if (count == 0) {
                    // A new message notification with a count of 0 is treated as a read message notification
                    notificationType = ENotificationType.READ_MESSAGE;
                } else {
                    notificationType = ENotificationType.NEW_MESSAGE;
                }
                break;
            case MISSED_CALL:
                notificationType = ENotificationType.MISSED_CALL;
                break;
            case CALL:
                // A CALL with a missing or unknown callState fails here, so it never yields a
                // notification.
                currentCallState = readCallState(dataMap);
                // Only IDLE maps to a revoke; every other call state becomes an incoming call.
                if (currentCallState == ENotificationCallState.IDLE) {
                    notificationType = ENotificationType.REVOKE_CALL;
                } else {
                    notificationType = ENotificationType.INCOMING_CALL;
                }
                break;
            default:
                throw new InvalidRalderelNotificationException(
                        "Received Ralderel notification with not handled firebase notification type. Type: " + firebaseNotificationType);
        }

        // These ids are optional: a missing key gives null, which is passed to the constructors
        // unchecked.
        String accountId = dataMap.get(RALDEREL_NOTIFICATION_ACCOUNT_ID_KEY);
        String conversationId = dataMap.get(RALDEREL_NOTIFICATION_CONVERSATION_ID_KEY);
        String threadId = dataMap.get(RALDEREL_NOTIFICATION_THREAD_ID_KEY);
        String channelId = dataMap.get(RALDEREL_NOTIFICATION_CHANNEL_ID);

        AbstractNotification notification;

        // Finally return the desired object
        switch (notificationType) {
            case NEW_MESSAGE:
                notification = new NewMessageNotification(conversationId, threadId, count, channelId);
                break;
            case READ_MESSAGE:
                notification = new ReadMessageNotification(conversationId, threadId, count, channelId);
                break;
            case INCOMING_CALL:
                // Caller display fields are read with literal keys; any missing one is passed on
                // as null.
                String title = dataMap.get("title");
                String text = dataMap.get("text");
                String initials = dataMap.get("callerPersonNameInitials");
                String callerName = dataMap.get("callerPersonName");
                String callType = dataMap.get("callType");
                String avatarBackgroundColor = dataMap.get("callerAvatarBackgroundColor");
                String avatarUrl = dataMap.get("callerAvatarUrl");
                String declinedData = dataMap.get(RALDEREL_NOTIFICATION_DECLINE_DATA);
                String declinedUrl = dataMap.get(RALDEREL_NOTIFICATION_DECLINE_URL);
                String authToken = dataMap.get(RALDEREL_NOTIFICATION_AUTH_TOKEN);
                String callId = dataMap.get(RALDEREL_NOTIFICATION_CALL_ID);
                notification = new IncomingCallNotification(conversationId, threadId,
                        currentCallState, callType, callerName, initials, avatarBackgroundColor,
                        avatarUrl, channelId, declinedData, declinedUrl, authToken, callId, title, text);
                break;
            case REVOKE_CALL:
                String callIdRevoke = dataMap.get(RALDEREL_NOTIFICATION_CALL_ID);
                // Given the mapping above, currentCallState is always IDLE here.
                notification = new RevokeCallNotification(conversationId, callIdRevoke, threadId, currentCallState, channelId);
                break;
            case MISSED_CALL:
                // The call state is read again for missed calls, so a MISSED_CALL with a missing
                // or unknown callState also throws.
                ENotificationCallState callState = readCallState(dataMap);
                String callIdMissed = dataMap.get(RALDEREL_NOTIFICATION_CALL_ID);
                notification = new MissedCallNotification(conversationId, callIdMissed, threadId, callState, channelId);
                break;
            default:
                throw new InvalidRalderelNotificationException("Received Ralderel notification with not handled notification type. Type: " + notificationType);
        }

        return notification;
    }

    /**
     * Retrieves respective string from {@value RALDEREL_NOTIFICATION_TYPE_KEY} inside {@link Map} and return correct {@link EFirebaseNotificationType}
     *
     * @param dataMap The data property sent by the firebase notification callback
     * @return Parsed firebase notification type
     * @throws InvalidRalderelNotificationException When the data map does not contain the needed data or it has different formats as expected,
     *                                           then this exception gets thrown
     */
    public static EFirebaseNotificationType readFirebaseNotificationType(Map<String, String> dataMap)
            throws InvalidRalderelNotificationException {
        try {
            // An unknown name makes valueOf throw IllegalArgumentException, wrapped below. A
            // missing key passes null, and valueOf then throws NullPointerException, which this
            // catch does not handle.
            return EFirebaseNotificationType.valueOf(dataMap.get(RALDEREL_NOTIFICATION_TYPE_KEY));
        } catch (IllegalArgumentException e) {
            throw new InvalidRalderelNotificationException(
                    "Received Ralderel notification with unknown firebase notification type. Type: "
                            + dataMap.get(RALDEREL_NOTIFICATION_TYPE_KEY), e);
        }
    }

    /**
     * Retrieves respective string from {@value RALDEREL_NOTIFICATION_CALL_STATE_KEY} inside {@link Map} and return correct {@link ENotificationCallState}
     *
     * @param dataMap The data property sent by the firebase notification callback
     * @return Parsed call state
     * @throws InvalidRalderelNotificationException When the data map does not contain the needed data or it has different formats as expected,
     *                                           then this exception gets thrown
     */
    private static ENotificationCallState readCallState(Map<String, String> dataMap) throws InvalidRalderelNotificationException {
        try {
            // Same rules as readFirebaseNotificationType: an unknown state is wrapped, but a
            // missing key makes valueOf throw NullPointerException, which is not caught.
            return ENotificationCallState.valueOf(dataMap.get(RALDEREL_NOTIFICATION_CALL_STATE_KEY));
        } catch (IllegalArgumentException e) {
            throw new InvalidRalderelNotificationException(
                    "Received Ralderel notification with unknown call state type. Type: " + dataMap.get(RALDEREL_NOTIFICATION_CALL_STATE_KEY), e);
        }
    }
}
