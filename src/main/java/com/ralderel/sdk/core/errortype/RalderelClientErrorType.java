package com.ralderel.sdk.core.errortype;

/**
 * Client error categories. Any enum fits IRalderelApiErrorCallback, including this one.
 */
public enum RalderelClientErrorType {
  INTERNAL,
  SERVER_UNREACHABLE,
  DISABLED,
  UNKNOWN_FUNCTION,
  INVALID_FUNCTION_ARGS,
  MISSING_API_KEY,
  UNSUPPORTED_VERSION,
  INVALID_URL,
  AUTHENTICATION,
  AUTHORIZATION,
  EXECUTION
}
