package com.ralderel.sdk.core.internal.module.conversation;

/**
 * Callback for operations executed on a conversation
 * @param <E> enum, which represents error type, which occurred
 */
public interface IConversationInteractionFailedCallback<E extends Enum<E>> {
    /**
     * Called, if operations on a conversation fails
     * @param errorType error type, which occured
     */
    public void onFailed(E errorType, String reason);
}
