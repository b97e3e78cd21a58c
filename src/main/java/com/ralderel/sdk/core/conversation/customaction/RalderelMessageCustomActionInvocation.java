package com.ralderel.sdk.core.conversation.customaction;

/**
 * Invocation of a custom action on a message. It adds the message and its sender to the shared
 * data.
 */
public interface RalderelMessageCustomActionInvocation extends RalderelCustomActionInvocation {
  /** @return The message id related to the custom action. */
  String getMessageId();

  /** @return The message text. */
  String getMessageText();

  /** @return The type of the message. */
  String getMessageType();

  /** @return The id of the message sender. */
  String getMessageSenderPersonId();

  /** @return The display name of the message sender. */
  String getMessageSenderPersonDisplayName();
}
