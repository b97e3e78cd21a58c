package com.ralderel.sdk.core.internal.webview.exception;

/**
 * Base of the errors raised while handling calls and events between the page and the native side.
 */
public class WebViewApiException extends Exception {

    public WebViewApiException(String message) {
        super(message);
    }

    public WebViewApiException(String message, Throwable cause) {
        super(message, cause);
    }

    public WebViewApiException(Throwable cause) {
        super(cause);
    }
}
