/*
 * Reports one invalid argument of a web view API call, naming the module, function, argument and
 * value in a single message separated by semicolons.
 */
package com.ralderel.sdk.core.internal.webview.exception;

public class WebViewApiInvalidArgumentException extends WebViewApiException {
    public WebViewApiInvalidArgumentException(String moduleName, String functionName, String argument, String value) {
        super("Invalid argument for function. ModuleName: " + moduleName + "; FunctionName: " + functionName + "; Argument: " + argument + "; Value: " + value + ";");
    }
}
