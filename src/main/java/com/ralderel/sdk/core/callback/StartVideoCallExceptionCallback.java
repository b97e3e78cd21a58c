package com.ralderel.sdk.core.callback;

import com.ralderel.sdk.core.errortype.StartVideoCallErrorType;

/**
 * Four outcomes must be handled: not initialized, UI never shown, and a typed failure with a
 * reason.
 */
public interface StartVideoCallExceptionCallback extends NotInitializedExceptionCallback {

  /**
   * Called if the UI was never shown.
   */
  void onUiWasNeverShown();

  /**
   * Called if starting the video call has failed.
   *
   * @param type Specifies what type of error has occurred when starting the video call.
   * @param reason details why starting the video call has failed.
   */
  void onFailedToStartVideoCall(StartVideoCallErrorType type, String reason);
}
