/*
 * Carries why the UI should be hidden and, where known, which conversation it concerns; values are
 * only read after construction.
 */
package com.ralderel.sdk.core.model;

import com.ralderel.sdk.core.ui.RalderelUiHideRequestReason;

public class UiHideRequestModel {
    private UiHideRequestModel() {
    }

    public UiHideRequestModel(final RalderelUiHideRequestReason reason, final String conversationId) {
        this.hideReason = reason;
        this.conversationId = conversationId;
    }

    private RalderelUiHideRequestReason hideReason;
    private String conversationId;

    public String getConversationId() {
        return conversationId;
    }

    public RalderelUiHideRequestReason getHideReason() {
        return this.hideReason;
    }

    /**
     * A user-triggered hide names no conversation, so getConversationId returns null for it.
     */
    public static UiHideRequestModel createOnUserInteraction() {
        return new UiHideRequestModel(RalderelUiHideRequestReason.REQUESTED_BY_USER, null);
    }
}
