package com.ralderel.sdk.core.internal.utils;

import androidx.annotation.NonNull;

import com.ralderel.sdk.core.internal.model.EDeviceOrientation;

/**
 * Provides a callback for screen orientation changes
 * */
public interface IOrientationChangedListener {
    /**
     * OrientationProvider calls this only with a value that differs from the previous one.
     */
    void onOrientationChanged(@NonNull EDeviceOrientation orientation);
}
