/*
 * Provides a lazily created singleton over the AndroidX EncryptedSharedPreferences file
 * "secret_shared_prefs". Preference keys are encrypted with AES256-SIV and values with AES256-GCM,
 * under a master key from MasterKeys. Typed getters and putters read and write through one editor,
 * and every put commits synchronously. Secret keys are stored as Base64 strings, and key arrays as
 * a JSON array of one-entry objects keyed by index.
 */
package com.solrator.identityGuard.mobile.crypto.android;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import androidx.security.crypto.EncryptedSharedPreferences;

import com.solrator.identityGuard.mobile.sdk.Logger;

import java.io.IOException;
import java.security.GeneralSecurityException;

import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EncryptedSharedPreference {
	private static final String TAG = EncryptedSharedPreference.class.getSimpleName();

	private SharedPreferences preferences = null;
	/**
	 * One editor is created in the constructor and reused for every write.
	 */
	private SharedPreferences.Editor editor = null;

	/**
	 * If construction fails, this stays null, so the next getInstance call tries again.
	 */
	private static EncryptedSharedPreference instance = null;

	private EncryptedSharedPreference (Context context) throws GeneralSecurityException, IOException {
		// Throws if the master key or the encrypted file cannot be set up; getInstance catches
		// this.
		preferences = EncryptedSharedPreferences.create(
				"secret_shared_prefs",
				androidx.security.crypto.MasterKeys.getOrCreate(
						androidx.security.crypto.MasterKeys.AES256_GCM_SPEC),
				context,
				EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
				EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM);
		Logger.info(TAG, "Save data using SecuredSharedPreference for Android 6+ devices.");

		editor = preferences.edit();
	}

	/**
	 * Encodes the secret key in Base64 so it can be stored in the SharedPreferences.
	 *
	 * @param secretKey secret key
	 * @return String encoded secret key
	 */
	private String encodeKey(SecretKey secretKey) {
		// NO_WRAP produces a single line with no trailing newline.
		return Base64.encodeToString(secretKey.getEncoded(), Base64.NO_WRAP);
	}

	/**
	 * Decodes Base64 secret key from the SharedPreferences.
	 *
	 * @param secretKey string
	 * @return SecretKey secret key
	 */
	private SecretKey decodeKey(String secretKey) {
		byte[] encodedKey = Base64.decode(secretKey, Base64.DEFAULT);
		// The decoded bytes are always wrapped as an AES key, whatever algorithm the stored key
		// came from.
		return new SecretKeySpec(encodedKey, 0, encodedKey.length, "AES");
	}

	/**
	 * Get the shared preference instance.
	 *
	 * @param context
	 */
	public static EncryptedSharedPreference getInstance(Context context) {
		// The context is only used on the first successful call; later calls ignore it.
		if (instance == null) {
			try {
				instance = new EncryptedSharedPreference(context);
			} catch (Exception e) {
				Logger.error(e, TAG, "Secured shared preference Exception");
			}
		}
		return instance;
	}

	public boolean contains(String key) {
		return preferences.contains(key);
	}

	public long getLong(String key, long defaultValue) {
		return preferences.getLong(key, defaultValue);
	}

	public SecretKey getSecretkey(String key, String defaultValue) {
		// Reverses putSecretKey, so defaultValue must itself be Base64 text because it goes
		// through the same decode.
		return decodeKey(getString(key, defaultValue));
	}

	/**
	 * Reads secret keys stored as a JSON array of index-keyed objects.
	 */
	public SecretKey[] getSecretkeys(String key, String defaultValue) throws JSONException {
		String secretKeysString = getString(key, defaultValue);
		JSONArray secretKeysJSONArray = new JSONArray(secretKeysString);
		SecretKey[] secretKeys = new SecretKey[secretKeysJSONArray.length()];

		for (int i = 0; i < secretKeysJSONArray.length(); i++) {
			// Element i is read with the key String.valueOf(i), for example [{"0":k0},{"1":k1}],
			// so the stored order must match what putSecretKeys wrote.
			secretKeys[i] = decodeKey(secretKeysJSONArray.getJSONObject(i).getString(i + ""));
		}
		return secretKeys;
	}

	public SharedPreferences getSharedPreferences() {
		return preferences;
	}

	public SharedPreferences.Editor getSharedPreferencesEditor() {
		return editor;
	}

	public String getString(String key, String defaultValue) {
		return preferences.getString(key, defaultValue);
	}

	public void putLong(String key, long value) {
		editor.putLong(key, value);
		// commit writes synchronously; its boolean success result is ignored.
		editor.commit();
	}

	public void putSecretKey(String key, SecretKey secretKey) {
		putString(key, encodeKey(secretKey));
	}

	public void putSecretKeys(String key, SecretKey[] secretKeys) throws JSONException {
		JSONArray jsonSecretKeys = new JSONArray();
		for (int i = 0; i < secretKeys.length; i++) {
			JSONObject innerObj = new JSONObject();
			// Each key gets its own object named by its position, for example index 2 becomes
			// {"2": base64}.
			innerObj.put(i + "", encodeKey(secretKeys[i]));
			jsonSecretKeys.put(innerObj);
		}

		putString(key, jsonSecretKeys.toString());
	}

	public void putString(String key, String value) {
		editor.putString(key, value);
		editor.commit();
	}
}
