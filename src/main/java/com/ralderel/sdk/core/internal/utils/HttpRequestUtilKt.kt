@file:JvmName("HttpRequestUtilKt")

package com.ralderel.sdk.core.internal.utils

import android.content.Context
import com.google.firebase.perf.network.FirebasePerfOkHttpClient
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.apache.commons.text.StringEscapeUtils
import org.riversun.okhttp3.OkHttp3CookieHelper

internal const val CONTENT_TYPE_VALUE_JSON = "application/json;charset=UTF-8"
private const val CONTENT_TYPE_VALUE_RALDEREL = "application/ralderel-serialized-object-plain"
private const val CACHE_CONTROL = "no-cache"
private const val RALDEREL_AUTH_TOKEN = "x-ralderel-auth-token"
private const val DEVICE_IDENTIFIER = "-device"

internal fun doHttpRequest(context: Context, url: String, rawData: String, token: String, responseCallback: Callback) {
    // The device cookie name is the stored prefix plus "-device", e.g. prefix "abc" gives
    // "abc-device".
    val cookieNamePrefix = SharedPreferencesStorage(context).get("cookieNamePrefix")
    val deviceIdentifier = SharedPreferencesStorage(context).get("deviceIdentifier")
    // rawData arrives JSON-escaped and is unescaped before sending, e.g. \" becomes ".
    val data = StringEscapeUtils.unescapeJson(rawData)

    val cookieHelper = OkHttp3CookieHelper()
    // The device cookie is added only once an identifier has been stored.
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

    // The caller's callback handles the response and runs on an OkHttp worker thread.
    FirebasePerfOkHttpClient.enqueue(client.newCall(request), responseCallback)
}

/**
 * Inclusive range, so redirects (3xx) and all other codes count as failures.
 */
fun Int.requestWasSuccessfull(): Boolean {
    return this in 200..299
}
