/*
 * Callback receiving the newly active activity, or null when none is.
 */
package com.ralderel.sdk.core.internal.utils;

import android.app.Activity;

import androidx.annotation.Nullable;

public interface IActiveActivityListener {
  void onActiveActivityChanged(@Nullable Activity activity);
}
