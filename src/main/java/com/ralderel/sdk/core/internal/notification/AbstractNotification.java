/*
 * Base for parsed notification payloads, holding in final fields the values every kind shares;
 * subclasses such as NewMessageNotification pass their own fixed type to this constructor, and
 * NotificationApi switches on that type.
 */
package com.ralderel.sdk.core.internal.notification;

public abstract class AbstractNotification {

    public final ENotificationType type;
    public final String conversationId;
    public final String threadId;

    public final int notificationCount;

    public final String channelId;

    public AbstractNotification(ENotificationType type, String conversationId, String threadId, int notificationCount, String channelId) {
        this.type = type;
        this.conversationId = conversationId;
        this.threadId = threadId;
        this.notificationCount = notificationCount;
        this.channelId = channelId;
    }

}
