/*
 * Receives each application state change, called after the provider has stored the new state.
 */
package com.ralderel.sdk.core.internal.utils;

import androidx.annotation.NonNull;

import com.ralderel.sdk.core.internal.model.EDeviceApplicationState;

public interface IApplicationStateListener {
  void onApplicationStateChanged(@NonNull EDeviceApplicationState state);
}
