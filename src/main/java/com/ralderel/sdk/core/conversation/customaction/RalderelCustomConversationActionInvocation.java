package com.ralderel.sdk.core.conversation.customaction;

/**
 * Invocation of a custom action on a conversation. It holds only the shared data.
 */
public interface RalderelCustomConversationActionInvocation extends RalderelCustomActionInvocation {
}
