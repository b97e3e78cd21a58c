package com.ralderel.sdk.core.internal.notification;

/**
 * Call state of a call notification, parsed by name from the push data; IDLE revokes the call.
 */
public enum ENotificationCallState {
    IDLE,
    CALLING
}
