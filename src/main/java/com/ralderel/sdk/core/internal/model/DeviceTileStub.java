/*
 * Immutable description of one tile of a screen: its id, position, size, hash, data payload and
 * screen index. `toJson` writes each field under the same-named key.
 */
package com.ralderel.sdk.core.internal.model;

import androidx.annotation.NonNull;

import org.json.JSONException;
import org.json.JSONObject;

public class DeviceTileStub {

    public final String id;
    public final String data;
    public final int posX;
    public final int posY;
    public final int width;
    public final int height;
    public final String hash;
    public final int screenIndex;

    public DeviceTileStub(String id, String data, int posX, int posY, int width, int height, String hash, int screenIndex) {
        this.id = id;
        this.data = data;
        this.posX = posX;
        this.posY = posY;
        this.width = width;
        this.height = height;
        this.hash = hash;
        this.screenIndex = screenIndex;
    }

    @NonNull
    public JSONObject toJson() {
        // The keys are inline literals matching the field names. A null id, data or hash is
        // dropped from the object by org.json rather than written as null.
        JSONObject json = new JSONObject();
        try {
            json.put("id", this.id);
            json.put("posX", this.posX);
            json.put("posY", this.posY);
            json.put("width", this.width);
            json.put("height", this.height);
            json.put("hash", this.hash);
            json.put("data", this.data);
            json.put("screenIndex", this.screenIndex);
        } catch (JSONException e) {
            // A JSON failure is rethrown as an unchecked exception.
            throw new IllegalArgumentException("No valid device tile!?!", e);
        }
        return json;
    }
}
