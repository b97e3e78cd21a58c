/*
 * Pairs a visitor data string with a new-conversation recipient. Both are set once in the
 * constructor and have no getters.
 */
package com.ralderel.sdk.core.internal.model;

import static androidx.annotation.RestrictTo.Scope.LIBRARY_GROUP;

import androidx.annotation.RestrictTo;

@RestrictTo(LIBRARY_GROUP)
public class NewConversationInterceptorResultStub {
    private final String visitorData;

    private final NewConversationRecipientStub recipient;

    public NewConversationInterceptorResultStub(String visitorData, NewConversationRecipientStub recipient) {
        this.visitorData = visitorData;
        this.recipient = recipient;
    }

}
