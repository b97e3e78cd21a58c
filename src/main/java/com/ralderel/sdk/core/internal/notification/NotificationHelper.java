package com.ralderel.sdk.core.internal.notification;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ralderel.sdk.core.internal.notification.custom.CustomNotificationHelper;
import com.ralderel.sdk.core.internal.notification.firebase.FirebaseNotificationHelper;
import com.ralderel.sdk.core.notification.RalderelNotificationTag;

import java.util.List;
import java.util.Map;

/**
 * A helper that allows to parse and detect notifications sent to the device.
 */
public class NotificationHelper {
    public static final String DEFAULT_CHANNEL_ID_NEW_MESSAGES = "NEW_MESSAGES";
    public static final String DEFAULT_CHANNEL_ID_INCOMING_CALLS = "INCOMING_CALLS";
    public static final String DEFAULT_CHANNEL_ID_MISSED_CALLS = "MISSED_CALLS";

    private NotificationHelper(){}

    /**
     * Used to determine what call state is the notification about.
     * @param notificationEventType The event type of the notification
     * @return Returns the call state, if it has one. In case of none, return an empty string, so no modifications to logic should be applied afterwards.
     */
    public static String hasCallState(final String notificationEventType) {
        // Only the exact, case-sensitive incoming-call event type has a call state. A null
        // argument throws NullPointerException.
        if (notificationEventType.equals("push_notification.incoming_call")) {
            return ENotificationCallState.CALLING.name();
        }

        // An empty string means the event carries no call state, so callers should leave their
        // call handling unchanged.
        return "";
    }

    /**
     * Creates a Bundle from a given data map to be set on an intent
     *
     * @param intent The intent on which the bundle should be set
     * @param data   Map data that should be set in the bundle
     **/
    public static void createIntentBundleFromMap(@NonNull final Intent intent, @NonNull final Map<String, String> data) {
        // Each entry becomes a String extra. An extra already on the intent under the same key is
        // overwritten.
        for (final Map.Entry<String, String> entry : data.entrySet()) {
            intent.putExtra(entry.getKey(), entry.getValue());
        }
    }

    public static boolean isAppOnForeground(@NonNull final Context context) {
        final ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        final List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager.getRunningAppProcesses();
        // getRunningAppProcesses can return null. That case is treated as not in the foreground.
        if (appProcesses == null) {
            return false;
        }
        final String packageName = context.getPackageName();
        for (final ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
            // Only the process named exactly like the package counts, so secondary processes such
            // as "pkg:remote" never make the app count as foregrounded.
            if (appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND && appProcess.processName.equals(packageName)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Converts the tag representing the notification type to a string that represents an internal notification type.
     * This can be used when a notification is generated inside the application.
     */
    @NonNull
    public static String convertTagToENotificationTypeString(@NonNull final RalderelNotificationTag ralderelNotificationTag) {
        // Every tag other than CALL, including MISSED_CALL and UNKNOWN, maps to the new-message
        // event string.
        switch (ralderelNotificationTag) {
            case CALL:
                return "push_notification.incoming_call";
            case MESSAGE:
            default:
                return "push_notification.new_message";
        }
    }

    /**
     * Converts a given internal class of the notification type to its tag representation.
     * @return The tag that is external (provided with the SDK). If the ENotificationType does not have an external representation, {@link RalderelNotificationTag#UNKNOWN}.
     */
    @NonNull
    public static RalderelNotificationTag convertENotificationTypeToNotificationTag(@NonNull final ENotificationType eNotificationType) {
        // Types without an external tag, such as READ_MESSAGE and REVOKE_CALL, map to UNKNOWN.
        switch (eNotificationType) {
            case INCOMING_CALL:
                return RalderelNotificationTag.CALL;
            case NEW_MESSAGE:
                return RalderelNotificationTag.MESSAGE;
            case MISSED_CALL:
                return RalderelNotificationTag.MISSED_CALL;
            default:
                return RalderelNotificationTag.UNKNOWN;
        }
    }

    /**
     * Returns notification data from received notification. Returns null if the received notification is not an Ralderel notification.
     */
    @Nullable
    public static AbstractNotification parseRalderelNotification(@NonNull final Map<String, String> notificationData) throws InvalidRalderelNotificationException {
        // The Firebase check runs first, so a payload matching both formats is parsed as Firebase.
        // Null means neither format matched.
        if (FirebaseNotificationHelper.isFirebaseNotification(notificationData)) {
            return FirebaseNotificationHelper.parse(notificationData);
        } else if (CustomNotificationHelper.isCustomNotification(notificationData)) {
            return CustomNotificationHelper.parse(notificationData);
        } else {
            return null;
        }
    }

    /**
     * @return Present if the given notification data belongs to an Ralderel notification.
     * @throws InvalidRalderelNotificationException Thrown if the notification is of ralderel type, but the data could not be extracted, because we apparently do not support the notification type.
     */
    public static boolean isRalderelNotification(@NonNull final Map<String, String> notificationData) throws InvalidRalderelNotificationException{
        // The whole payload is parsed only to detect its origin. A recognised but malformed
        // payload throws instead of returning false.
        return parseRalderelNotification(notificationData) != null;
    }

    /**
     * Used to get application's default launch activity.
     */
    @Nullable
    public static Intent getLauncherActivity(@NonNull final Context context){
        // This is null when the package declares no launcher activity.
        final PackageManager packageManager = context.getPackageManager();
        return packageManager.getLaunchIntentForPackage(context.getPackageName());
    }
}
