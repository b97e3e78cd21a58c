package com.ralderel.sdk.core.notification;

import android.content.Context;

import com.ralderel.sdk.core.internal.model.RalderelIncomingCallUiConfigurationStub;
import com.ralderel.sdk.core.internal.notification.NotificationApi;
import com.ralderel.sdk.core.internal.notification.RalderelNotificationHelper;
import com.ralderel.sdk.core.internal.notification.call.IncomingCallUiModelRepository;

import java.util.Map;

/**
 * Ralderel Notification api.
 */
public interface RalderelNotificationApi {

    /**
     * Returns a new NotificationApi on every call. Nothing here caches or shares an instance.
     */
    static RalderelNotificationApi createNotificationApi() {
        return new NotificationApi();
    }

    /**
     * This method should be called when you have an {@link RalderelNotification} received through a
     * push notification technology.
     * <p>You will normally want to call {@link #pushNotificationReceived(Context, Map,
     * RalderelNotificationApi)} instead.
     *
     * @param notification notification received.
     * @param context Context
     * @return true if notification was handled by the sdk.
     */
    boolean onMessageReceived(RalderelNotification notification, Context context);

    /**
     * Set the device token used for push notifications.
     *
     * @param deviceToken the token.
     */
    void setDeviceToken(String deviceToken);

    /**
     * Get configured device token.
     *
     * @return device token
     */
    String getDeviceToken();

    /**
     * The id of the notification channel for incoming chat messages.
     *
     * @param context application context.
     * @param channelId the identifier of the channel.
     */
    void setNewMessagesNotificationChannelId(Context context, String channelId);

    /**
     * Get configured new messages notification channel ID.
     *
     * @return the id of the configured channel
     */
    String getNewMessagesNotificationChannelId();

    /**
     * The id of the notification channel for incoming calls.
     *
     * @param context application context.
     * @param channelId the identifier of the channel.
     */
    void setIncomingCallsNotificationChannelId(Context context, String channelId);

    /**
     * Get configured new incoming calls notification channel ID.
     *
     * @return the id of the configured channel.
     */
    String getIncomingCallsNotificationChannelId();

    /**
     * The id of the notification channel for missed calls.
     *
     * @param context application context.
     * @param channelId the identifier of the channel.
     */
    void setMissedCallsNotificationChannelId(Context context, String channelId);


    /**
     * Get configured missed calls notification channel ID.
     *
     * @return the id of the configured channel.
     */
    String getMissedCallsNotificationChannelId();

    /**
     * Sets the configuration used for the incoming-call notification.
     *
     * @param handler it allows to configure incoming-call Notification Builder parameters
     */
    static void setRalderelIncomingCallUiConfiguration(
            Context context, RalderelIncomingCallUiConfigurationStub handler) {
        // The configuration is kept in the INSTANCE singleton, not on any RalderelNotificationApi
        // object. It therefore does not depend on which instance the caller holds.
        IncomingCallUiModelRepository.INSTANCE.setIncomingCallUiConfigurationHandler(
                context, handler);
    }

    /**
     * This method should be called when you have an {@link RalderelNotification} received through a
     * push notification technology.
     *
     * @return Returns {@code true} if notification has been handled. If returns {@code false} it
     *         means that sdk can't handle this notification. In that case you should use a
     *         custom logic to handle it.
     */
    static boolean pushNotificationReceived(
        Context context, Map<String, String> data, RalderelNotificationApi ralderelNotificationApi) {

        // The helper takes its arguments in the order data, context, api, which differs from this
        // method's signature. A false result means the SDK did not handle the message, and the app
        // has to show or route it itself.
        return RalderelNotificationHelper.INSTANCE.onNotificationReceived(
            data, context, ralderelNotificationApi);
    }

    /**
     * Only converts the data map into a notification. It takes no RalderelNotificationApi, unlike
     * pushNotificationReceived.
     */
    static RalderelNotification fromData(Context context, Map<String, String> data){
        return RalderelNotificationHelper.INSTANCE.getNotification(context, data);
    }
}
