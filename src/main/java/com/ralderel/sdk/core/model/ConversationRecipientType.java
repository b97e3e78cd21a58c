package com.ralderel.sdk.core.model;

/**
 * Kind of a conversation recipient. Gson reads it by name from the page's recipient "type"; a
 * name that is no constant here reads as null.
 */
public enum ConversationRecipientType {
    PERSON,
    GROUP
}
