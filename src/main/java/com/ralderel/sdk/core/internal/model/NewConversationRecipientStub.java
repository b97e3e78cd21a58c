/*
 * Recipient for a new conversation, stored as a type string and an optional id. Instances come
 * only from the two `from` factories.
 */
package com.ralderel.sdk.core.internal.model;

import static androidx.annotation.RestrictTo.Scope.LIBRARY_GROUP;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;

import com.ralderel.sdk.core.model.ConversationRecipient;

@RestrictTo(LIBRARY_GROUP)
public class NewConversationRecipientStub {

    public String type;
    public String id;

    private NewConversationRecipientStub(String type, String id) {
        this.type = type;
        this.id = id;
    }

    @NonNull
    public static NewConversationRecipientStub from(@NonNull ConversationRecipient recipient) {
        // Stores the recipient's type as its enum constant name, so its string form matches what
        // the raw-string factory accepts.
        return new NewConversationRecipientStub(recipient.getType().name(), recipient.getId());
    }

    @NonNull
    public static NewConversationRecipientStub from(@NonNull String type, @Nullable String id) {
        return new NewConversationRecipientStub(type, id);
    }

}
