package com.ralderel.sdk.core.internal.webview.exception;

public class WebViewApiUnknownEventException extends WebViewApiException {
    /**
     * details come before the event name, e.g. "Unknown Ralderel event fired. <details>; EventName:
     * x;".
     */
    public WebViewApiUnknownEventException(String details, String eventName) {
        super("Unknown Ralderel event fired. " + details + "; EventName: " + eventName + ";");
    }
}
