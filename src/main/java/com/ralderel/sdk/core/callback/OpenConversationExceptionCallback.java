package com.ralderel.sdk.core.callback;

import com.ralderel.sdk.core.errortype.OpenConversationErrorType;

/**
 * Used by openConversation, and implementers must also handle onNotInitialized inherited from the
 * parent interface.
 */
public interface OpenConversationExceptionCallback extends NotInitializedExceptionCallback {

  /**
   * Called if opening the conversation has failed.
   *
   * @param type Specifies what type of error has occurred when opening the conversation.
   * @param reason details why opening the conversation has failed.
   */
  void onFailedToOpen(OpenConversationErrorType type, String reason);
}
