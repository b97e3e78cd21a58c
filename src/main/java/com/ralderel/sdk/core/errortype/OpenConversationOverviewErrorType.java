package com.ralderel.sdk.core.errortype;

/**
 * These are the types reported through OpenConversationOverviewExceptionCallback.
 */
public enum OpenConversationOverviewErrorType {
  RALDEREL_CLIENT_NOT_INITIALIZED,
  UNEXPECTED_EXECUTION_ERROR,
  FATAL_ERROR,
}
