package com.ralderel.sdk.core.configuration;

import android.content.Context;

import com.ralderel.sdk.core.internal.utils.SharedPreferencesStorage;

/**
 * Ralderel can store its current state in its {@link RalderelPreferencesStorage} which must be provided in the {@link RalderelClientConfiguration}.
 * A default implementation can be created by providing an android context to {@link RalderelPreferencesStorage#createSharedPreferencesStorage(Context)}
 */
public interface RalderelPreferencesStorage {
    /**
     * Factory for the SharedPreferencesStorage built on the given context.
     */
    @SuppressWarnings("unused")
    static RalderelPreferencesStorage createSharedPreferencesStorage(Context context) {
        return new SharedPreferencesStorage(context);
    }

    /**
     * Reads the value stored under key.
     */
    String get(String key);

    /**
     * Stores a string value under a string key.
     */
    void put(String key, String value);
}
