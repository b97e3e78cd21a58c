/*
 * Signals a response call that has no callId, and puts the raw args string into the message.
 */
package com.ralderel.sdk.core.internal.webview.exception;

public class WebViewApiInvalidResponseCallMissingCallId extends WebViewApiException {
    public WebViewApiInvalidResponseCallMissingCallId(String args) {
        super("Invalid response call. No callId provided. Args: " + args + ";");
    }
}
