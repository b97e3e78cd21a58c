package com.ralderel.sdk.core.internal.module.conversation.model;

/**
 * Type of a conversation layer, parsed from the page's layer "type"; unknown names become UNKNOWN.
 */
public enum ELayerType {
    MOBILE_COBROWSING,
    UNKNOWN
}
