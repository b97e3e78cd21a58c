/*
 * Immutable touch event with a type and an integer position, serialized to JSON as the type's enum
 * constant name plus posX and posY.
 */
package com.ralderel.sdk.core.internal.model;

import androidx.annotation.NonNull;

import org.json.JSONException;
import org.json.JSONObject;

public class DeviceTouchEventStub {
    private static final String JSON_TYPE = "type";
    private static final String JSON_POS_X = "posX";
    private static final String JSON_POS_Y = "posY";

    public final EDeviceTouchType type;

    public final int posX;

    public final int posY;

    public DeviceTouchEventStub(EDeviceTouchType type, int posX, int posY) {
        this.type = type;
        this.posX = posX;
        this.posY = posY;
    }

    @NonNull
    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            // `type` must be non-null here, because `name()` is called on it; the constructor does
            // not check it.
            json.put(JSON_TYPE, this.type.name());
            json.put(JSON_POS_X, this.posX);
            json.put(JSON_POS_Y, this.posY);
        } catch (JSONException e) {
            throw new IllegalArgumentException("Invalid device information!?!", e);
        }
        return json;
    }
}
