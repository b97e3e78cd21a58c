package com.ralderel.sdk.core.internal.module.conversation.model;

public enum ELayerState {

    INITIAL,
    APPROVING,
    ACTIVATING,
    ACTIVE;

    /**
     * utility method to avoid duplicate checks
     */
    public boolean isActivatingOrActive() {
        // INITIAL and APPROVING give false.
        return this == ACTIVATING || this == ACTIVE;
    }
}
