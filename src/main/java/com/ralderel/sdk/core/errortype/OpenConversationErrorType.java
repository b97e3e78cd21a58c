package com.ralderel.sdk.core.errortype;

/**
 * These are the types reported through OpenConversationExceptionCallback.
 */
public enum OpenConversationErrorType {
  RALDEREL_CLIENT_NOT_INITIALIZED,
  UNEXPECTED_EXECUTION_ERROR,
  FATAL_ERROR,
}
