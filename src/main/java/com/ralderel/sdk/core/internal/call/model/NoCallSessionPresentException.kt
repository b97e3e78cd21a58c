/*
 * Reports, through the WebView API exception type, that a required call session was null.
 */
package com.ralderel.sdk.core.internal.call.model

import com.ralderel.sdk.core.internal.webview.exception.WebViewApiException

class NoCallSessionPresentException : WebViewApiException("Session should be initialized but was null.")
