/*
 * Defines the contract for a call session: callers subscribe to a stream of BridgeEvent values,
 * push CallUiProperties updates and destroy the session. The nested CallSessionAction data types
 * each describe one command together with its arguments. Every action carries the callId it
 * targets as its first property, and its name comes from its Kotlin class.
 */
package com.ralderel.sdk.core.internal.call

import com.ralderel.sdk.core.internal.call.bridge.BridgeEvent
import com.ralderel.sdk.core.internal.call.model.CallUiProperties
import io.reactivex.rxjava3.core.Observable

internal interface CallSessionApi {

    fun observeEvents(): Observable<BridgeEvent>

    fun updateCallUiProperties(callUiProperties: CallUiProperties)

    fun destroy()

    /**
     * Because name is read from the runtime class, renaming a concrete action class also changes
     * the name it reports, unless that class overrides the getter.
     */
    interface CallSessionAction {
        // Defaults to the simple class name of the concrete action
        val name: String
            get() = this::class.java.simpleName

        // As a data class, equality, hashCode and copy use all five constructor properties, so two
        // InitSession values with the same arguments compare equal; its var properties can still
        // be reassigned after construction.
        data class InitSession(
            var callId: String,

            var apiKey: String,
            var sessionId: String,
            var iceConfig: String?,
            var proxyUrl: String?
        ) : CallSessionAction


        data class InitLiveKitSession(
            var callId: String,

            var url: String,
            var textPermissionDenied: String
        ) : CallSessionAction


        // The token is val while callId is var, so only callId can be replaced on an existing
        // instance.
        data class ConnectToSession(
            var callId: String,

            val token: String
        ) : CallSessionAction


        data class DisconnectFromSession(
            val callId: String
        ) : CallSessionAction


        data class InitPublisher(
            var callId: String,

            var publisherName: String,
            var publishAudio: Boolean,
            var publishVideo: Boolean,
            var cameraResolution: String
        ) : CallSessionAction


        data class PublishLocalStreamToSession(
            val callId: String
        ) : CallSessionAction


        data class UnpublishLocalStreamFromSession(
            val callId: String
        ) : CallSessionAction


        data class PublishAudio(
            val callId: String,
            val publish: Boolean
        ) : CallSessionAction


        data class PublishVideo(
            val callId: String,
            val publish: Boolean
        ) : CallSessionAction


        data class CycleVideo(
            val callId: String
        ) : CallSessionAction


        data class ChangeAudioOutput(
            val callId: String
        ) : CallSessionAction


        // Position and size are stored exactly as passed, with no range or sign check in this
        // type.
        data class AdjustPublisherContainerPosition(
            val callId: String,
            val x: Float,
            val y: Float,
            val width: Float,
            val height: Float
        ) : CallSessionAction


        data class SubscribeToStream(
            val callId: String,
            val streamId: String
        ) : CallSessionAction


        data class AdjustSubscriberContainerPosition(
            val callId: String,
            val x: Float,
            val y: Float,
            val width: Float,
            val height: Float
        ) : CallSessionAction


        data class SubscriberSnapshots(
            val callId: String
        ) : CallSessionAction


        data class ChangeBackground(
            val callId: String,
            val enabled: Boolean
        ) : CallSessionAction
    }
}
