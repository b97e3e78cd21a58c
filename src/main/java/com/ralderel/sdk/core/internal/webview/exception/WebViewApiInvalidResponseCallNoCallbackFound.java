/*
 * Signals a response call whose responseCallId matches no callback, and puts the id and the text
 * form of the JSONArray into the message.
 */
package com.ralderel.sdk.core.internal.webview.exception;

import org.json.JSONArray;

public class WebViewApiInvalidResponseCallNoCallbackFound extends WebViewApiException {
    public WebViewApiInvalidResponseCallNoCallbackFound(String responseCallId, JSONArray args) {
        super("Invalid response call. No callback found for responseCallId. ResponseCallId: " + responseCallId + "; Args: " + args + ";");
    }
}
