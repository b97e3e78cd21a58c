/*
 * Sends two kinds of POST request through OkHttp, each queued with Firebase Performance's enqueue
 * wrapper so the result arrives later on a Callback. doAccessTokenAuthRequest posts a JWT login
 * body and turns the reply's cookies into RalderelCookie values delivered as HTTPResponse.Success,
 * or a Failure message on an IO error or a non-2xx code. doHttpRequest reads a cookie prefix and
 * device identifier from shared preferences, sets a device cookie and posts the unescaped data
 * with an auth token header, handing the raw Callback through. Each call builds its own
 * OkHttpClient.
 */
package com.ralderel.sdk.core.internal.utils

import android.content.Context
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
import org.apache.commons.text.StringEscapeUtils
import org.riversun.okhttp3.OkHttp3CookieHelper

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
        // The API key goes in the x-ralderel-apikey query parameter, and entryPath is joined
        // straight onto the base URL, so any slash between them must already be in one of the two
        // strings.
        val accessTokenLoginUrl = "$ralderelBaseUrl$entryPath/rest/v3/authenticator/loginWithSecureToken?x-ralderel-apikey=$apiKey"
        // A new client with default settings is built for each login, so nothing from earlier
        // calls is reused here.
        val client: OkHttpClient = OkHttpClient.Builder()
                .build()

        val request = Request.Builder()
                .addHeader("Content-Type", CONTENT_TYPE_VALUE_JSON)
                .method("POST", "{\"token\": \"$accessToken\", \"type\": \"JWT\"}".toRequestBody())
                .url(accessTokenLoginUrl)
                .build()

        FirebasePerfOkHttpClient.enqueue(client.newCall(request), object : Callback {

            override fun onFailure(call: Call, e: IOException) {
                Logger.e(TAG, "Access Token authentication request failed:  IOException: ${call.request().url} | ${e.message}")
                // An exception without a message still yields a Failure, carrying an empty string.
                onAccessTokenAuthCallback(HTTPResponse.Failure(e.message ?: ""))
            }

            override fun onResponse(call: Call, response: Response) {
                // Only codes 200 through 299 count as a login; anything else is reported with its
                // code and status message.
                if (response.code.requestWasSuccessful()) {
                    Logger.d(TAG, "Successfuly logged in with access token ")
                    val endpointUrl: HttpUrl = call.request().url
                    // parseAll reads every Set-Cookie header checked against the request URL; only
                    // each cookie's name and value are kept below, and attributes such as expiry
                    // or path are dropped.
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

internal const val CONTENT_TYPE_VALUE_JSON = "application/json;charset=UTF-8"
private const val CONTENT_TYPE_VALUE_RALDEREL = "application/ralderel-serialized-object-plain"
private const val CACHE_CONTROL = "no-cache"
private const val RALDEREL_AUTH_TOKEN = "x-ralderel-auth-token"
/**
 * Appended to the stored prefix to form the device cookie name, so a prefix "abc" gives
 * "abc-device".
 */
private const val DEVICE_IDENTIFIER = "-device"

internal fun doHttpRequest(context: Context, url: String, rawData: String, token: String, responseCallback: Callback) {
    val cookieNamePrefix = SharedPreferencesStorage(context).get("cookieNamePrefix")
    val deviceIdentifier = SharedPreferencesStorage(context).get("deviceIdentifier")
    // The payload is JSON-unescaped before sending, so an escaped quote such as \" in rawData goes
    // out as a plain quote.
    val data = StringEscapeUtils.unescapeJson(rawData)

    val cookieHelper = OkHttp3CookieHelper()
    // The device cookie is only attached when an identifier has been stored; otherwise the request
    // carries no such cookie.
    if (deviceIdentifier != null) {
        cookieHelper.setCookie(url, "$cookieNamePrefix$DEVICE_IDENTIFIER", deviceIdentifier)
    }

    val client = OkHttpClient.Builder()
            .cookieJar(cookieHelper.cookieJar())
            .followRedirects(true)
            .build()

    val request = Request.Builder()
            .method("POST", data.toRequestBody())
            .addHeader("cache-control", CACHE_CONTROL)
            .addHeader("Content-Type", CONTENT_TYPE_VALUE_RALDEREL)
            .addHeader(RALDEREL_AUTH_TOKEN, token)
            .url(url)
            .build()

    // The caller's Callback gets the Response unread and must close it itself, unlike the login
    // path above.
    FirebasePerfOkHttpClient.enqueue(client.newCall(request), responseCallback)
}

/**
 * The range is inclusive at both ends: 200 and 299 pass, while 199 and 300 fail.
 */
fun Int.requestWasSuccessful(): Boolean {
    return this in 200..299
}
