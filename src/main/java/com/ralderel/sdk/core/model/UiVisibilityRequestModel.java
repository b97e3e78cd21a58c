/*
 * Carries a request to show the UI: the reason, the target conversation and whether the user asked
 * for it; values are set at construction and only read afterwards.
 */
package com.ralderel.sdk.core.model;

import com.ralderel.sdk.core.ui.RalderelUiRequestReason;

public class UiVisibilityRequestModel {
    /**
     * This constructor leaves reason and conversationId null and requestedByUser false.
     */
    private UiVisibilityRequestModel() {
    }

    public UiVisibilityRequestModel(final RalderelUiRequestReason reason, final String conversationId, final boolean requestedByUser) {
        this.reason = reason;
        this.conversationId = conversationId;
        this.requestedByUser = requestedByUser;
    }

    private RalderelUiRequestReason reason;
    private String conversationId;
    private boolean requestedByUser;

    public String getConversationId() {
        return conversationId;
    }

    public RalderelUiRequestReason getReason() {
        return this.reason;
    }

    public boolean isRequestedByUser() {
        return requestedByUser;
    }
}
