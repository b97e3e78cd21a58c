/*
 * Static JSON helpers that read strings null-aware from org.json objects and arrays, and serialize
 * any object with Gson.
 */
package com.ralderel.sdk.core.internal.utils;

import androidx.annotation.Nullable;

import com.google.gson.Gson;

import org.json.JSONArray;
import org.json.JSONObject;

public class JsonUtils {

  private JsonUtils() {
    // NO OP
  }

  @Nullable
  public static String optString(JSONObject object, String name) {
    // isNull is true for a missing key or JSON null, so both give null rather than the text
    // "null".
    return object.isNull(name) ? null : object.optString(name, null);
  }

  @Nullable
  public static String optString(JSONArray array, int index) {
    return array.isNull(index) ? null : array.optString(index);
  }

  public static String toJson(Object src) {

    Gson gson = new Gson();
    return gson.toJson(src);
  }
}
