package com.ralderel.sdk.core.internal.utils

import com.google.firebase.perf.network.FirebasePerfOkHttpClient
import com.ralderel.sdk.core.configuration.RalderelCookie
import com.ralderel.sdk.core.internal.visitor.AccessTokenAuthResponseData
import com.ralderel.sdk.core.internal.visitor.TAG
import java.io.IOException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Cookie
import okhttp3.HttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response

internal object HttpRequestUtil {

    /**
     * Authenticate the user using the given access token.
     *
     * @param ralderelBaseUrl - base url of the server.
     * @param entryPath - entry path of the domain.
     * @param apiKey - apiKey for the server.
     * @param accessToken - access token sent as JWT to the server.
     */
    fun doAccessTokenAuthRequest(
            ralderelBaseUrl: String,
            entryPath: String,
            apiKey: String,
            accessToken: String,
            onAccessTokenAuthCallback: (HTTPResponse<AccessTokenAuthResponseData>) -> Unit
    ) {
        // Base url, entry path and REST path are joined with no separator added, so any slash
        // between them must already be in the values. The API key is sent as a query parameter.
        val accessTokenLoginUrl = "$ralderelBaseUrl$entryPath/rest/v3/authenticator/loginWithSecureToken?x-ralderel-apikey=$apiKey"
        // A new client with default settings is built for each call.
        val client: OkHttpClient = OkHttpClient.Builder()
                .build()

        val request = Request.Builder()
                .addHeader("Content-Type", CONTENT_TYPE_VALUE_JSON)
                .method("POST", "{\"token\": \"$accessToken\", \"type\": \"JWT\"}".toRequestBody())
                .url(accessTokenLoginUrl)
                .build()

        // The request runs asynchronously. Both callbacks run on an OkHttp worker thread, not the
        // caller's thread.
        FirebasePerfOkHttpClient.enqueue(client.newCall(request), object : Callback {

            override fun onFailure(call: Call, e: IOException) {
                Logger.e(TAG, "Access Token authentication request failed:  IOException: ${call.request().url} | ${e.message}")
                // An exception without a message is reported as an empty string.
                onAccessTokenAuthCallback(HTTPResponse.Failure(e.message ?: ""))
            }

            override fun onResponse(call: Call, response: Response) {
                // Only a final status of 200..299 counts as a login.
                if (response.code.requestWasSuccessfull()) {
                    Logger.d(TAG, "Successfuly logged in with access token ")
                    val endpointUrl: HttpUrl = call.request().url
                    // Cookies come from this response's Set-Cookie headers, matched against the
                    // request URL. Only name and value are kept, so domain, path and expiry are
                    // lost.
                    val cookies: List<Cookie> = Cookie.parseAll(endpointUrl, response.headers)
                    val ralderelCookies = cookies.map { cookie -> RalderelCookie(cookie.name, cookie.value) }.toSet()
                    val data = AccessTokenAuthResponseData(wasSuccess = true, cookie = ralderelCookies)
                    onAccessTokenAuthCallback(HTTPResponse.Success(data))
                } else {
                    Logger.e(TAG, "Http Error Code ${response.code}: ${response.message}")
                    onAccessTokenAuthCallback(HTTPResponse.Failure("Http Error Code ${response.code}: ${response.message}"))
                }
                // The body is not read; closing it releases the connection.
                response.close()
            }
        })
    }
}
