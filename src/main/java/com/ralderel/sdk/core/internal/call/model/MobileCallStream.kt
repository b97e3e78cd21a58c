/*
 * Describes one call stream's id and its audio and video publishing flags, serialized as a JSON
 * object.
 */
package com.ralderel.sdk.core.internal.call.model

import org.json.JSONException
import org.json.JSONObject

class MobileCallStream(var streamId: String, var isPublishingAudio: Boolean, var isPublishingVideo: Boolean) {
    fun toJson(): JSONObject {
        val json = JSONObject()
        try {
            json.put("streamId", streamId)
            json.put("publishingAudio", isPublishingAudio)
            json.put("publishingVideo", isPublishingVideo)
        } catch (e: JSONException) {
            throw IllegalArgumentException("Invalid MobileCallStream!?!", e)
        }
        return json
    }
}
