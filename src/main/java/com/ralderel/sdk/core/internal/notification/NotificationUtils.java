/*
 * Builds and registers an Android notification channel whose name, importance, sound and vibration
 * depend on the notification type. createNotificationChannel picks a starting importance and takes
 * the name from string resources. configureChannelByNotificationType then adjusts the channel
 * before it is submitted to the system NotificationManager.
 */
package com.ralderel.sdk.core.internal.notification;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.media.AudioAttributes;
import android.provider.Settings;

import androidx.annotation.NonNull;

import com.ralderel.sdk.core.R;
import com.ralderel.sdk.core.internal.utils.Logger;

public class NotificationUtils {
    private static final String TAG = NotificationUtils.class.getSimpleName();
    private NotificationUtils() {}

    public static void createNotificationChannel(@NonNull final Context context, @NonNull final String channelId, @NonNull final ENotificationType notificationType){
        // Only INCOMING_CALL starts at IMPORTANCE_HIGH here. NEW_MESSAGE and MISSED_CALL are
        // raised to HIGH during configuration, so only the remaining types stay at
        // IMPORTANCE_DEFAULT.
        final int importance = notificationType == ENotificationType.INCOMING_CALL ? NotificationManager.IMPORTANCE_HIGH : NotificationManager.IMPORTANCE_DEFAULT;
        final NotificationChannel channel = new NotificationChannel(channelId, getNotificationChannelName(context, notificationType), importance);
        // Runs before the channel is submitted below, so all of these settings are part of the
        // channel that is created.
        configureChannelByNotificationType(notificationType, channel);
        final NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.createNotificationChannel(channel);

        Logger.d(TAG, "Created Notification Channel", ": ", channelId, " " + notificationType);
    }

     @NonNull
    private static String getNotificationChannelName(@NonNull final Context context, @NonNull final ENotificationType notificationType) {
        // Types without their own string, such as READ_MESSAGE or REVOKE_CALL, fall back to the
        // generic "others" channel name.
        switch (notificationType) {
            case NEW_MESSAGE: return context.getString(R.string.ralderel_notification_channel_new_messages);
            case INCOMING_CALL: return context.getString(R.string.ralderel_notification_channel_incoming_calls);
            case MISSED_CALL: return context.getString(R.string.ralderel_notification_channel_missed_calls);
            default: return context.getString(R.string.ralderel_notification_channel_others);
        }
    }

    private static void configureChannelByNotificationType(@NonNull final ENotificationType notificationType, @NonNull final NotificationChannel channel) {
        // These apply to every type: private lock-screen visibility, vibration on, and no badge.
        channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
        channel.enableVibration(true);
        channel.setShowBadge(false);
        switch (notificationType) {
            case INCOMING_CALL:
                channel.setSound(Settings.System.DEFAULT_RINGTONE_URI, new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION_COMMUNICATION_REQUEST).build());
                // The values alternate off and on durations in milliseconds: no delay, then four
                // 2000 ms vibrations separated by 200 ms pauses, 8600 ms in total.
                long[] pattern = { 0, 2000, 200, 2000, 200, 2000, 200, 2000 };
                channel.setVibrationPattern(pattern);
                channel.setImportance(NotificationManager.IMPORTANCE_HIGH);
                break;
            case MISSED_CALL:
            case NEW_MESSAGE:
                // Missed calls and new messages share the default notification sound. Other types
                // get no sound from this switch and keep their constructor importance.
                channel.setSound(Settings.System.DEFAULT_NOTIFICATION_URI, new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION_COMMUNICATION_INSTANT).build());
                channel.setImportance(NotificationManager.IMPORTANCE_HIGH);
                break;
        }
    }
}
