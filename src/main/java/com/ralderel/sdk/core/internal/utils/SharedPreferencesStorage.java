/*
 * Stores string key-value pairs in an encrypted SharedPreferences file behind the
 * RalderelPreferencesStorage interface. Each put and get builds the key spec again and opens the
 * encrypted preferences afresh, so nothing is cached between calls. A failure to open is logged
 * and rethrown as IllegalStateException, which reaches the caller of put or get.
 */
package com.ralderel.sdk.core.internal.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;

import androidx.security.crypto.EncryptedSharedPreferences;
import androidx.security.crypto.MasterKey;

import com.ralderel.sdk.core.configuration.RalderelPreferencesStorage;

public class SharedPreferencesStorage implements RalderelPreferencesStorage{
    public static String KEY_INCOMING_BASE_URL = "baseUrl";
    public static String KEY_INCOMING_CALL_UI_CONFIGURATION = "incomingCallUiConfiguration";

    private static final String TAG = SharedPreferencesStorage.class.getSimpleName();
    private static final String RALDEREL_PREFERENCES = "RalderelPreferences";
    private final String masterKeyAlias;
    private final Context context;

    public SharedPreferencesStorage(Context context) {
        // The library's default alias, so any other code using MasterKey defaults shares this
        // keystore entry.
        this.masterKeyAlias = MasterKey.DEFAULT_MASTER_KEY_ALIAS;
        this.context = context;
    }

    private SharedPreferences getEncryptedSharedPreferences() {
        // A 256-bit AES-GCM key without padding, used to both encrypt and decrypt;
        // MasterKey.Builder rejects a spec whose alias differs from the alias passed to it, so
        // both use masterKeyAlias.
        KeyGenParameterSpec keyGenParameterSpec = new KeyGenParameterSpec
                .Builder(masterKeyAlias, KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setKeySize(256)
                .build();
        try {

            // AES256_SIV encrypts key names the same way every time, so lookups by name still
            // match, while AES256_GCM protects the values.
            return EncryptedSharedPreferences.create(context,
                    RALDEREL_PREFERENCES,
                    new MasterKey.Builder(context, masterKeyAlias)
                            .setKeyGenParameterSpec(keyGenParameterSpec)
                            .build(),
                    EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                    EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
            );

        } catch (Exception e) {
            Logger.e(TAG, "Error on getting encrypted shared preferences", e, "message : " + e.getMessage());
            throw new IllegalStateException("Error on getting encrypted shared preferences", e);
        }
    }

    @Override
    public void put(String key, String value) {
        // apply updates the preferences in memory at once and writes to disk in the background,
        // without reporting failure.
        getEncryptedSharedPreferences().edit().putString(key, value).apply();
    }

    @Override
    public String get(String key) {
        // Returns null when the key has never been stored.
        return getEncryptedSharedPreferences().getString(key, null);
    }
}
