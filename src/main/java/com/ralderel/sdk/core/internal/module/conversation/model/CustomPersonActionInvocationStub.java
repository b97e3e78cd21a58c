package com.ralderel.sdk.core.internal.module.conversation.model;

import com.ralderel.sdk.core.conversation.customaction.RalderelPersonCustomActionInvocation;

/**
 * Stub implementation, which holds the person properties, triggered
 * from custom actions. Used for: {@link com.ralderel.sdk.core.conversation.customaction.RalderelCustomActionScope#MESSAGE},
 * {@link com.ralderel.sdk.core.conversation.customaction.RalderelCustomActionScope#LIVEHELP_PARTICIPANT}
 */
public class CustomPersonActionInvocationStub extends CustomActionInvocationStub implements RalderelPersonCustomActionInvocation {

    /**
     * Public, unlike the base class fields, so they can be written directly; the getters return
     * them unchanged.
     */
    public String targetPersonId;
    public String targetPersonDisplayName;

    @Override
    public String getTargetPersonDisplayName() {
        return targetPersonDisplayName;
    }

    @Override
    public String getTargetPersonId() {
        return targetPersonId;
    }
}
