package com.ralderel.sdk.core.internal.call.bridge

import com.ralderel.sdk.core.internal.call.model.EAudioOutputDevice
import com.ralderel.sdk.core.internal.call.model.MobileCallStream
import com.ralderel.sdk.core.internal.webview.exception.WebViewApiException
import org.json.JSONArray
import org.json.JSONObject

/**
 * A bridge event for communication between webview and Android in both directions.
 */
sealed interface BridgeEvent {

    /**
     * A bridge event that is a response to an invocation.
     *
     *  @property id Used to identify matching invocations and responses
     */
    sealed class ResponseEvent: BridgeEvent {
        /**
         * id is mutable and part of the generated equals and hashCode, so changing it while the
         * event is held in a hash-based collection leaves it under its old hash.
         */
        data class EmptyResponse(var id: String): ResponseEvent()
        data class StringResponse(var id: String, val data: String): ResponseEvent()
        data class JsonObjectResponse(var id: String, val data: JSONObject): ResponseEvent()
        data class JsonArrayResponse(var id: String, val data: JSONArray): ResponseEvent()
        data class ExceptionResponse(var id: String, val exception: WebViewApiException): ResponseEvent()
    }

    /**
     * A bridge event that is a model from the web view needed for the publish session.
     *
     *  @property name Used to identify type of event
     */
    sealed interface EmitEvent: BridgeEvent {

        /**
         * Both subclasses are singletons, so reassigning name changes it for every reference.
         */
        sealed class SessionEvent(var name: String) : EmitEvent {
            object SessionConnected: SessionEvent("SessionConnectedEvent")
            object SessionDisconnected: SessionEvent("SessionDisconnectedEvent")
        }

        /**
         * name lives in the superclass, so the subclasses' data-class equality compares only data.
         */
        sealed class PublisherEvent(var name: String) : EmitEvent {
            data class AudioPublishedChanged(val data: Boolean) : PublisherEvent("AudioPublishedChangedEvent")
            data class VideoPublishedChanged( val data: Boolean) : PublisherEvent("VideoPublishedChangedEvent")
            data class AudioOutputChangedEvent( val data: EAudioOutputDevice) : PublisherEvent("AudioOutputChangedEvent")
        }

        /**
         * Each subclass passes data as stream, so both always refer to the same MobileCallStream.
         */
        sealed class RemoteStreamEvent(val name: String, val stream: MobileCallStream): EmitEvent {
            data class Published(val data: MobileCallStream): RemoteStreamEvent("PublishedEvent", data)
            data class Received(val data: MobileCallStream): RemoteStreamEvent("StreamRecivedEvent", data)
            data class Dropped(val data: MobileCallStream): RemoteStreamEvent("StreamDroppedEvent", data)
            data class PublishStateChanged(val data: MobileCallStream): RemoteStreamEvent("StreamPublishStateChangedEvent", data)
        }
    }
}
