/*
 * Conversation kinds a visitor can request; JavaScript sends these names, parsed with valueOf.
 */
package com.ralderel.sdk.core.internal.visitor;

public enum ConversationType {
    AUDIO_REQUEST,
    CHAT_REQUEST,
    MOBILE_COBROWSING_REQUEST,
    OFFLINE_CHAT_REQUEST,
    UNIVERSAL_COBROWSING,
    VIDEO_REQUEST,
    VISITOR_COBROWSING
}
