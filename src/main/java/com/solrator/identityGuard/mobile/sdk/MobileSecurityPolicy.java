package com.solrator.identityGuard.mobile.sdk;

import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class to handle the mobile security parameters.
 */
public class MobileSecurityPolicy {

    public static final String LOG_COMPONENT = MobileSecurityPolicy.class.getSimpleName();

    /**
     * These defaults apply when no policy is loaded or parsing stops early.
     */
    private boolean allowUnsecured = false;
    private boolean allowFaceRecognition = true;
    private TeePolicy teePolicy = TeePolicy.NOT_ALLOWED;
    private String securityPolicy = null;

    /**
     * Constructor of MobileSecurityPolicy.
     */
    public MobileSecurityPolicy() {

    }

    /**
     * Constructor of MobileSecurityPolicy.
     * @param bundle The bundle that has the serialized MobileSecurityPolicy data.
     */
    public MobileSecurityPolicy(Bundle bundle) {
        // The bundle holds the {"policy": ...} wrapper written by getBundle, not the bare policy.
        loadPolicy(bundle != null ? bundle.getString("policy") : null);
    }

    /**
     * Constructor of MobileSecurityPolicy from a JSON string.
     * @param json The JSON string that has the serialized MobileSecurityPolicy data.
     */
    public MobileSecurityPolicy(String json) {
        loadPolicy(json);
    }

    /**
     * Set the policy based on the JSON string.
     * @param json The policy parameters represented in a JSON string.
     */
    private void loadPolicy(String json) {
        if (json == null) {
            Logger.debug(LOG_COMPONENT, "Mobile policy is null; using defaults");
        } else {

            // User has a mobile security policy, try to apply it
            try {
                // A failure partway through keeps any fields already assigned. For example, an
                // unknown trustedExecution name leaves securityPolicy and both flags set, but
                // teePolicy stays at its default.
                parsePolicy(json);
            } catch (Exception e) {
                Logger.warn(LOG_COMPONENT, "Mobile policy unparseable\n[{}]\nusing defaults\n", json);
            }
        }
    }

    /**
     * Method to determine if activation is allowed or if usage of an activated identity is permitted,
     * based on the device's root status and whether unsecured activation or usage is allowed.
     *
     * @return true if activation is allowed or if usage of an activated identity is permitted.
     */
    protected static boolean isAllowedOnDevice(boolean allowUnsecuredDevice) {
        // An unrooted device is always allowed. A rooted device is allowed only when
        // allowUnsecuredDevice is true.
        return !PlatformDelegate.isDeviceRooted() || allowUnsecuredDevice;
    }

    /**
     * Parse the policy from a JSON string.
     * @param json The JSON string representing the policy object.
     * @throws Exception Throws an exception if there is an error getting the policy.
     */
    private void parsePolicy(String json) throws Exception {

        // decode the json
        JSONObject jo = new JSONObject(json);
        if (!jo.has("policy")) {
            Logger.debug(LOG_COMPONENT, "The defined policy has no policy data.");
            return;
        }

        // The policy may arrive as a JSON string or as a nested object. A value of any other type
        // changes nothing.
        Object object = jo.get("policy");

        if (object instanceof String) {
            String policy = (String) object;
            jo = new JSONObject(policy);

            this.securityPolicy = policy;
            this.allowUnsecured = jo.optBoolean("allowUnsecured", false);
            this.allowFaceRecognition = jo.optBoolean("allowFaceRecognition", true);
            // valueOf is case-sensitive and throws on any name that is not a TeePolicy constant.
            this.teePolicy = TeePolicy.valueOf(jo.optString("trustedExecution", TeePolicy.NOT_ALLOWED.name()));

        } else if (object instanceof JSONObject) {
            // The object form does not read trustedExecution, so teePolicy keeps its current
            // value.
            jo = (JSONObject) object;
            this.securityPolicy = jo.toString();
            this.allowUnsecured = jo.optBoolean("allowUnsecured", false);
            this.allowFaceRecognition = jo.optBoolean("allowFaceRecognition", true);
        }

        Logger.debug(LOG_COMPONENT, "Mobile policy [allowUnsecuredDevice={}] [teePolicy={}] [allowFaceRecognition={}]",
                allowUnsecured,
                teePolicy,
                allowFaceRecognition);
    }

    /**
     * Creates a mobile security policy from a JSON object containing one.  It is necessary to first check that the
     * JSON has one, using {@link #hasMobileSecurityPolicy(JSONObject)}
     *
     * @param json The JSON object that has the mobile security policy.
     * @return The mobile security policy in an object format.
     */
    public static MobileSecurityPolicy fromJSON(JSONObject json) {
        // Without a "policy" key, the result holds only the defaults.
        return new MobileSecurityPolicy(json.toString());
    }

    /**
     * Utility method to check if the JSON parameter has a mobile security policy.
     * @param json The JSON object to check for a mobile security policy.
     * @return Returns true if the JSON parameter has a mobile security policy.
     */
    public static boolean hasMobileSecurityPolicy(JSONObject json) {
        return json.has("policy");
    }

    protected boolean isAllowFaceRecognition() {
        return allowFaceRecognition;
    }

    protected boolean isAllowUnsecuredDevice() {
        return allowUnsecured;
    }

    /**
     * Gets a bundle with the mobile security policy data.
     * @return A Bundle with the mobile security policy data.
     */
    public Bundle getBundle() {
        Bundle bundle = new Bundle();
        try {
            // A null securityPolicy makes put drop the key, which gives "{}" and reloads as the
            // defaults.
            String json = new JSONObject().put("policy", securityPolicy).toString();
            bundle.putString("policy", json);
        } catch (JSONException e) {
            Logger.info(LOG_COMPONENT, "Could not create bundle from JSON string: {}", e.getMessage());
        }

        return bundle;
    }

    /**
     * Gets the policy as a JSON string.
     * @return JSON string that has the policy data, or null if none was loaded.
     */
    public String getSecurityPolicy() {
        return securityPolicy;
    }

    /**
     * Gets the TEE policy.
     * @return The TEE policy.
     */
    public TeePolicy getTeePolicy() {
        return teePolicy;
    }

    /**
     * Determines if an identity using this policy is allowed to be activated or used
     * on the current device, based on the device's root status.
     * @return true if the device is in a state that permits activation or usage.
     */
    public boolean isActivationOrUsageAllowed() {
        return isAllowedOnDevice(isAllowUnsecuredDevice());
    }

    /**
     * Returns the MobileSecurityPolicy as a JSON object.
     *
     * @return The MobileSecurityPolicy object as a JSON object, or null if there is no policy.
     * @throws Exception Throws an exception if there is an issue converting the MobileSecurityPolicy object
     * to a JSON object.
     */
    public JSONObject toJSON() throws Exception {
        if (securityPolicy != null) {
            // Returns the inner policy object, not the {"policy": ...} wrapper that fromJSON and
            // the constructors read.
            return new JSONObject(securityPolicy);
        } else
            return null;
    }
}
