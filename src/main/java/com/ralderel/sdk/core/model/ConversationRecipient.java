/*
 * Holds a conversation recipient's id and type, either built directly or parsed from JSON with
 * Gson; both fields stay changeable through setters.
 */
package com.ralderel.sdk.core.model;

import com.google.gson.Gson;

public class ConversationRecipient {

    /**
     * These constants equal the field names, which are the JSON keys Gson reads in parse.
     */
    public static final String CONVERSATION_RECIPIENT_ID = "id";
    public static final String CONVERSATION_RECIPIENT_TYPE = "type";

    private String id;
    private ConversationRecipientType type;

    public ConversationRecipient(String id, ConversationRecipientType type) {
        this.id = id;
        this.type = type;
    }

    /**
     * Gson fills the fields by name; a null or empty input gives null rather than an object.
     */
    public static ConversationRecipient parse(String json) {
        return new Gson().fromJson(json, ConversationRecipient.class);
    }

    public String getId() {
        return id;
    }

    public ConversationRecipientType getType() {
        return type;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setType(ConversationRecipientType type) {
        this.type = type;
    }
}
