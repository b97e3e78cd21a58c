package com.ralderel.sdk.core.ui;

/**
 * Why the page asks to hide the UI; unknown reasons become OTHER.
 */
public enum RalderelUiHideRequestReason {
    REQUESTED_BY_USER,
    OTHER
}
