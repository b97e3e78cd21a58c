package com.ralderel.sdk.core.notification;

/**
 * This is a notification interceptor. <p>Represents a callback called before a notification
 * is shown.</p>
 */
public interface NotificationInterceptor {

    /**
     * Manipulate the notification that will be shown to the user.
     *
     * @param notification a read/write notification, in case you want to modify the title, body,
     *         etc
     * @param tag the tag used for showing this notification
     * @return the notification to use
     */
    RalderelNotification onIntercept(RalderelNotification notification, RalderelNotificationTag tag);
}
