/*
 * Binds each core function to a fixed name string, which getJsName returns; the strings must match
 * the names the other side expects.
 */
package com.ralderel.sdk.core.internal.webview;

public enum ECoreFunction {
    CALL_WITH_RESPONSE("callWithResponse"),
    EMIT_EVENT("emitEvent"),
    DEVICE_RESPONSE("deviceResponseFunction"),
    DEVICE_RESPONSE_EXCEPTION("deviceResponseExceptionFunction");

    private final String jsName;

    ECoreFunction(String jsName) {
        this.jsName = jsName;
    }

    public String getJsName() {
        return jsName;
    }
}
