package com.ralderel.sdk.core.errortype;

/**
 * These are the types reported when a layer could not be switched to.
 */
public enum SwitchToLayerErrorType {
  UNEXPECTED_EXECUTION_ERROR,
  FATAL_ERROR,
}
