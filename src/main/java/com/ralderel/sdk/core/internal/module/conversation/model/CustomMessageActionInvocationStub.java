/*
 * Adds the targeted message's id, text, type and sender to the base invocation data, for
 * RalderelMessageCustomActionInvocation. Each getter returns the matching target* field.
 */
package com.ralderel.sdk.core.internal.module.conversation.model;

import com.ralderel.sdk.core.conversation.customaction.RalderelMessageCustomActionInvocation;

/**
 * Stub implementation, which holds message properties for events, triggered by {@link
 * com.ralderel.sdk.core.conversation.customaction.RalderelCustomActionScope#MESSAGE}
 */
public class CustomMessageActionInvocationStub extends CustomActionInvocationStub
        implements RalderelMessageCustomActionInvocation {

    /**
     * The field names carry a "target" prefix that the getters drop. For example, getMessageId
     * returns targetMessageId.
     */
    private String targetMessageId;
    private String targetMessageText;
    private String targetMessageType;
    private String targetMessageSenderPersonId;
    private String targetMessageSenderPersonDisplayName;

    @Override
    public String getMessageId() {
        return targetMessageId;
    }

    @Override
    public String getMessageSenderPersonDisplayName() {
        return targetMessageSenderPersonDisplayName;
    }

    @Override
    public String getMessageSenderPersonId() {
        return targetMessageSenderPersonId;
    }

    @Override
    public String getMessageText() {
        return targetMessageText;
    }

    @Override
    public String getMessageType() {
        return targetMessageType;
    }
}
