/*
 * Thrown for a rejected web view API call, with the message "Call was rejected. Reason: <reason>".
 */
package com.ralderel.sdk.core.internal.webview.exception;

public class WebViewApiCallRejectedException extends WebViewApiException {
    public WebViewApiCallRejectedException(String reason) {
        super("Call was rejected. Reason: " + reason);
    }
}
