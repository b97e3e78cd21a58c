/*
 * Invokes an optional success callback with a value, doing nothing when the callback is null.
 */
package com.ralderel.sdk.core.internal.utils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ralderel.sdk.core.callback.SuccessCallback;

public class OptionalHelper {

  private OptionalHelper() {
    // NO OP
  }

  public static <T> void callIfPresent(@Nullable SuccessCallback<T> callback, @NonNull T value) {
    if (callback != null) {
      callback.onSuccess(value);
    }
  }
}
