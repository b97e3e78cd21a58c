package com.ralderel.sdk.core.callback;

/**
 * A generic result callback, used with Boolean by RalderelClient.isCallUiOpen.
 */
public interface SuccessCallback<T>{

  /**
   * Called if the action was successful.
   *
   * @param result a result that contains useful information.
   */
  void onSuccess(T result);
}
