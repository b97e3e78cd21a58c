package com.ralderel.sdk.core.visitor;

import com.ralderel.sdk.core.RalderelClient;
import com.ralderel.sdk.core.callback.ConversationInterceptCallback;
import com.ralderel.sdk.core.callback.NotInitializedExceptionCallback;
import com.ralderel.sdk.core.callback.SuccessCallback;
import com.ralderel.sdk.core.conversation.RalderelConversation;
import com.ralderel.sdk.core.internal.InitConversationExceptionCallback;
import com.ralderel.sdk.core.internal.visitor.ConversationType;
import com.ralderel.sdk.core.model.ConversationRecipient;
import com.ralderel.sdk.core.model.PersonInfo;

import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.Single;

/**
 * Entry point to start a client session for a visitor.
 */
public interface RalderelVisitorClient extends RalderelClient {

    /**
     * Set a named area for the next conversation.
     *
     * @param namedArea the name of the area where the conversation window should appear.
     */
    void setNamedArea(String namedArea);

    /**
     * Start a new conversation with the correct configuration set by the administrator or the one
     * provided by calling
     * {@link #setConversationInterceptor(ConversationInterceptor) setInterceptorResponse} method.
     *
     * @param conversationType    Type of the conversation that needs to be started
     * @param onOperationSuccess  a callback with information if the start of a conversation was
     *         successful. It will be called with a conversation object Contains all necessary
     *         information regarding the conversation.
     *         This is the entry point of a new conversation, use the {@link RalderelConversation}
     *         object to manipulate its
     * @param onOperationError a callback with information if the start of a conversation failed
     */
    void startNewConversation(
            ConversationType conversationType,
            SuccessCallback<RalderelConversation> onOperationSuccess,
            InitConversationExceptionCallback onOperationError);


    /**
     * Start a conversation with pre-set id. Equivalent to calling
     * {@link #startNewConversation(ConversationType, String, ConversationRecipient, SuccessCallback, InitConversationExceptionCallback)}
     * without a recipient.
     *
     * @param conversationType the type of the conversation to be started
     * @param conversationId   the id of the conversation to initiate or empty string to reuse any
     *         existing conversation
     * @param onOperationSuccess   called when the operation is complete and callee can start the
     *         initiation of the conversation with the given conversationId
     * @param onOperationError a callback with information if the start of a conversation failed
     */
    default void startNewConversation(ConversationType conversationType, String conversationId,
            SuccessCallback<RalderelConversation> onOperationSuccess,
            InitConversationExceptionCallback onOperationError) {
        // The null recipient makes this exactly the five-argument overload without a recipient.
        // Keep the two in step if that overload's handling of a null recipient changes.
        startNewConversation(conversationType, conversationId, null, onOperationSuccess, onOperationError);
    }

    /**
     * Start a conversation with pre-set id
     * for all of the new conversations. This function can be called repeatedly
     * to change the prepared conversation id.
     * Conversation should be started after setting with
     * {@link #startNewConversation(ConversationType, SuccessCallback, InitConversationExceptionCallback) startNewConversation(conversationType, callback)}.
     *
     * @param conversationType the type of the conversation to be started
     * @param conversationId   the id of the conversation to initiate or empty string to reuse any
     *         existing conversation
     * @param recipient recipient which should be used for the conversations.
     * @param onOperationSuccess   called when the operation is complete and callee can start
     *         the initiation of the conversation with the given conversationId
     * @param onOperationError a callback with information if the start of a conversation failed
     */
    void startNewConversation(
            ConversationType conversationType, String conversationId, ConversationRecipient recipient,
            SuccessCallback<RalderelConversation> onOperationSuccess,
            InitConversationExceptionCallback onOperationError);

    /**
     * Gets the person info asynchronously for the current visitor user.
     *
     * @return the possible outcomes of operations are either
     * success: person info object
     * success: null if no person info available
     * error  : failure if an error occurred and object couldn't be loaded
     */
    Single<PersonInfo> getPersonInfoAsync();

    /**
     * Get an observable for the next agent available value even if there is no conversation.
     */
    Observable<Boolean> isAgentAvailable();

    /**
     * Get the next agent available value even if there is no conversation set.
     * @param successCallback receives the next agent available
     * @param errorCallback an {@link NotInitializedExceptionCallback} error callback
     */
    void isAgentAvailable(final SuccessCallback<Boolean> successCallback,
                          final NotInitializedExceptionCallback errorCallback);

    /**
     * Get observable to determine if visitor client is in mobile co-browsing mode.
     */
    Observable<Boolean> isMobileCoBrowsing();

    /**
     * Set an event emitting interceptor to decide whether the sdk is about to pick up
     * a predefined conversationId or not. The interceptor is adapted to a
     * {@link ConversationInterceptorWithRecipient} that keeps the given recipient.
     * @param conversationInterceptor interceptor
     */
    default void setConversationInterceptor(ConversationInterceptor conversationInterceptor) {
        // Adapts the deprecated interceptor to the recipient-aware interface. The legacy callback
        // can only return a conversation id, so the recipient that the SDK passed in is handed
        // back unchanged with that id. A legacy interceptor can never change or clear the
        // recipient. If it never calls its success callback, conversationInterceptCallback is
        // never called either. The legacy interceptor is captured by reference and only called
        // when a conversation starts. Passing null is accepted here and throws a
        // NullPointerException only later, when the adapter runs.
        setConversationInterceptor((ConversationType conversationType, String conversationId, ConversationRecipient recipient, ConversationInterceptCallback conversationInterceptCallback) -> conversationInterceptor.onNewConversation(conversationType, conversationId, returnedConversationId -> conversationInterceptCallback.onNotificationIntercept(returnedConversationId, recipient)));
    }

    /**
     * Set an event emitting interceptor to decide whether the sdk
     * is about to pick up a predefined conversationId or not.
     */
    void setConversationInterceptor(ConversationInterceptorWithRecipient conversationInterceptor);

    /**
     * Joins an existing conversation by id rather than starting a new one. No conversation type or
     * recipient is passed, so any configured interceptor has no input to act on here. The result
     * comes back through the same success and error callback types as startNewConversation.
     */
    void joinConversation(String conversationId,
                          SuccessCallback<RalderelConversation> onOperationSuccess,
                          InitConversationExceptionCallback onOperationError);
}
