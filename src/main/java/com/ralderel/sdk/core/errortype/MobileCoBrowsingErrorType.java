package com.ralderel.sdk.core.errortype;

/**
 * These are the types reported through MobileCoBrowsingExceptionCallback.
 */
public enum MobileCoBrowsingErrorType {
  RALDEREL_CLIENT_NOT_INITIALIZED,
  CO_BROWSING_NOT_REGISTERED,
  CO_BROWSING_NOT_ACTIVE,
  CO_BROWSING_NOT_CONFIGURED,
  UNEXPECTED_EXECUTION_ERROR,
  FATAL_ERROR,
}
