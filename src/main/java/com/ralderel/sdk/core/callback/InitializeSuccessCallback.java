package com.ralderel.sdk.core.callback;

import com.ralderel.sdk.core.RalderelClient;

/**
 * T is bounded by RalderelClient, so one type serves both visitor and agent creation.
 */
public interface InitializeSuccessCallback<T extends RalderelClient> {

  /**
   * Called if the initialization was successful.
   *
   * @param client the initialized client.
   */
  void onSuccess(T client);
}
