package com.ralderel.sdk.core.internal.model;

/**
 * State of the application, sent to the page by name in applicationStateChanged.
 */
public enum EDeviceApplicationState {
    FOREGROUND,
    BACKGROUND,
    WILL_GO_FOREGROUND,
    WILL_GO_BACKGROUND,
    WILL_TERMINATE
}
