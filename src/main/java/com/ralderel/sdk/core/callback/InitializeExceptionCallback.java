package com.ralderel.sdk.core.callback;

import com.ralderel.sdk.core.errortype.RalderelClientErrorType;

/**
 * Implementers must handle all three outcomes, since none has a default body.
 */
public interface InitializeExceptionCallback {

  /**
   * Called if initializing the client has failed.
   *
   * @param type Specifies what type of error has occurred in the initializing process.
   * @param reason details why initializing the client has failed.
   */
  void onInitFailed(RalderelClientErrorType type, String reason);

  /**
   * Called if <code>RalderelClientConfiguration</code> is not set.
   */
  void onConfigureNotCalled();

  /**
   * Called if the client is in an error state.
   */
  void onInErrorState();
}
