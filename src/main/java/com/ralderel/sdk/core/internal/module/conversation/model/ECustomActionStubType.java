package com.ralderel.sdk.core.internal.module.conversation.model;

/**
 * Scope of a custom action invocation, parsed by name from the page's event.
 */
public enum ECustomActionStubType {
    CONVERSATION,
    PERSON,
    MESSAGE
}
