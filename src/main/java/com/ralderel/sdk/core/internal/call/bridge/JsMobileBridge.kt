/*
 * Receives calls from a WebView page through @JavascriptInterface methods and turns most of them
 * into CallSessionAction values, emitted on a PublishSubject that is exposed as
 * callSessionActionObservable. Replies meant for the page go out on responseEventObservable as
 * ResponseEvent values keyed by the id the page supplied. Inbound-call display is delegated to the
 * injected showInboundCallUi callback, and hiding it signals IncomingCallService directly. Both
 * subjects are PublishSubjects, so consumers must subscribe before the page starts calling in, or
 * earlier emissions are lost.
 */
package com.ralderel.sdk.core.internal.call.bridge

import android.content.Context
import android.webkit.JavascriptInterface
import android.widget.Toast
import com.ralderel.sdk.core.internal.call.CallSessionApi.CallSessionAction
import com.ralderel.sdk.core.internal.call.bridge.BridgeEvent.ResponseEvent
import com.ralderel.sdk.core.internal.notification.call.IncomingCallService
import com.ralderel.sdk.core.internal.utils.Logger
import com.ralderel.sdk.core.internal.utils.ScreenUtils
import com.ralderel.sdk.core.internal.webview.exception.WebViewApiCallRejectedException
import com.ralderel.sdk.module.callInterface.internal.PermissionHandler
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.subjects.PublishSubject
import java.util.Locale

/**
 * Implements the JS-to-native contract; textMediaPermissionDenied is the user-facing text shown
 * when media permission is refused and is also forwarded to the LiveKit session action, and
 * showInboundCallUi is invoked synchronously from the JavaScript call.
 */
internal class JsMobileBridge(
    var applicationContext: Context,
    var textMediaPermissionDenied: String = "Permission denied. Cannot share content.",
    val showInboundCallUi: (ShowInboundCallUi) -> Unit,
) : CallApiModule.IJsToNativeFunctionApiCallModule {

    private val LOG_TAG = "JsMobileBridge"

    /**
     * A PublishSubject, not a replaying subject: an action is delivered only to observers
     * subscribed at the moment of onNext, and nothing is buffered.
     */
    private var callSessionPublisher: PublishSubject<CallSessionAction> = PublishSubject.create()
    val callSessionActionObservable : Observable<CallSessionAction> = callSessionPublisher

    /**
     * Each ResponseEvent carries the id the page passed in, so the page can match a reply to its
     * pending request; only requestPublishingPermissions and hideInboundCallUi emit here.
     */
    private var onResponseEvent: PublishSubject<ResponseEvent> = PublishSubject.create()
    var responseEventObservable: Observable<ResponseEvent> = onResponseEvent

    companion object {
        const val REQUEST_CAMERA_AUDIO_PERMISSION : Int = 1042
    }

    /**
     * avatarUrl is nullable in this type, but the JavaScript method always passes a non-null
     * String, so from this entry point it is never null.
     */
    data class ShowInboundCallUi(
        val jsCallId: String,
        val callId: String,
        val conversationId: String,
        val callerName: String,
        val callType: String,
        val initials: String,
        val avatarBackgroundColor: String,
        val avatarUrl: String?,
        val title: String,
        val body: String
    )

    @JavascriptInterface
    override fun requestPublishingPermissions(callId: String) {
        Logger.d(LOG_TAG, "requestPublishingPermissions")
        /**
         * Audio and video are both requested; the result counts as success only when both are
         * granted, e.g. audio granted but video refused yields an ExceptionResponse plus the
         * denial toast.
         */
        PermissionHandler.checkPermissions(applicationContext, true, true).subscribe {
            if(it.audio && it.video){
                // EmptyResponse means success with no payload for the page's request identified by
                // callId.
                onResponseEvent.onNext(ResponseEvent.EmptyResponse(callId))
            } else {
                onResponseEvent.onNext(ResponseEvent.ExceptionResponse(callId, WebViewApiCallRejectedException("Audio and Video permission not granted")))
                Toast.makeText(
                    applicationContext,
                    textMediaPermissionDenied,
                    Toast.LENGTH_LONG
                ).show()
            }
        }
    }

    @JavascriptInterface
    override fun initSession(callId: String, apiKey: String, sessionId: String, iceConfig: String, proxyUrl: String) {
        Logger.d(LOG_TAG, "init session")
        // The JS side passes the text "null" for missing values
        callSessionPublisher.onNext(CallSessionAction.InitSession(
            callId,
            apiKey,
            sessionId,
            if(iceConfig.lowercase(Locale.ROOT) == "null") null else iceConfig,
            if(proxyUrl.lowercase(Locale.ROOT) == "null") null else proxyUrl
        ))
    }

    @JavascriptInterface
    override fun initLiveKitSession(callId: String, serverUrl: String) {
        Logger.d(LOG_TAG, "initLiveKitSession")
        // The denial text is carried inside the action because the LiveKit path handles its own
        // permission outcome downstream rather than through requestPublishingPermissions here.
        callSessionPublisher.onNext(CallSessionAction.InitLiveKitSession(callId = callId, url = serverUrl, textPermissionDenied = this.textMediaPermissionDenied))
    }

    @JavascriptInterface
    override fun changeBackground(callId: String, enabled: Boolean) {
        Logger.d(LOG_TAG, "changeBackground")
        // From here on, each method only logs and emits the matching action with the page's
        // callId; none of them emits a ResponseEvent itself.
        callSessionPublisher.onNext(CallSessionAction.ChangeBackground(callId = callId, enabled = enabled))
    }

    @JavascriptInterface
    override fun connectToSession(callId: String, token: String) {
        Logger.d(LOG_TAG, "connectToSession")
        callSessionPublisher.onNext(CallSessionAction.ConnectToSession(callId = callId, token = token))
    }

    @JavascriptInterface
    override fun disconnectFromSession(callId: String) {
        Logger.d(LOG_TAG, "disconnectFromSession")
        callSessionPublisher.onNext(CallSessionAction.DisconnectFromSession(callId = callId))
    }

    @JavascriptInterface
    override fun initPublisher(callId: String, publisherName: String, publishAudio: Boolean, publishVideo: Boolean, cameraResolution: String) {
        // All four publisher settings are logged in one line.
        Logger.d(LOG_TAG, "initPublisher; PublisherName:$publisherName; publishAudio:  $publishAudio; publishVideo: $publishVideo, cameraResolution: $cameraResolution")
        // cameraResolution is forwarded as the raw string from the page; no parsing or validation
        // happens here.
        callSessionPublisher.onNext(CallSessionAction.InitPublisher(callId = callId, publisherName = publisherName, publishAudio = publishAudio, publishVideo = publishVideo, cameraResolution = cameraResolution))
    }

    @JavascriptInterface
    override fun publishLocalStreamToSession(callId: String) {
        Logger.d(LOG_TAG, "publishLocalStreamToSession")
        callSessionPublisher.onNext(CallSessionAction.PublishLocalStreamToSession(callId = callId))
    }

    @JavascriptInterface
    override fun unpublishLocalStreamFromSession(callId: String) {
        Logger.d(LOG_TAG, "unpublishLocalStreamFromSession")
        callSessionPublisher.onNext(CallSessionAction.UnpublishLocalStreamFromSession(callId = callId))
    }

    @JavascriptInterface
    override fun publishAudio(callId: String, publish: Boolean) {
        Logger.d(LOG_TAG, "publishAudio. Publish: $publish")
        callSessionPublisher.onNext(CallSessionAction.PublishAudio(callId = callId, publish = publish))
    }

    @JavascriptInterface
    override fun publishVideo(callId: String, publish: Boolean) {
        Logger.d(LOG_TAG, "publishVideo.Publish: $publish")
        callSessionPublisher.onNext(CallSessionAction.PublishVideo(callId = callId, publish = publish))
    }

    @JavascriptInterface
    override fun cycleVideo(callId: String) {
        Logger.d(LOG_TAG, "cycleVideo")
        callSessionPublisher.onNext(CallSessionAction.CycleVideo(callId = callId))
    }

    @JavascriptInterface
    override fun changeAudioOutput(callId: String) {
        Logger.d(LOG_TAG, "changeAudioOutput")
        callSessionPublisher.onNext(CallSessionAction.ChangeAudioOutput(callId = callId))
    }

    @JavascriptInterface
    override fun adjustPublisherContainerPosition(callId: String, x: Float, y: Float, width: Float, height: Float) {
        Logger.d(LOG_TAG, "adjustPublisherContainerPosition;", " x: ", x, "; y: ", y, "; width: ", width, "; height: ", height)
        // The page supplies position and size in dip; each of the four values is converted through
        // ScreenUtils.dipToPx with the application context, so the consumer receives values
        // already converted for native views.
        callSessionPublisher.onNext(CallSessionAction.AdjustPublisherContainerPosition(callId, ScreenUtils.dipToPx(x, applicationContext), ScreenUtils.dipToPx(y, applicationContext), ScreenUtils.dipToPx(width, applicationContext), ScreenUtils.dipToPx(height, applicationContext)))
    }

    @JavascriptInterface
    override fun subscribeToStream(callId: String, streamId: String) {
        Logger.d(LOG_TAG, "subscribeToStream.", " Id: ", streamId)
        callSessionPublisher.onNext(CallSessionAction.SubscribeToStream(callId = callId, streamId = streamId))
    }

    @JavascriptInterface
    override fun adjustSubscriberContainerPosition(callId: String, x: Float, y: Float, width: Float, height: Float) {
        Logger.d(LOG_TAG, "adjustSubscriberContainerPosition;", " x: ", x, "; y: ", y, "; width: ", width, "; height: ", height)
        // Same dip conversion as for the publisher container, applied to the subscriber container.
        callSessionPublisher.onNext(CallSessionAction.AdjustSubscriberContainerPosition(callId, ScreenUtils.dipToPx(x, applicationContext), ScreenUtils.dipToPx(y, applicationContext), ScreenUtils.dipToPx(width, applicationContext), ScreenUtils.dipToPx(height, applicationContext)))
    }

    @JavascriptInterface
    override fun getSubscriberSnapshots(callId: String) {
        Logger.d(LOG_TAG, "getSubscriberSnapshots")
        callSessionPublisher.onNext(CallSessionAction.SubscriberSnapshots(callId = callId))
    }

    @JavascriptInterface
    override fun showInboundCallUi(
        jsCallId: String,
        callId: String,
        conversationId: String,
        callerName: String,
        callType: String,
        initials: String,
        avatarBackgroundColor: String,
        avatarUrl: String,
        title: String,
        body: String,
    ) {
        Logger.d(LOG_TAG, "show Inbound CallUi")
        // The callback runs on whatever thread the WebView uses for JavaScript calls, so the
        // receiver is responsible for any thread switch needed to show UI.
        showInboundCallUi.invoke(
            ShowInboundCallUi(
                jsCallId = jsCallId,
                callId = callId,
                conversationId = conversationId,
                callerName = callerName,
                callType = callType,
                initials = initials,
                avatarBackgroundColor = avatarBackgroundColor,
                avatarUrl = avatarUrl,
                title = title,
                body = body
            )
        )
    }

    /**
     * The stop signal goes to IncomingCallService directly rather than through
     * callSessionActionObservable; the page's call is answered at once.
     */
    @JavascriptInterface
    override fun hideInboundCallUi(jsCallId: String, callId: String) {
        Logger.d(LOG_TAG, "hideInboundCallUi")
        // Two distinct ids are used: callId identifies the call to the incoming-call service,
        // while jsCallId identifies the page's request and is what the reply below is keyed on.
        IncomingCallService.stopServiceObserver.onNext(callId)
        onResponseEvent.onNext(ResponseEvent.EmptyResponse(jsCallId))
    }
}
