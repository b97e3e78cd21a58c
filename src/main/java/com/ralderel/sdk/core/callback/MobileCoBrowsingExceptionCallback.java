package com.ralderel.sdk.core.callback;

import com.ralderel.sdk.core.errortype.MobileCoBrowsingErrorType;

/**
 * Unlike most exception callbacks here, this one does not extend NotInitializedExceptionCallback.
 */
public interface MobileCoBrowsingExceptionCallback {
  /**
   * Called if the action has failed.
   *
   * @param type Specifies what type of error has occurred.
   * @param reason details why action has failed.
   */
  void actionExecutionFailed(MobileCoBrowsingErrorType type, String reason);
}
