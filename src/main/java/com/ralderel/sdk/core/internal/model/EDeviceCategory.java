package com.ralderel.sdk.core.internal.model;

/**
 * Category of the device, sent to the page in the device information.
 */
public enum EDeviceCategory {
    PHONE,
    TABLET
}
