package com.ralderel.sdk.core.callback;

import com.ralderel.sdk.core.model.ConversationRecipient;

/**
 * This class represents a message intercept event triggered by the browser application
 * meant to be processed by the Android SDK.
 */
public interface ConversationInterceptCallback {

  /**
   * onNotificationIntercept is called, when a message was received from the browser application.
   *
   * @param message   Message sent from the browser application.
   * @param recipient The conversation target.
   */
  void onNotificationIntercept(String message, ConversationRecipient recipient);
}
