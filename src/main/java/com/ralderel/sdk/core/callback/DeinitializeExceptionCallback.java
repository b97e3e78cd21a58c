package com.ralderel.sdk.core.callback;

/**
 * This is the failure half of deinitClient, and success goes to a separate SuccessVoidCallback.
 */
public interface DeinitializeExceptionCallback {

  /**
   * Called if deinitializing the client has failed.
   *
   * @param reason details why deinitializing the client has failed.
   */
  void onDeinitFailed(String reason);
}
