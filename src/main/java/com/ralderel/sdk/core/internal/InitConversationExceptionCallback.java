package com.ralderel.sdk.core.internal;

import com.ralderel.sdk.core.callback.NotInitializedExceptionCallback;
import com.ralderel.sdk.core.errortype.InitConversationErrorType;
import com.ralderel.sdk.core.errortype.OpenConversationErrorType;

/**
 * Separates a failure to initialize the conversation, reported with InitConversationErrorType,
 * from a failure while opening it, reported with OpenConversationErrorType.
 */
public interface InitConversationExceptionCallback extends NotInitializedExceptionCallback {
  /**
   * The initialization of the conversation has failed.
   *
   * @param exceptionType The reported type of exception.
   * @param message An optional human-readable explanation of the exception.
   */
  void onFailedToInit(InitConversationErrorType exceptionType, String message);

  /**
   * The initialization of the conversation has failed due to unexpected problems while opening the
   * conversation.
   *
   * @param exceptionType The reported type of exception.
   * @param message An optional human-readable explanation of the exception.
   */
  void onFailedToOpen(OpenConversationErrorType exceptionType, String message);
}
