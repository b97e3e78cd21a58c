/*
 * Carries a stream snapshot as base64 text, together with its MIME type and stream id, serialized
 * to JSON under those same names.
 */
package com.ralderel.sdk.core.internal.call.model

import org.json.JSONException
import org.json.JSONObject

class MobileStreamSnapshotData(val base64Data: String, val mimeType: String, val streamId: String) {
    fun toJson(): JSONObject {
        val json = JSONObject()
        try {
            json.put("base64Data", base64Data)
            json.put("mimeType", mimeType)
            json.put("streamId", streamId)
        } catch (e: JSONException) {
            throw IllegalArgumentException("Invalid MobileStreamSnapshotData!?!", e)
        }
        return json
    }
}
