package com.ralderel.sdk.core.model;

/**
 * The key event on which a back press is handled.
 */
public enum BackButtonPressTriggerEvent {
    UP,
    DOWN
}
