package com.ralderel.sdk.core.internal.notification;

/**
 * Checked exception for data marked as Ralderel that cannot be parsed. onMessageReceived and
 * handleNotificationClicked log it and return true, so the notification counts as consumed rather
 * than passed on.
 */
public class InvalidRalderelNotificationException extends Exception {
    public InvalidRalderelNotificationException() {
        super();
    }

    public InvalidRalderelNotificationException(String message) {
        super(message);
    }

    public InvalidRalderelNotificationException(final String message, final Throwable cause) {
        super(message, cause);
    }

    public InvalidRalderelNotificationException(final Throwable cause) {
        super(cause);
    }
}
