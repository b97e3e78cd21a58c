/*
 * Kinds of notification that NotificationApi and NotificationClickedHandler switch on.
 */
package com.ralderel.sdk.core.internal.notification;

public enum ENotificationType {
    NEW_MESSAGE,
    READ_MESSAGE,
    INCOMING_CALL,
    REVOKE_CALL,
    MISSED_CALL
}
