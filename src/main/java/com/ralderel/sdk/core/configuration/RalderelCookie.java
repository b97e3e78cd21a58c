/*
 * Immutable cookie holding a key, a value and an optional expiry date, built from a
 * java.net.HttpCookie, from explicit fields, or in bulk from a name-value map or a list of
 * HttpCookies. The bulk factories return sets, so cookies equal in key, value and expiry collapse
 * into one entry. Equality and hashing cover all three fields, so two cookies that differ only in
 * expiry stay separate set members.
 */
package com.ralderel.sdk.core.configuration;

import com.ralderel.sdk.core.internal.utils.CookieUtils;

import java.net.HttpCookie;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

public class RalderelCookie {
    private final String key;
    private final String value;
    private final Date expires;

    /**
     * The expiry comes from CookieUtils.getDateFromCookie, the same conversion the list factory
     * uses for each element.
     */
    public RalderelCookie(HttpCookie httpCookie) {
        this(
                httpCookie.getName(),
                httpCookie.getValue(),
                CookieUtils.getDateFromCookie(httpCookie)
        );
    }

    public RalderelCookie(String key, String value) {
        this(key, value, null);
    }

    public RalderelCookie(String key, String value, Date expires) {
        this.key = key;
        this.value = value;
        this.expires = expires;
    }

    /**
     * Map entries carry no expiry, so each cookie gets a null date; distinct map keys give
     * distinct cookies, so the set is as large as the map.
     */
    public static Set<RalderelCookie> from(Map<String, String> httpCookie) {
        Set<RalderelCookie> cookies = new HashSet<>();
        for (Map.Entry<String, String> cookie : httpCookie.entrySet()) {
            cookies.add(new RalderelCookie(cookie.getKey(), cookie.getValue(), null));
        }
        return cookies;
    }

    /**
     * HttpCookies whose name, value and derived expiry all match end up as a single set element.
     */
    public static Set<RalderelCookie> from(List<HttpCookie> httpCookie) {
        Set<RalderelCookie> cookies = new HashSet<>();
        for (HttpCookie c : httpCookie) {
            cookies.add(new RalderelCookie(c.getName(), c.getValue(), CookieUtils.getDateFromCookie(c)));
        }
        return cookies;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        RalderelCookie ralderelCookie = (RalderelCookie) o;
        // Expiry is optional, so it goes through Objects.equals, where two null dates count as
        // equal; key and value use their own equals.
        return key.equals(ralderelCookie.key) && value.equals(ralderelCookie.value) && Objects.equals(expires, ralderelCookie.expires);
    }

    @Override
    public int hashCode() {
        return Objects.hash(key, value, expires);
    }

    public Date getExpires() {
        return expires;
    }

    public String getKey() {
        return key;
    }

    public String getValue() {
        return value;
    }
}
