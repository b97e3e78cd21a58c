package com.ralderel.sdk.core.ui;

/**
 * Why the UI is requested to be shown.
 */
public enum RalderelUiRequestReason {
    NEW_MESSAGES,
    INCOMING_CALL,
    MISSED_CALL
}
