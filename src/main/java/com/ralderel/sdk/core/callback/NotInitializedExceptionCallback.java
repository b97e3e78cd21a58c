package com.ralderel.sdk.core.callback;

/**
 * Several exception callbacks extend this interface, so each of them must also handle the
 * not-initialized case.
 */
public interface NotInitializedExceptionCallback {

  /**
   * Called if the client is not initialized.
   */
  void onNotInitialized();
}
