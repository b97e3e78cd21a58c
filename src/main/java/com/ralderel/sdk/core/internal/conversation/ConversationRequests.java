/*
 * Request value objects, each pairing a success callback with the callback for that operation's
 * failures, read by ConversationController's handlers through public final fields. The controller
 * passes success to OptionalHelper.callIfPresent and null-checks the exception callbacks of the
 * call and co-browsing requests. The open and close handlers invoke their exception callbacks
 * directly, so those two must be non-null.
 */
package com.ralderel.sdk.core.internal.conversation;

import com.ralderel.sdk.core.callback.MobileCoBrowsingExceptionCallback;
import com.ralderel.sdk.core.callback.OpenConversationExceptionCallback;
import com.ralderel.sdk.core.callback.OpenConversationOverviewExceptionCallback;
import com.ralderel.sdk.core.callback.StartAudioCallExceptionCallback;
import com.ralderel.sdk.core.callback.StartVideoCallExceptionCallback;
import com.ralderel.sdk.core.callback.SuccessVoidCallback;

public class ConversationRequests {

    /**
     * success receives the API data on a fresh open, or null when this conversation was already
     * open.
     */
    public static class OpenConversationRequest {
        public final SuccessVoidCallback success;
        public final OpenConversationExceptionCallback openConversationExceptionCallback;

        public OpenConversationRequest(SuccessVoidCallback success,
                                       OpenConversationExceptionCallback openConversationExceptionCallback) {
            this.success = success;
            this.openConversationExceptionCallback = openConversationExceptionCallback;
        }
    }

    /**
     * A close is carried out by opening the conversation overview, so its failures arrive through
     * the overview exception callback.
     */
    public static class CloseConversationRequest {
        public final SuccessVoidCallback success;
        public final OpenConversationOverviewExceptionCallback openConversationOverviewExceptionCallback;

        public CloseConversationRequest(final SuccessVoidCallback success,
                                        final OpenConversationOverviewExceptionCallback openConversationOverviewExceptionCallback) {
            this.success = success;
            this.openConversationOverviewExceptionCallback = openConversationOverviewExceptionCallback;
        }
    }


    /**
     * Its exception callback may be null; the controller tests it before every use.
     */
    public static class StartAudioCallRequest {
        public final SuccessVoidCallback success;
        public final StartAudioCallExceptionCallback startAudioCallExceptionCallback;

        public StartAudioCallRequest(final SuccessVoidCallback success,
                                     final StartAudioCallExceptionCallback startAudioCallExceptionCallback) {
            this.success = success;
            this.startAudioCallExceptionCallback = startAudioCallExceptionCallback;
        }
    }

    /**
     * Its exception callback may be null; the controller tests it before every use.
     */
    public static class StartVideoCallRequest {
        public final SuccessVoidCallback success;
        public final StartVideoCallExceptionCallback startVideoCallExceptionCallback;

        public StartVideoCallRequest(final SuccessVoidCallback success,
                                     final StartVideoCallExceptionCallback startVideoCallExceptionCallback) {
            this.success = success;
            this.startVideoCallExceptionCallback = startVideoCallExceptionCallback;
        }
    }

    /**
     * Its callback receives the co-browsing error types from both the start checks and the
     * switchToLayer failure mapping.
     */
    public static class StartMobileCoBrowsingRequest {
        public final SuccessVoidCallback success;
        public final MobileCoBrowsingExceptionCallback mobileCoBrowsingExceptionCallback;

        public StartMobileCoBrowsingRequest(final SuccessVoidCallback success,
                                            final MobileCoBrowsingExceptionCallback mobileCoBrowsingExceptionCallback) {
            this.success = success;
            this.mobileCoBrowsingExceptionCallback = mobileCoBrowsingExceptionCallback;
        }
    }

    /**
     * success also receives null when a stop is requested while no co-browsing session is active.
     */
    public static class StopMobileCoBrowsingRequest {
        public final SuccessVoidCallback success;
        public final MobileCoBrowsingExceptionCallback stopMobileCoBrowsingExceptionCallback;

        public StopMobileCoBrowsingRequest(final SuccessVoidCallback success,
                                           final MobileCoBrowsingExceptionCallback stopMobileCoBrowsingExceptionCallback) {
            this.success = success;
            this.stopMobileCoBrowsingExceptionCallback = stopMobileCoBrowsingExceptionCallback;
        }
    }

}
