/*
 * Holds the data of one custom action invocation and exposes it through
 * RalderelCustomActionInvocation by returning its private fields. Subclasses extend it with
 * message or person target data.
 */
package com.ralderel.sdk.core.internal.module.conversation.model;

import com.ralderel.sdk.core.conversation.customaction.RalderelCustomActionInvocation;

/**
 * Stub implementation, which contains base methods for events, triggered form custom actions
 */
public class CustomActionInvocationStub implements RalderelCustomActionInvocation {

    private String invocationId;

    /**
     * This is a primitive long, so it holds 0 rather than null when unset.
     */
    private long invocationTimestamp;

    private String conversationId;

    private String invokingPersonId;

    private String invokingPersonDisplayName;

    private String key;

    @Override
    public String getInvocationId() {
        return invocationId;
    }

    @Override
    public String getConversationId() {
        return conversationId;
    }

    @Override
    public long getInvocationTimestamp() {
        return invocationTimestamp;
    }

    @Override
    public String getInvokingPersonDisplayName() {
        return invokingPersonDisplayName;
    }

    @Override
    public String getInvokingPersonId() {
        return invokingPersonId;
    }

    @Override
    public String getKey() {
        return key;
    }
}
