package com.ralderel.sdk.core.callback;

import com.ralderel.sdk.core.errortype.StartAudioCallErrorType;

/**
 * Four outcomes must be handled: not initialized, UI never shown, and a typed failure with a
 * reason.
 */
public interface StartAudioCallExceptionCallback extends NotInitializedExceptionCallback {

  /**
   * Called if the UI was never shown.
   */
  void onUiWasNeverShown();

  /**
   * Called if starting the audio call has failed
   *
   * @param type Specifies what type of error has occurred when starting the audio call has failed.
   * @param reason details why starting the audio call has failed.
   */
  void onFailedToStartAudioCall(StartAudioCallErrorType type, String reason);
}
