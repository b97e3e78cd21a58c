package com.ralderel.sdk.core.internal.notification.call

/**
 * represent all possible call actions initiated by the user
 */
internal sealed class CallAction(val callId: String) {
    /**
     * represents an answered call and
     * what call type was chosen to answer
     * @see ECallType
     */
    class CallActionAnswer(callId: String, var callType: ECallType = ECallType.AUDIO) : CallAction(callId)

    /**
     * invoked when an incoming call is declined or a running call is declined
     *
     */
    class CallActionDecline(callId: String) : CallAction(callId)

    /**
     * Placeholder with an empty call id, meaning no call action has been taken by the user.
     */
    class CallActionNone : CallAction("")

    companion object {
        /**
         * JvmField exposes None to Java callers as a plain static field, not through a getter.
         */
        @JvmField
        var None: CallAction = CallActionNone()
    }
}
