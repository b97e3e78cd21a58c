/*
 * Logs in with the configured access token, and on success passes the init callback a new
 * configuration whose custom cookies are the existing ones plus the server's session cookies. On
 * failure the message is logged and sent through onError instead. The callback runs whenever the
 * queued HTTP call completes, never before this function returns its request.
 */
package com.ralderel.sdk.core.internal.visitor

import com.ralderel.sdk.core.configuration.RalderelClientConfiguration
import com.ralderel.sdk.core.configuration.RalderelCookie
import com.ralderel.sdk.core.internal.IRalderelCoreApiDelegate
import com.ralderel.sdk.core.internal.callback.RalderelCallback
import com.ralderel.sdk.core.internal.networking.RequestHelper
import com.ralderel.sdk.core.internal.utils.HTTPResponse
import com.ralderel.sdk.core.internal.utils.HttpRequestUtil
import com.ralderel.sdk.core.internal.utils.Logger

internal val TAG = "AuthenticationHelper"

internal fun authenticateWithAccessToken(ralderelClientConfiguration: RalderelClientConfiguration, initWebViewCallback: RalderelCallback<RalderelClientConfiguration>, apiType: IRalderelCoreApiDelegate.RalderelApiType) {
    val entryPath = RequestHelper.getEntryPath(apiType, ralderelClientConfiguration.entryPath)
    val ralderelBaseUrl = ralderelClientConfiguration.ralderelBaseUrl
    val apiKey = ralderelClientConfiguration.apiKey
    val accessToken = ralderelClientConfiguration.accessToken

    HttpRequestUtil.doAccessTokenAuthRequest(ralderelBaseUrl, entryPath, apiKey, accessToken) { authResponse ->
        when (authResponse) {
            is HTTPResponse.Failure -> {
                Logger.e(TAG, authResponse.message)
                initWebViewCallback.onError(authResponse.message)
            }
            is HTTPResponse.Success -> {
                // A copy of the configured cookies is made first, so the original configuration's
                // set is left unchanged; cookies equal to ones already present are kept only once.
                val cookies = HashSet<RalderelCookie>(ralderelClientConfiguration.customCookies).apply {
                    addAll(authResponse.value.cookie)
                }
                // This name shadows the parameter, so the onResult call below receives the rebuilt
                // configuration, not the one passed in.
                val ralderelClientConfiguration = RalderelClientConfiguration
                        .Builder(ralderelClientConfiguration)
                        .setCustomCookies(cookies)
                        .build()
                initWebViewCallback.onResult(ralderelClientConfiguration)
            }
        }
    }
}
