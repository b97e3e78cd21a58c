/*
 * Turns a tapped notification into UI actions. The tap's extras are converted back into data and
 * parsed; for new messages, incoming calls and missed calls, the open conversation is set and a
 * request to show the UI, with a reason, is emitted. A second tap on the same thread is ignored
 * until the app goes to the background, which clears the remembered thread id. Taps whose data
 * does not parse as a Ralderel notification go to incoming-call click handling instead. The
 * handler registers itself as an app-state listener when it is built, and it also keeps its own
 * open-conversation id.
 */
package com.ralderel.sdk.core.internal.notification;

import android.os.Bundle;

import com.ralderel.sdk.core.internal.model.EDeviceApplicationState;
import com.ralderel.sdk.core.internal.notification.call.IncomingCallNotificationHandlerKt;
import com.ralderel.sdk.core.internal.observable.ApiObservable;
import com.ralderel.sdk.core.internal.utils.ApplicationProviderUtil;
import com.ralderel.sdk.core.internal.utils.IApplicationStateListener;
import com.ralderel.sdk.core.internal.utils.IApplicationStateProvider;
import com.ralderel.sdk.core.internal.utils.Logger;
import com.ralderel.sdk.core.model.UiVisibilityRequestModel;
import com.ralderel.sdk.core.ui.RalderelUiRequestReason;

import java.util.Map;
import java.util.Objects;

public class NotificationClickedHandler implements IApplicationStateListener {
    private static final String TAG = "NotificationClickedHandler";
    private String lastHandledNotificationThreadId;
    private String openConversationId;

    /**
     * Private, so every instance is built with a state provider and receives background events.
     */
    private NotificationClickedHandler() {
    }

    public NotificationClickedHandler(IApplicationStateProvider applicationStateProvider){
        // Without this registration, lastHandledNotificationThreadId would never be cleared, and
        // repeated taps on one thread would stay ignored for the whole session.
        applicationStateProvider.registerStateListener(this);
    }

    @Override
    public void onApplicationStateChanged(EDeviceApplicationState state) {
        if (state == EDeviceApplicationState.BACKGROUND
                || state == EDeviceApplicationState.WILL_GO_BACKGROUND) {
            // Clearing here lets a later tap on the same thread work again after the app comes
            // back.
            this.lastHandledNotificationThreadId = null;
        }
    }

    public boolean handleNotificationClicked(Map<String, String> data) {
        try {
            AbstractNotification notification = NotificationHelper.parseRalderelNotification(data);
            if(notification == null) {
                return false;
            }
            this.doHandleRalderelNotificationClicked(notification);
            return true;
        } catch (InvalidRalderelNotificationException e) {
            Logger.w(TAG, "Received invalid Ralderel notification.", " Error: ", e.getMessage());
            return true;
        }
    }

    private void doHandleRalderelNotificationClicked(AbstractNotification notification) {
        Logger.d(TAG, "Handle Ralderel notification click.", " Notification: ", notification);
        // Objects.equals matches null to null, so a tap with no thread id that follows another tap
        // with none is also ignored.
        if (Objects.equals(this.lastHandledNotificationThreadId, notification.threadId)) {
            Logger.d(TAG, "Ignoring Ralderel notification click as it was already handled-", " ThreadId: ", this.lastHandledNotificationThreadId);
            return;
        }
        // Both values are recorded before the switch, also for REVOKE_CALL and READ_MESSAGE, which
        // otherwise do nothing.
        this.lastHandledNotificationThreadId = notification.threadId;
        this.openConversationId = notification.conversationId;

        // Only the three visible kinds open the UI, each with its own RalderelUiRequestReason,
        // after the global open conversation is set to the tapped one.
        switch (notification.type) {
            case NEW_MESSAGE:
                ApiObservable.setOpenConversationId(notification.conversationId);
                ApiObservable.emitUiVisibilityRequest(new UiVisibilityRequestModel(RalderelUiRequestReason.NEW_MESSAGES, notification.conversationId, true));
                break;
            case INCOMING_CALL:
                ApiObservable.setOpenConversationId(notification.conversationId);
                ApiObservable.emitUiVisibilityRequest(new UiVisibilityRequestModel(RalderelUiRequestReason.INCOMING_CALL, notification.conversationId, true));
                break;
            case MISSED_CALL:
                ApiObservable.setOpenConversationId(notification.conversationId);
                ApiObservable.emitUiVisibilityRequest(new UiVisibilityRequestModel(RalderelUiRequestReason.MISSED_CALL, notification.conversationId, true));
                break;
            case REVOKE_CALL:
                break;
            case READ_MESSAGE:
                break;
            default:
                Logger.w(TAG, "(Initial) Received unknown notification type.", " Type: ", notification.type);
                break;
        }
    }

    public void onNewIntent(Bundle extras) {
        // Null extras are ignored; any other extras go through the static path below.
        if (extras != null) {
            NotificationClickedHandler.handleRalderelNotificationClicked(extras);
        }
    }

    /**
     * A false result means the data did not parse as an Ralderel notification, so the extras are
     * handed to incoming-call click handling. Invalid Ralderel data returns true and is not handed
     * on.
     */
    public static void handleRalderelNotificationClicked(Bundle extras) {
        if (extras == null) {
            return;
        }
        boolean isRalderelNewMessageOrMissedCall = ApplicationProviderUtil.getNotificationHandler()
                .handleNotificationClicked(RalderelNotificationHelper.convertExtrasToNotificationData(extras));

        if(!isRalderelNewMessageOrMissedCall) {
            IncomingCallNotificationHandlerKt.handleIncomingCallClicked(extras);
        }
    }

    /**
     * Clears only this handler's copy; the open conversation held by ApiObservable is not changed.
     */
    public void clearOpenConversationId() {
        this.openConversationId = null;
    }

    public String getOpenConversationId() {
        return this.openConversationId;
    }

    /**
     * Sets only this field, which doHandleRalderelNotificationClicked overwrites again on every
     * handled tap.
     */
    public void setOpenConversationId(String conversationId) {
        this.openConversationId = conversationId;
    }
}
