/*
 * Reads and writes three string values in a supplied RalderelPreferencesStorage under fixed key
 * names, so every caller uses the same key for the same value. Each getter returns whatever the
 * storage returns for its key, and each setter overwrites that key.
 */
package com.ralderel.sdk.core.internal.utils;

import com.ralderel.sdk.core.configuration.RalderelPreferencesStorage;

public class RalderelStorageHelper {
    public static final String COOKIE_NAME_PREFIX = "cookieNamePrefix";
    public static final String DEVICE_IDENTIFIER = "deviceIdentifier";
    /**
     * Unlike the other two key names this one is private, so outside code reaches the stored UUID
     * only through the two accessors below.
     */
    private static final String DEVICE_UUID = "deviceUuid";

    /**
     * Private constructor: the class holds only static members and is never instantiated.
     */
    private RalderelStorageHelper() {
    }

    public static String getDeviceUuid(RalderelPreferencesStorage ralderelPreferencesStorage) {
        return ralderelPreferencesStorage.get(DEVICE_UUID);
    }

    public static void setDeviceUuid(RalderelPreferencesStorage ralderelPreferencesStorage, String value) {
        ralderelPreferencesStorage.put(DEVICE_UUID, value);
    }

    public static String getDeviceIdentifier(RalderelPreferencesStorage ralderelPreferencesStorage) {
        return ralderelPreferencesStorage.get(DEVICE_IDENTIFIER);
    }

    public static void setDeviceIdentifier(RalderelPreferencesStorage ralderelPreferencesStorage, String value) {
        ralderelPreferencesStorage.put(DEVICE_IDENTIFIER, value);
    }

    public static String getCookieNamePrefix(RalderelPreferencesStorage ralderelPreferencesStorage) {
        return ralderelPreferencesStorage.get(COOKIE_NAME_PREFIX);
    }

    public static void setCookieNamePrefix(RalderelPreferencesStorage ralderelPreferencesStorage, String value) {
        ralderelPreferencesStorage.put(COOKIE_NAME_PREFIX, value);
    }
}
