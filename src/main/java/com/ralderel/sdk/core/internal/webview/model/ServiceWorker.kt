/*
 * Holds the JavaScript run in a web view to talk to its service worker, plus the header name and
 * prefix for bearer authorization. The message-channel snippet declares initalMessageChannel, and
 * the initial-token script transfers that channel's port2, so the channel snippet has to run first
 * in the same page. Worker replies reach the app through
 * window.androidApp.updateServiceWorkerState.
 */
package com.ralderel.sdk.core.internal.webview.model

internal object ServiceWorker {

    internal object JsSnippet {
        /**
         * Forwards both the type and msg of every worker message.
         */
        const val listenSwErrorMessages =
            """
                navigator.serviceWorker.addEventListener("message", (event) => {
                        window.androidApp.updateServiceWorkerState(event.data.type, event.data.msg);
                });
            """

        var token: String = ""

        /**
         * Waits for the worker to become ready, then posts the token with commit 'true' along with
         * the channel's port2.
         */
        fun getInitOAuthToken(token: String): String {
            return """
                navigator.serviceWorker.ready.then(worker => {
                         worker.active.postMessage({type: 'set-auth-token', token: '$token', commit: 'true' }, [initalMessageChannel.port2]);
                     });
                """
        }

        /**
         * Goes to the controlling worker with commit 'false' and no port. The '<TOKEN>'
         * placeholder is not filled in here.
         */
        const val updateOAuthToken = """
                  (function(){
                        navigator.serviceWorker.controller.postMessage({type: 'set-auth-token', token: '<TOKEN>', commit: 'false' });
                    })();
            """

        /**
         * Replies on port1 are forwarded with their type only.
         */
        const val openInitialSwMessageChannel =
            """
                    const initalMessageChannel = new MessageChannel();
                        initalMessageChannel.port1.onmessage = (event) => {
                        console.log("AH Native: receive",event);
                        window.androidApp.updateServiceWorkerState(event.data.type);
                    };
                    console.log("AH Native: initalMessageChannel init");
                """
    }

    const val AUTH_HEADER = "Authorization"
    /**
     * Includes the trailing space.
     */
    const val TOKEN_PREFIX = "Bearer "
}
