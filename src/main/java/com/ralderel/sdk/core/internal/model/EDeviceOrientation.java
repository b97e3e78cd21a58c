package com.ralderel.sdk.core.internal.model;

/**
 * Orientation of the device's screen, sent to the page by name.
 */
public enum EDeviceOrientation {
    PORTRAIT,
    PORTRAIT_INVERSE,
    LANDSCAPE,
    LANDSCAPE_INVERSE
}
