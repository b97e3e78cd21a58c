package com.ralderel.sdk.core.internal;

/**
 * Generic over the error enum, so each API reports its own error type.
 */
public interface IRalderelApiErrorCallback<E extends Enum<E>> {
  /**
   * The RalderelAPI has encountered an error.
   *
   * @param errorType The reported type of error.
   * @param message An optional human-readable explanation of the error.
   */
  void onError(E errorType, String message);
}
