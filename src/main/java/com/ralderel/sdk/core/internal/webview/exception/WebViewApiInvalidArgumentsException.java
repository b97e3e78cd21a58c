/*
 * Reports an invalid set of arguments; args may be of any type, and string concatenation renders
 * it with toString, or as "null" when null.
 */
package com.ralderel.sdk.core.internal.webview.exception;

public class WebViewApiInvalidArgumentsException extends WebViewApiException {
    public <T> WebViewApiInvalidArgumentsException(String moduleName, String functionName, T args) {
        super("Invalid arguments for function. ModuleName: " + moduleName + "; FunctionName: " + functionName + "; Args: " + args + ";");
    }
}
