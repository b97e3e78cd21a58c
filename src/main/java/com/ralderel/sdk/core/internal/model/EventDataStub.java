/*
 * Generic event envelope naming a module, an event name and an optional payload. It is written to
 * and read from a JSON object under the module, name and data keys.
 */
package com.ralderel.sdk.core.internal.model;

import static androidx.annotation.RestrictTo.Scope.LIBRARY_GROUP;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;

import org.json.JSONException;
import org.json.JSONObject;

@RestrictTo(LIBRARY_GROUP)
public class EventDataStub<T> {
    public static final String JSON_MODULE = "module";
    public static final String JSON_NAME = "name";
    public static final String JSON_DATA = "data";

    @NonNull
    public final String module;

    @NonNull
    public final String name;

    @Nullable
    public final T data;

    public EventDataStub(@NonNull String module, @NonNull String name, @Nullable T data) {
        this.module = module;
        this.name = name;
        this.data = data;
    }

    @NonNull
    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put(JSON_MODULE, this.module);
            json.put(JSON_NAME, this.name);
            // A null payload removes the data key, and `fromJson` reads a missing key back as
            // null, so a null payload survives a round trip.
            json.put(JSON_DATA, this.data);
        } catch (JSONException e) {
            throw new IllegalArgumentException("No valid event!?!", e);
        }
        return json;
    }

    @NonNull
    public static <T> EventDataStub<T> fromJson(@NonNull JSONObject json) throws JSONException {
        // Throws JSONException when module or name is missing, so an event always has both.
        final String module = json.getString(JSON_MODULE);
        final String name = json.getString(JSON_NAME);
        // `isNull` is true both for an absent key and for JSON null.
        final T data = json.isNull(JSON_DATA)
            ? null
            : (T)json.get(JSON_DATA);
        return new EventDataStub<T>(module, name, data);
    }
}
