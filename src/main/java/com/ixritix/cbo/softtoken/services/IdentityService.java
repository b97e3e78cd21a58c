package com.ixritix.cbo.softtoken.services;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/*
* This Class is used to encapsulate the saved identity by the capacitor and read the shared preference saved by
* the Capacitor framework.
* */
public class IdentityService {
    /**
     * Entries are expected as a JSON array of objects, each with a string "id" and optionally
     * "contractNumber".
     */
    private final static String TAG = "CBO";
    private final static String SHARED_PREFS_KEY = "CapacitorStorage";
    public final static String EXTRA_INSTANCE_ID = "instanceid";
    public final static String EXTRA_TXN_ID = "txnid";

    /**
     * This method is used to verify the saved identity
     *
     * @param context
     * @param identityId
     * @return true or false
     */
    public static boolean identityExists(Context context, String identityId) {
        // A missing entry and an unreadable or malformed store both give false.
        return getIdentityJson(context, identityId) != null;
    }

    /**
     * This method is used to fetch the contract number
     *
     * @param context
     * @param identityId
     * @return contract number or empty string
     */
    public static String getContractNumberFromIdentityId(Context context, String identityId) {
        JSONObject identityJson = getIdentityJson(context, identityId);
        if (identityJson != null) {
            try {
                // A missing or non-string contractNumber yields "", the same as an unknown
                // identity, so callers cannot tell the two apart.
                return identityJson.getString("contractNumber");
            } catch (JSONException e) {
                Log.e(TAG, "Error reading identity contractNumber");
                Log.e(TAG, e.toString());
                return "";
            }
        } else {
            return "";
        }
    }

    /**
     * This method is used to fetch the identity details
     *
     * @param context
     * @param identityId
     * @return identity details or null
     */
    private static JSONObject getIdentityJson(Context context, String identityId) {
        // With nothing stored, this is "[]", so the lookup ends with null and no error is logged.
        String identitiesString = getAllIdentities(context);

        try {
            JSONArray identitiesJsonArray = new JSONArray(identitiesString);
            int i = 0;

            while (i < identitiesJsonArray.length()) {
                JSONObject identity = identitiesJsonArray.getJSONObject(i);
                // getString throws for an entry without "id". The catch below then ends the
                // search, so a later matching entry is never reached.
                String id = identity.getString("id");
                // The first match wins. A null identityId never matches.
                if (id.equals(identityId)) {
                    return identity;
                }
                ++i;
            }
        } catch (Exception e) {
            Log.e(TAG, "Error reading identities JSON");
            Log.e(TAG, e.toString());
        }
        return null;
    }

    /**
     * This method is used to fetch all saved identities as a JSON array string
     *
     * @param context
     * @return identities JSON or an empty array
     */
    private static String getAllIdentities(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFS_KEY, Context.MODE_PRIVATE);
        return prefs.getString("identities", "[]");
    }
}
