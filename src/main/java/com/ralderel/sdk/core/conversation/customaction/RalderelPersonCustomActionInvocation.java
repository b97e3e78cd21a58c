package com.ralderel.sdk.core.conversation.customaction;

/**
 * Invocation of a custom action on a person. It adds the targeted person.
 */
public interface RalderelPersonCustomActionInvocation extends RalderelCustomActionInvocation {
  /** @return The id of the target person related to the custom action. */
  String getTargetPersonId();

  /** @return The display name of the target person related to the custom action. */
  String getTargetPersonDisplayName();
}
