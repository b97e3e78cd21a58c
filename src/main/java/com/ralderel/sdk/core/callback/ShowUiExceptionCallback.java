package com.ralderel.sdk.core.callback;

/**
 * Implementers must handle both a missing activity and the inherited not-initialized case.
 */
public interface ShowUiExceptionCallback extends NotInitializedExceptionCallback {

  /**
   * Called if there is no active activity.
   */
  void onNoActiveActivity();
}
