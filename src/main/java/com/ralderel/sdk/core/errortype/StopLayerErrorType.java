package com.ralderel.sdk.core.errortype;

/**
 * These are the types reported when a layer could not be stopped.
 */
public enum StopLayerErrorType {
  UNEXPECTED_EXECUTION_ERROR,
  FATAL_ERROR,
}
