package com.ralderel.sdk.core.internal.module.conversation.model;

import com.ralderel.sdk.core.conversation.customaction.RalderelCustomConversationActionInvocation;

/**
 * Stub implementation for custom actions on a conversation; it holds only the base invocation
 * fields.
 */
public class CustomConversationActionInvocationStub extends CustomActionInvocationStub
        implements RalderelCustomConversationActionInvocation {
}
