package com.ralderel.sdk.core.errortype;

/**
 * These are the types reported through InitConversationExceptionCallback.onFailedToInit.
 */
public enum InitConversationErrorType {
  /**
   * During the initialization of the conversation an error occured on the server side that could
   * not be assigned to a specific error type.
   */
  UNEXPECTED_EXECUTION_ERROR,

  /**
   * During the initialization of the conversation a fatal error occurred, meaning that no layers
   * can be shown.
   */
  FATAL_ERROR,
}
