/*
 * Holds one client state change as the state before and the state after, set only in the
 * constructor and read back through the two getters.
 */
package com.ralderel.sdk.core.internal.observable;

import com.ralderel.sdk.core.internal.model.ERalderelClientState;

public class ApiState {

    private ERalderelClientState oldState;
    private ERalderelClientState newState;

    /**
     * Stores both states as given, with no check, so either one may be null.
     */
    public ApiState(ERalderelClientState oldState, ERalderelClientState newState) {
        this.oldState = oldState;
        this.newState = newState;
    }

    public ERalderelClientState getNewState() {
        return newState;
    }

    public ERalderelClientState getOldState() {
        return oldState;
    }
}
