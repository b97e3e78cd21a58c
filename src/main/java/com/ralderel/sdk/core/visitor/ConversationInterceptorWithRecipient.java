package com.ralderel.sdk.core.visitor;

import com.ralderel.sdk.core.callback.ConversationInterceptCallback;
import com.ralderel.sdk.core.internal.visitor.ConversationType;
import com.ralderel.sdk.core.model.ConversationRecipient;

/**
 * This is a conversation interceptor. Represents a callback called everytime
 * the sdk is about start a new conversation. The application can then decide
 * if it wants to override the conversationId
 */
public interface ConversationInterceptorWithRecipient {

    /**
     * This method is called from the sdk in order to ask whether the conversation should start
     * with a specific conversationId or not.
     *
     * @param conversationType the type of the conversation that is about to be created
     * @param conversationId and the current conversationId that would have been used. This might
     *                       be null if there was no previous conversation created in this
     *                       instance.
     * @param recipient the recipient with whom the conversation is about to be created. This might
     *                  be null if there was no recipient previously set or no recipients available.
     * @param success the callback that is used to signal that the creation of a new conversation is
     *                ready
     */
    void onNewConversation(ConversationType conversationType, String conversationId, ConversationRecipient recipient, ConversationInterceptCallback success);

}
