/*
 * Holds an RGBA color as 0–255 channel integers and an alpha fraction from 0 to 1. It converts the
 * color to and from a JSON object with keys r, g, b, a, and to and from an Android color int.
 */
package com.ralderel.sdk.core.internal.model;

import android.graphics.Color;

import androidx.annotation.ColorInt;
import androidx.annotation.NonNull;

import org.json.JSONException;
import org.json.JSONObject;

public class DeviceColorStub {
    private static final String JSON_R = "r";
    private static final String JSON_G = "g";
    private static final String JSON_B = "b";
    private static final String JSON_A = "a";

    public final float a;

    public final int r;

    public final int g;

    public final int b;

    /**
     * Shared sentinel with every channel at -1, so `isValid` returns false for it.
     */
    public static final DeviceColorStub INVALID = new DeviceColorStub(-1, -1, -1, -1);

    public DeviceColorStub(int r, int g, int b, float a) {
        this.r = r;
        this.g = g;
        this.b = b;
        this.a = a;
    }

    @NonNull
    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put(JSON_R, this.r);
            json.put(JSON_G, this.g);
            json.put(JSON_B, this.b);
            json.put(JSON_A, this.a);
        } catch (JSONException e) {
            throw new IllegalArgumentException("No valid color!?!", e);
        }
        return json;
    }

    @NonNull
    public static DeviceColorStub parseJson(@NonNull JSONObject json) {
        // A missing or unreadable key becomes -1, so a partial JSON object parses into a color
        // that fails `isValid` instead of throwing.
        final int r = json.optInt(JSON_R, -1);
        final int g = json.optInt(JSON_G, -1);
        final int b = json.optInt(JSON_B, -1);
        final float a = (float)json.optDouble(JSON_A, -1);
        return new DeviceColorStub(r, g, b, a);
    }

    @ColorInt
    public int toInt() {
        // Alpha is scaled and truncated: a = 0.5 gives (int)127.5 = 127, so a round trip through
        // `fromInt` can lose a step.
        return Color.argb((int)(a * 255), r, g, b);
    }

    @NonNull
    public static DeviceColorStub fromInt(@ColorInt int color) {
        final int r = Color.red(color);
        final int g = Color.green(color);
        final int b = Color.blue(color);
        // Alpha 128 becomes 128 / 255 ≈ 0.502; the RGB channels keep their exact int values.
        final float a = Color.alpha(color) / 255f;
        return new DeviceColorStub(r, g, b, a);
    }

    public boolean isValid() {
        // Valid means each RGB channel is in 0..255 and alpha is in 0..1 inclusive.
        return this.r >= 0 &&
            this.g >= 0 &&
            this.b >= 0 &&
            this.a >= 0 &&
            this.r < 256 &&
            this.g < 256 &&
            this.b < 256 &&
            this.a <= 1;
    }

}
