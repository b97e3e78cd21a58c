package com.ralderel.sdk.core.errortype;

/**
 * These are the types reported through StartVideoCallExceptionCallback.
 */
public enum StartVideoCallErrorType {
  RALDEREL_CLIENT_NOT_INITIALIZED,
  CALL_ALREADY_ACTIVE,
  CALL_MODULE_NOT_REGISTERED,
  UNEXPECTED_EXECUTION_ERROR,
  FATAL_ERROR,
}
