/*
 * Declares one callback that takes a RalderelClientErrorType and a reason string.
 */
package com.ralderel.sdk.core.callback;

import com.ralderel.sdk.core.errortype.RalderelClientErrorType;

public interface GetPersonInfoAsyncErrorCallback {
  void onError(RalderelClientErrorType errorType, String reason);
}
