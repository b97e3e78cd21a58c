package com.solrator.identityGuard.mobile.sdk;

import org.json.JSONObject;

/**
 * Holds the scheme and action of a launch URL and round-trips them through JSON.
 */
public class LaunchUrlParams {

    private String action;
    private String scheme;

    /**
     * Converts the JSONObject to a LaunchUrlParams instance.
     *
     * @param json The JSON representation of the object.
     * @return A URL scheme-based LaunchUrlParams instance.
     * @throws Exception An Exception is thrown if unable to set values normally obtained from JSONObject data.
     */
    public static LaunchUrlParams fromJSON(JSONObject json) throws Exception {
        LaunchUrlParams params = new LaunchUrlParams();
        // A missing key leaves its field null.
        if (json.has("scheme")) {
            params.setScheme(json.getString("scheme"));
        }
        if (json.has("action")) {
            params.setAction(json.getString("action"));
        }

        return params;
    }

    /**
     * Get the action from the URL.
     *
     * @return A string from the URL based on the position of the action elements.
     */
    public String getAction() {
        return action;
    }

    /**
     * Get the scheme from the URL.
     *
     * @return A string from the URL based on the position of the scheme.
     */
    public String getScheme() {
        return scheme;
    }

    /**
     * Sets the action portion of a URL from the applicable section in the URL.
     *
     * @param action The action portion of the URL.
     */
    void setAction(String action) {
        this.action = action;
    }

    /**
     * Sets the scheme portion of a URL from the applicable section in the URL.
     *
     * @param scheme The scheme portion of the URL.
     */
    void setScheme(String scheme) {
        this.scheme = scheme;
    }

    /**
     * Creates a JSONObject representation of the LaunchUrlParams instance.
     *
     * @return {@link JSONObject} representation of the LaunchUrlParams object.
     * @throws Exception An Exception is thrown if unable to convert LaunchUrlParams to a JSONObject representation.
     */
    public JSONObject toJSON() throws Exception {
        JSONObject json = new JSONObject();
        // putOpt skips null values, so a null field is left out and fromJSON reads it back as
        // null.
        json.putOpt("scheme", scheme);
        json.putOpt("action", action);
        return json;
    }

}
