package com.ralderel.sdk.core.notification;

/**
 * Tag of a notification from the page (NotificationEvent.tag), parsed by name.
 */
public enum RalderelNotificationTag {
    CALL,
    MESSAGE,
    MISSED_CALL,
    UNKNOWN
}
