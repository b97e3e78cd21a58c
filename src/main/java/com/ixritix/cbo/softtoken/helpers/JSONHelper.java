package com.ixritix.cbo.softtoken.helpers;

import com.getcapacitor.JSObject;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds the objects handed back to the Capacitor bridge; the methods produce three different
 * shapes: {success, data}, {result} and {status}.
 */
public class JSONHelper {
    /**
     * This method is used to generate the standardized error response object
     * with the message.message will taken as data object in the response.
     *
     * @param message
     * @return JSObject
     */
    public static JSObject getErrorResponse(String message) {
        JSObject jsObject = new JSObject();
        jsObject.put("success", false);
        // On error, "data" carries the message string itself, so callers read the same key for
        // both outcomes and switch on "success".
        jsObject.put("data", message);
        return jsObject;
    }

    /**
     * This method is used to generate the standardized success response object
     * with the data object.The data object can of any type.
     *
     * @param data
     * @return
     */
    public static JSObject getSuccessResponse(Object data) {
        JSObject jsObject = new JSObject();
        jsObject.put("success", true);
        jsObject.put("data", data);
        return jsObject;
    }

    /**
     * This method is used to generate the standardized result response object
     * with the requested data object.
     *
     * @param data
     * @return
     */
    public static JSObject getBooleanJsObject(boolean data) {
        JSObject jsObject = new JSObject();
        // Uses the key "result" with no "success" flag, unlike the two response builders above.
        jsObject.put("result", data);
        return jsObject;
    }

    /**
     * This method is used to generate the standardized error response object
     * with the requested data object.
     *
     * @param message
     * @return
     */
    public static JSObject getErrorJsObject(String message) {
        JSObject jsObject = new JSObject();
        // The message goes under "status", not "data".
        jsObject.put("status", message);
        return jsObject;
    }

    /**
     * This method is used to convert JSONObject to JSObject
     *
     * @param jsonObject
     * @return jsObject
     * @throws JSONException
     */
    public static JSObject getJsObjectFromJsonObject(JSONObject jsonObject) throws JSONException {
        JSObject jsObject = new JSObject();
        // Only top-level keys are walked; nested values are passed to put as they are, without
        // conversion.
        Iterator<String> keys = jsonObject.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            jsObject.put(key, jsonObject.get(key));
        }
        return jsObject;
    }

    /**
     * This method is used to convert JSObject to JSONObject
     *
     * @param jsObject
     * @return jsonObject
     * @throws JSONException
     */
    public static JSONObject getJsonObjectFromJsObject(JSObject jsObject) throws JSONException {
        JSONObject jsonObject = new JSONObject();
        // Same walk as above in the other direction; nested values are not converted.
        Iterator<String> keys = jsObject.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            jsonObject.put(key, jsObject.get(key));
        }
        return jsonObject;
    }
}
