package com.ralderel.sdk.core.internal.model;

/**
 * Type of a captured touch, sent to the page in touchEvent.
 */
public enum EDeviceTouchType {
    TOUCH_START,
    TOUCH_END
}
