package com.ralderel.sdk.core.callback;

import com.ralderel.sdk.core.errortype.OpenConversationOverviewErrorType;

/**
 * Used by openConversationOverview, and implementers must also handle onNotInitialized inherited
 * from the parent interface.
 */
public interface OpenConversationOverviewExceptionCallback extends NotInitializedExceptionCallback {

  /**
   * Called if opening the conversation overview has failed.
   *
   * @param type Specifies what type of error has occurred when opening the conversation overview.
   * @param reason details why opening the conversation overview has failed.
   */
  void onFailedToOpenOverview(OpenConversationOverviewErrorType type, String reason);
}
