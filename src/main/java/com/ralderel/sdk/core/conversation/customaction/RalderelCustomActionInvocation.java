package com.ralderel.sdk.core.conversation.customaction;

/**
 * Data shared by every custom action invocation. The message and person invocation types extend it
 * with their own target details.
 */
public interface RalderelCustomActionInvocation {
  /** @return The key of the invoked custom action. */
  String getKey();

  /** @return The current conversation identifier. */
  String getConversationId();

  /** @return The identifier of the invocation. */
  String getInvocationId();

  /** @return The id of the person who invoked the custom action. */
  String getInvokingPersonId();

  /** @return The display name of the person who invoked the custom action. */
  String getInvokingPersonDisplayName();

  /** @return The timestamp when the invocation occured. */
  long getInvocationTimestamp();
}
