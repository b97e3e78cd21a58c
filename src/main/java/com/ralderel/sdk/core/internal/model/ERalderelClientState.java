package com.ralderel.sdk.core.internal.model;

/**
 * State of the client's web API, as the page reports it through updateRalderelApiState (names are parsed with valueOf).
 */
public enum ERalderelClientState {
    INIT,
    READY,
    ERROR
}
