/*
 * Builds and inspects cookie strings: it formats cookie strings with GMT expiry dates, adds a
 * device identifier cookie to a set of custom cookies, turns an HttpCookie max age into an
 * absolute date, lists cookie names by prefix from a raw cookie header, and builds expired cookies
 * that delete a name. The device cookie's name and value come from RalderelStorageHelper reading
 * the given preferences storage.
 */
package com.ralderel.sdk.core.internal.utils

import com.ralderel.sdk.core.configuration.RalderelCookie
import com.ralderel.sdk.core.configuration.RalderelPreferencesStorage
import java.net.HttpCookie
import java.text.SimpleDateFormat
import java.util.Date
import java.util.HashSet
import java.util.LinkedHashMap
import java.util.Locale
import java.util.TimeZone

object CookieUtils {
    private val TAG: String = "CookieUtils"

    private const val DATE_FORMAT = "EEE, dd MMM yyyy HH:mm:ss zzz"
    private const val DEVICE_COOKIE_SUFFIX = "-device"

    @JvmStatic
    fun createCookieString(cookie: RalderelCookie, secure: Boolean): String {
        // Example: key "id", value "42", secure true and no expiry give
        // "id=42;path=/;HttpOnly;Secure".
        var cookieString = (
            cookie.key + '=' + cookie.value +
                ";path=/" +
                ";HttpOnly" +
                if (secure) ";Secure" else ""
            )
        val expires = cookie.expires

        if (expires != null) {
            cookieString += ";Expires=" + getGMTDateString(expires)
        }

        return cookieString
    }

    @JvmStatic
    fun enhanceCookiesWithDeviceIdentifier(
        preferencesStorage: RalderelPreferencesStorage?,
        customCookies: Set<RalderelCookie>
    ): Set<RalderelCookie> {
        val cookiePrefix = RalderelStorageHelper.getCookieNamePrefix(preferencesStorage)
        val deviceIdentifier = RalderelStorageHelper.getDeviceIdentifier(preferencesStorage)

        // The device cookie is added only when both the prefix and the identifier are present;
        // otherwise the caller's set is returned as is. The input set is never modified, because
        // the device cookie goes into a new HashSet.
        return if (cookiePrefix != null && deviceIdentifier != null) {
            val enhancedCookies = HashSet(customCookies)
            enhancedCookies.add(RalderelCookie(cookiePrefix + DEVICE_COOKIE_SUFFIX, deviceIdentifier, null))
            enhancedCookies
        } else {
            customCookies
        }
    }

    @JvmStatic
    fun getDateFromCookie(cookie: HttpCookie): Date? {
        return try {
            // A max age of -1 marks a session cookie with no expiry, so the result is null. Any
            // other value counts as seconds from now, so 3600 yields a date one hour ahead.
            if (cookie.maxAge == -1L) {
                null
            } else {
                val expiresIn = System.currentTimeMillis() + cookie.maxAge * 1000
                Date(expiresIn)
            }
        } catch (e: Exception) {
            Logger.e(TAG, "Failed to obtain date from HttpCookie: ", e.message)
            throw IllegalStateException("Failed to obtain date from HttpCookie")
        }
    }

    fun getGMTDateString(date: Date): String {
        // A new formatter is built on each call, so no formatter state is shared between callers.
        val dateFormat = SimpleDateFormat(DATE_FORMAT, Locale.ENGLISH)
        dateFormat.timeZone = TimeZone.getTimeZone("GMT")
        return dateFormat.format(date)
    }

    @JvmStatic
    fun checkIfSecureUrl(url: String): Boolean {
        return url.startsWith("https://")
    }

    /**
     * Finds in the raw cookies string the names of all cookies which start with one of the given prefixes.
     * @return the names of the matching cookies.
     */
    fun findCookiesStartingWith(cookies: String?, prefixes: Set<String>): List<String> {
        cookies ?: return emptyList()
        // Entries are split on "; " exactly, so "a=1; ab=2; c=3" with prefix "a" yields ["a",
        // "ab"].
        val splitOnSemicolon = cookies.split("; ")
        val cookiesMap = LinkedHashMap<String, String>()

        splitOnSemicolon.map { s ->
            s.split("=")
        }.forEach {
            // An entry without "=" (or an empty string) has an empty value. A repeated name keeps its
            // first position and is listed once.
            cookiesMap[it[0]] = it.getOrElse(1) { "" }
        }

        return cookiesMap.keys.filter { cookieKey ->
            prefixes.any { prefix ->
                cookieKey.startsWith(prefix)
            }
        }
    }

    fun createDeletionCookie(cookieKey: String): String {
        // An expiry at the Unix epoch lies in the past, so a cookie store that receives this drops
        // the cookie.
        return "$cookieKey=; expires=Thu, 01 Jan 1970 00:00:00 GMT"
    }
}
