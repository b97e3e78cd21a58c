package com.ralderel.sdk.core.internal.webview.model

object ServiceWorkerData {
    /**
     * The string is the value used on the JavaScript side.
     */
    enum class ServiceWorkerState(var state: String) {
        Active("active"),
        Inactive("inactive"),
        Working("working"),
    }

    enum class ServiceWorkerEvent(var event: String) {
        Pooling("pooling"), // Initial worker registering state
        Active("active"), // Successful worker/worker-event registering
        Failed("failed"), // Error while registering worker/worker-event
        TokenCommitted("commit"), // Successful oAuth token saving
        SwError("sw-error"), // Error received from the service worker or in response to a service worker interaction
    }

    /**
     * Matches the event string against the enum values. Any string not listed here falls back to
     * Failed.
     */
    fun eventFromString(event: String): ServiceWorkerEvent {
        return when (event) {
            ServiceWorkerEvent.Pooling.event -> ServiceWorkerEvent.Pooling
            ServiceWorkerEvent.Active.event -> ServiceWorkerEvent.Active
            ServiceWorkerEvent.Failed.event -> ServiceWorkerEvent.Failed
            ServiceWorkerEvent.TokenCommitted.event -> ServiceWorkerEvent.TokenCommitted
            ServiceWorkerEvent.SwError.event -> ServiceWorkerEvent.SwError
            else -> ServiceWorkerEvent.Failed
        }
    }
}
