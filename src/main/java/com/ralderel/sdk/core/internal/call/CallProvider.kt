package com.ralderel.sdk.core.internal.call

import android.content.Context
import android.view.View

import com.ralderel.sdk.core.RalderelProvider
import com.ralderel.sdk.core.internal.call.CallSessionApi.CallSessionAction
import com.ralderel.sdk.core.internal.call.bridge.BridgeEvent
import com.ralderel.sdk.core.internal.call.model.CallPublisher
import com.ralderel.sdk.core.internal.call.model.EAudioOutputDevice
import com.ralderel.sdk.core.internal.call.model.MobileCallStream
import com.ralderel.sdk.core.internal.call.model.MobileStreamSnapshotData
import com.ralderel.sdk.core.internal.webview.exception.WebViewApiException

import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.Single

/**
 * Defines the contract for voice and video call functionality within the Ralderel SDK.
 *
 * This interface provides a standardized way to manage call sessions, participants, and streams.
 * It extends [RalderelProvider].
 *
 * It is a parent interface for specific implementations like [Vonage] and [LiveKit].
 */
internal interface CallProvider : RalderelProvider {
    /**
     * Each result type carries a nullable error, so a caller checks the error field on the emitted
     * value to tell success from failure.
     */
    sealed class CallProviderActionResult {
        class VoidResult(val error: WebViewApiException? = null) : CallProviderActionResult()
        /**
         * The fields are vars in a data class, so equals and hashCode follow their current values;
         * changing one after the instance is used as a map key or set element leaves it in the
         * wrong hash bucket.
         */
        data class OnSnapshotData(var data: MobileStreamSnapshotData?, var error: WebViewApiException? = null) :
            CallProviderActionResult()

        data class AudioOutputChanged(var outputDevice: EAudioOutputDevice?, var error: WebViewApiException? = null) :
            CallProviderActionResult()
    }

    /**
     * Emits events that are published to the call provider.
     */
    fun observeEvents(): Observable<BridgeEvent.EmitEvent>

    /**
     * Basic configuration for the call provider to be applied in an instance of [android.app.Application].
     * Allows to initialize instances on start up.
     */
    fun configureProvider(applicationContext: Context)

    /**
     * Subscribes to a specific stream within the session.
     * @param streamId The ID of the stream to subscribe to.
     * @return A [Single] that emits a [CallProviderActionResult] upon completion.
     */
    fun subscribeToStream(streamId: String): Single<CallProviderActionResult>

    /**
     * Initializes a publisher. A session must be connected before this can be called.
     * @param data The data required to initialize the publisher.
     * @return A [Single] that emits a [Boolean] result once the publisher is initialized.
     */
    fun initPublisher(data: CallSessionAction.InitPublisher): Single<Boolean>

    /**
     * Publishes or unpublishes the user's audio to the session.
     * @param publish `true` to publish audio, `false` to unpublish.
     * @return A [Completable] that completes when the action is acknowledged.
     */
    fun publishAudio(publish: Boolean): Completable

    /**
     * Publishes or unpublishes the user's video to the session.
     * @param publish `true` to publish video, `false` to unpublish.
     */
    fun publishVideo(publish: Boolean): Completable

    /**
     * Disconnects from the current session. A session must be connected before this can be called.
     */
    fun disconnectFromSession(): Completable

    /**
     * Gets the snapshot data of the session. A session must be connected before this can be called.
     */
    fun getSnapshotData(): Single<CallProviderActionResult.OnSnapshotData>

    /**
     * Changes the active audio output device. A session must be connected before this can be called.
     * @param data Data for changing the audio output.
     * @return A [Single] that emits an [CallProviderActionResult.AudioOutputChanged] result.
     */
    fun changeAudioOutput(data: CallSessionAction.ChangeAudioOutput): Single<CallProviderActionResult.AudioOutputChanged>


    /**
     * Emits the connection state of the active call session.
     */
    fun callState(): Observable<Boolean>

    /**
     * Stream of the CallProviderData events defined below.
     */
    fun observeCallProviderData(): Observable<CallProviderData>

    /**
     * Cycles the video stream, potentially switching between cameras if multiple are available.
     * @param data The data required to cycle the video.
     */
    fun cycleVideo(data: CallSessionAction.CycleVideo): Completable

    /**
     * Cleans up all resources held by the call provider.
     */
    fun onDestroy()

    /**
     * Indicates if a call session is currently active.
     * @return `true` if a session is running, `false` otherwise.
     */
    fun isCallSessionRunning(): Boolean

    fun connectToSession(connectToSessionData: CallSessionAction.ConnectToSession): Completable

    /**
     * Sealed, so a when over these events is exhaustive; adding a subtype turns such a when into a
     * compile error until the new case is handled.
     */
    sealed interface CallProviderData {
        /**
         * Holds the whole stream model instead of the separate ids and flags used by the other
         * events.
         */
        data class StreamReceived(
            val mobileCallStream: MobileCallStream,
        ) : CallProviderData

        // this indicates that the local stream has been subscribed on the server side
        data class StreamSubReceived(
            val personId: String,
            val streamId: String,
            val view: View?,
            val hasAudio: Boolean,
            val hasVideo: Boolean,
        ) : CallProviderData

        /**
         * Carries only the audio flag, so a consumer keeps the video state from earlier events for
         * the same stream.
         */
        data class StreamStateAudioChanged(
            val personId: String,
            val streamId: String,
            val hasAudio: Boolean,
        ) : CallProviderData

        /**
         * Carries only the video flag; the audio state comes from earlier events for the same
         * stream.
         */
        data class StreamStateVideoChanged(
            val personId: String,
            val streamId: String,
            val hasVideo: Boolean,
        ) : CallProviderData

        /**
         * Carries a live Observable rather than a single value, so the data class equality
         * includes that observable reference and a consumer must subscribe to receive levels.
         */
        data class StreamStateAudioLevelReceived(
            val personId: String,
            val streamId: String,
            val audioLevelObservable: Observable<Float>

        ) : CallProviderData

        /**
         * A plain class, not a data class, so equality is by identity; two drops for the same
         * person and stream never compare equal and are not merged by equality-based filtering.
         */
        class StreamDropped(
            var personId: String,
            var streamId: String,
        ) : CallProviderData {
        }

        /**
         * Identity equality as with StreamDropped.
         */
        class PublisherCreated(
            var callPublisher: CallPublisher,
        ) : CallProviderData

    }

    /**
     * A sub-interface for the Vonage WebRTC implementation, providing access to
     * Vonage-specific session management features.
     */
    interface Vonage : CallProvider{
        /**
         * Initializes the WebRTC session. This must be the first step before
         * publishing or subscribing to any streams.
         *@param data The data required to initialize the session.
         * @return A [Completable] that completes when the session is connected.
         */
        fun initSession(data: CallSessionAction.InitSession): Completable

        /**
         * Unpublishes the local participant's stream from the session. This stops
         * sending audio/video to other participants. A session must be connected before this can be called.
         */
        fun unpublishLocalStreamFromSession(): Completable

        /**
         * Publishes the local participant to the session, allowing them to send
         * their audio and video streams. A session must be connected before this can be called.
         */
        fun publishLocalSessionParticipant(): Completable
    }

    /**
     * Sub-interface whose session setup goes through createRoom instead of Vonage's initSession.
     */
    interface LiveKit : CallProvider {
        fun createRoom(data: CallSessionAction.InitLiveKitSession): Completable
    }
}
