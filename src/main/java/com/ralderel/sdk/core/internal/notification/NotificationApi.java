/*
 * Takes in push messages, parses their data into typed notifications and acts on them in two
 * passes. The display pass shows a system notification or the incoming-call UI, or stops the
 * incoming-call service. The always pass cancels notifications that were posted earlier. The class
 * also keeps the device push token and the three channel ids, and sends the token to the core
 * whenever the token changes or the core's API state becomes READY. Until attachRalderelCore runs,
 * setDeviceToken only updates the field.
 */
package com.ralderel.sdk.core.internal.notification;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

import androidx.core.app.NotificationCompat;

import com.ralderel.sdk.core.internal.ICoreProvider;
import com.ralderel.sdk.core.internal.model.ERalderelClientState;
import com.ralderel.sdk.core.internal.notification.call.CallNotificationHelper;
import com.ralderel.sdk.core.internal.notification.call.IncomingCallNotificationHandlerKt;
import com.ralderel.sdk.core.internal.notification.call.IncomingCallService;
import com.ralderel.sdk.core.internal.utils.ApplicationProviderUtil;
import com.ralderel.sdk.core.internal.utils.Logger;
import com.ralderel.sdk.core.notification.RalderelNotification;
import com.ralderel.sdk.core.notification.RalderelNotificationApi;

import java.util.Objects;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;

public class NotificationApi implements RalderelNotificationApi {

    private final String TAG = "NotificationApi";
    /**
     * Empty until attachRalderelCore runs. Every use goes through this Optional, so calls made
     * before then skip the core.
     */
    private Optional<ICoreProvider> coreProvider = Optional.empty();
    private String deviceToken;

    private String newMessagesNotificationChannelId;
    private String incomingCallsNotificationChannelId;
    private String missedCallsNotificationChannelId;

    public NotificationApi() {
    }

    public void attachRalderelCore(ICoreProvider core) {
        // A null core leaves the Optional empty, and nothing is subscribed.
        coreProvider = Optional.ofNullable(core);
        coreProvider.ifPresent(c -> c.onApiStateChanged()
                .subscribe(apiStateEvent -> {
                    // Each READY event registers the current token again; the token is still null
                    // if setDeviceToken has not run yet.
                    if (apiStateEvent.getNewState() == ERalderelClientState.READY) {
                        emitDeviceTokenEvent();
                    }
                }, error -> Logger.e(TAG, "error apiState$ : " + error.getMessage())));
    }

    @Override
    public void setNewMessagesNotificationChannelId(Context context, String channelId) {
        // A null or empty id is ignored: the previous id stays and no channel is created.
        if (StringUtils.isEmpty(channelId)) {
            return;
        }
        this.newMessagesNotificationChannelId = channelId;
        NotificationUtils.createNotificationChannel(context, getNewMessagesNotificationChannelId(), ENotificationType.NEW_MESSAGE);
    }

    @Override
    public void setIncomingCallsNotificationChannelId(Context context, String channelId) {
        // Same guard as for new messages: a null or empty id keeps the previous one.
        if (StringUtils.isEmpty(channelId)) {
            return;
        }
        this.incomingCallsNotificationChannelId = channelId;
        NotificationUtils.createNotificationChannel(context, getIncomingCallsNotificationChannelId(), ENotificationType.INCOMING_CALL);
    }

    @Override
    public void setMissedCallsNotificationChannelId(Context context, String channelId) {
        // Same guard: a null or empty id changes nothing.
        if (StringUtils.isEmpty(channelId)) {
            return;
        }
        this.missedCallsNotificationChannelId = channelId;
        NotificationUtils.createNotificationChannel(context, getMissedCallsNotificationChannelId(), ENotificationType.MISSED_CALL);
    }

    /**
     * Returns false only when the parser returns null, so the caller can handle the message
     * itself. Invalid Ralderel data is logged and still reported as handled.
     */
    @Override
    public boolean onMessageReceived(RalderelNotification ralderelNotification, Context context) {
        try {
            AbstractNotification notification = NotificationHelper.parseRalderelNotification(ralderelNotification.getData());
            if(notification == null) {
                return false;
            }
            this.handleRalderelNotification(ralderelNotification, notification, context);
            return true;
        } catch (InvalidRalderelNotificationException e) {
            Logger.w(TAG, "Received invalid Ralderel notification.", " Error: ", e.getMessage());
            return true;
        }
    }

    @Override
    public String getDeviceToken() {
        return this.deviceToken;
    }

    @Override
    public void setDeviceToken(String deviceToken) {
        // A token is stored and sent only when it differs from the stored one, including a change
        // to or from null; setting the same value twice sends nothing.
        if (!Objects.equals(this.deviceToken, deviceToken)) {
            this.deviceToken = deviceToken;
            emitDeviceTokenEvent();
        }
    }

    private void emitDeviceTokenEvent() {
        coreProvider.ifPresent(c -> {
            // A core without an API module skips registration, and the token is sent on the next
            // READY event or token change.
            if (c.getCoreApiModule() != null) {
                c.getCoreApiModule().registerPushNotificationToken(deviceToken);
            }
        });
    }

    @Override
    public String getIncomingCallsNotificationChannelId() {
        return this.incomingCallsNotificationChannelId;
    }

    @Override
    public String getMissedCallsNotificationChannelId() {
        return this.missedCallsNotificationChannelId;
    }

    @Override
    public String getNewMessagesNotificationChannelId() {
        return this.newMessagesNotificationChannelId;
    }

    private void handleRalderelNotification(RalderelNotification ralderelNotification, AbstractNotification notification, Context context) {
        Logger.d(TAG, "Handle Ralderel notification.", " RalderelNotification: ", notification, "Remote: ", ralderelNotification);

        // The display pass runs first, so for a revoked call the stop signal is pushed before the
        // always pass cancels its notifications.
        this.handleRalderelNotificationDisplay(ralderelNotification, notification, context);
        this.handleRalderelNotificationAlways(notification, context);
    }

    private void handleRalderelNotificationDisplay(RalderelNotification ralderelNotification, AbstractNotification notification, Context context) {
        // Messages and missed calls become system notifications. Incoming calls go to the call UI
        // only when shouldDisplayIncomingCallNotification allows. Missed and revoked calls also
        // push their callId to the incoming-call service's stop observer.
        switch (notification.type) {
            case NEW_MESSAGE:
                showNotification(ralderelNotification, notification, context);
                break;
            case INCOMING_CALL:
                try {
                    // The subclass is known only from the type field, so a mismatch raises
                    // ClassCastException, which is logged, and nothing is shown.
                    IncomingCallNotification incomingCallNotification = (IncomingCallNotification) notification;
                    if (shouldDisplayIncomingCallNotification(incomingCallNotification.conversationId)) {
                        IncomingCallNotificationHandlerKt.showCallNotification(incomingCallNotification, context);
                    }
                } catch (ClassCastException e) {
                    Logger.e(TAG, "Received wrong type of notification for " + notification.type, " ", e.getMessage());
                }
                break;
            case MISSED_CALL:
                MissedCallNotification missedCallNotification = (MissedCallNotification) notification;
                // The call id is pushed before the missed-call notice is posted, so the
                // incoming-call service receives the stop for that call first.
                IncomingCallService.Companion.getStopServiceObserver().onNext(missedCallNotification.callId);
                showNotification(ralderelNotification, notification, context);
                break;
            case REVOKE_CALL:
                RevokeCallNotification revokeCallNotification = (RevokeCallNotification) notification;
                IncomingCallService.Companion.getStopServiceObserver().onNext(revokeCallNotification.callId);
                break;
            case READ_MESSAGE:
                // nothing to display for a read message
                break;
            default:
                Logger.w(TAG, "(Foreground) Received unknown notification type.", " Type: ", notification.type);
                break;
        }
    }

    private void handleRalderelNotificationAlways(AbstractNotification notification, Context context) {
        // Runs for every parsed notification, whether or not anything was shown. MISSED_CALL has
        // no case here, so it reaches the default branch and logs a warning.
        switch (notification.type) {
            case NEW_MESSAGE:
                // already handled in handleRalderelNotificationDisplay, nothing else to do
                break;
            case REVOKE_CALL:
                onRevokeCallAlways(context, notification);
                break;
            case READ_MESSAGE:
                onReadMessageAlways(context, notification);
                break;
            case INCOMING_CALL:
                break;
            default:
                Logger.w(TAG, "(Always) Received unknown notification type.", " Type: ", notification.type);
                break;
        }
    }

    private void onReadMessageAlways(Context context, AbstractNotification notification) {
        // Only a count of exactly 0 removes the thread's entry. The tag and id, threadId and its
        // hashCode, match what showNotification posts.
        if (notification.notificationCount == 0) {
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.cancel(notification.threadId, notification.threadId.hashCode());
        }
    }

    private void onRevokeCallAlways(Context context, AbstractNotification notification) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Cancels two entries under the thread tag: the one showNotification posts with id
        // threadId.hashCode(), and one with id 0.
        notificationManager.cancel(notification.threadId, notification.threadId.hashCode());
        notificationManager.cancel(notification.threadId, 0);
    }

    /**
     * Fallback channel when the message names none. Revoked calls share the incoming-call channel,
     * and new and read messages fall to NEW_MESSAGES. The ids stored through the setters are not
     * read here.
     */
    private static synchronized String guessChannelIdFromType(ENotificationType type) {
        switch (type) {
            case INCOMING_CALL:
                return "INCOMING_CALLS";
            case MISSED_CALL:
                return "MISSED_CALLS";
            case REVOKE_CALL:
                return "INCOMING_CALLS";
            default:
                return "NEW_MESSAGES";
        }
    }

    public synchronized void showNotification(RalderelNotification ralderelNotification, AbstractNotification notification, Context context) {
        // For INCOMING_CALL, nothing is posted while the app UI is visible.
        if (notification.type == ENotificationType.INCOMING_CALL) {
            if (ApplicationProviderUtil.isUiVisible()) {
                return;
            }
        }

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // getLaunchIntentForPackage returns null when the app has no launch activity, and the next
        // line would then throw.
        Intent notificationIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // CLEAR_TOP closes any activities above an existing instance of the launch activity
        // instead of adding another instance.
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Copies the data map into the intent extras, the form that
        // NotificationClickedHandler.handleRalderelNotificationClicked reads back through
        // convertExtrasToNotificationData.
        NotificationHelper.createIntentBundleFromMap(notificationIntent, ralderelNotification.getData());

        // FLAG_IMMUTABLE is mandatory on Android 12 and later. FLAG_ONE_SHOT lets the intent fire
        // only once. The request code is the notification's id, so each thread keeps its own
        // intent, and FLAG_UPDATE_CURRENT gives it the newest notification's extras.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, notification.threadId.hashCode(), notificationIntent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        Uri soundUri = Settings.System.DEFAULT_NOTIFICATION_URI;
        if (ralderelNotification.getSound() != null
                && !ralderelNotification.getSound().equals("default")) {
            soundUri = Uri.parse("android.resource://" + context.getPackageName() + "/raw/" + ralderelNotification.getSound());
        }

        // The payload's channel id takes precedence, and the type-based guess applies only when
        // that id is null; an empty string still overrides the guess.
        String channelId = NotificationApi.guessChannelIdFromType(notification.type);
        if(ralderelNotification.getChannelId() != null) {
            channelId = ralderelNotification.getChannelId();
        }

        // Notifications of one conversation are grouped together, while the tag-and-id pair keeps
        // one entry per thread. Auto-cancel removes the entry when it is tapped.
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context, channelId)
                .setSmallIcon(ralderelNotification.getIcon())
                .setContentTitle(ralderelNotification.getTitle())
                .setContentText(ralderelNotification.getBody())
                .setAutoCancel(true)
                .setGroup(notification.conversationId)
                .setContentIntent(pendingIntent)
                .setSound(soundUri);

        // Posting again with the same threadId replaces that thread's earlier entry instead of
        // adding another one.
        notificationManager.notify(notification.threadId, notification.threadId.hashCode(), notificationBuilder.build());
    }

    private boolean shouldDisplayIncomingCallNotification(String conversationId) {
        // With no core and no pending answer action, there is nothing to compare, so the call is
        // shown. With no core but a pending action, both Optionals below are empty and the result
        // is still true.
        if (!this.coreProvider.isPresent() && !CallNotificationHelper.INSTANCE.hasPendingCallAnswerAction()) {
            return true;
        }

        // A de-initialized core, or no open conversation, yields true.
        boolean shouldDisplayCallUi = coreProvider
                .filter(c -> !c.isDeInitialized())
                .map(c -> Optional.ofNullable(c.getConversationApiModule().getOpenConversationId()))
                .filter(Optional::isPresent)
                .map(openConversationId -> !openConversationId.get().equals(conversationId))
                .orElse(true);

        boolean isUiHidden = coreProvider
                .map(c -> !c.getMainView().getIsUiVisibleValue())
                .orElse(true);

        // The call is hidden only when the core is live, this conversation is open and the UI is
        // visible. For example, with "A" open and the UI visible, a call for "A" gives false ||
        // false = false, while a call for "B" gives true.
        return shouldDisplayCallUi || isUiHidden;
    }
}
