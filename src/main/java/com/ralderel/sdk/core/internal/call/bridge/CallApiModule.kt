/*
 * Groups the call bridge contracts between native code and the JS side. The API module inherits
 * the native-to-JS functions and events, and the nested interface lists the calls JS makes into
 * native code. Nearly every call is keyed by a callId string, and a constants holder names one
 * event that JS sends.
 */
package com.ralderel.sdk.core.internal.call.bridge

interface CallApiModule : INativeToJsFunctionApiCallModule, INativeToJsEventApiCallModule {
  /**
   * Call module functions invoked from the JS side.
   */
  interface IJsToNativeFunctionApiCallModule {
    fun adjustPublisherContainerPosition(
      callId: String,
      x: Float,
      y: Float,
      width: Float,
      height: Float,
    )

    fun adjustSubscriberContainerPosition(
      callId: String,
      x: Float,
      y: Float,
      width: Float,
      height: Float,
    )

    fun changeAudioOutput(callId: String)
    fun changeBackground(callId: String, enabled: Boolean)
    fun connectToSession(callId: String, token: String)
    fun cycleVideo(callId: String)
    fun disconnectFromSession(callId: String)
    fun getSubscriberSnapshots(callId: String)
    /**
     * Takes both a jsCallId and a callId, the same pair that showInboundCallUi receives, so both
     * identify the UI to hide.
     */
    fun hideInboundCallUi(jsCallId: String, callId: String)

    fun initLiveKitSession(callId: String, serverUrl: String)

    fun initPublisher(
      callId: String,
      publisherName: String,
      publishAudio: Boolean,
      publishVideo: Boolean,
      cameraResolution: String,
    )

    /**
     * iceConfig and proxyUrl are plain strings; any parsing happens in the implementation.
     */
    fun initSession(callId: String, apiKey: String, sessionId: String, iceConfig: String, proxyUrl: String)

    fun publishAudio(callId: String, publish: Boolean)
    fun publishLocalStreamToSession(callId: String)
    fun publishVideo(callId: String, publish: Boolean)
    fun requestPublishingPermissions(callId: String)
    fun showInboundCallUi(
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
    )

    fun subscribeToStream(callId: String, streamId: String)
    fun unpublishLocalStreamFromSession(callId: String)
  }
  /**
   * The private constructor prevents instances; the class only scopes nested event-name objects.
   */
  class JsToNativeEventApiCallConstants private constructor() {
      object OtherActiveCallParticipantsChanged {
        /**
         * Event name as a string constant, so code that identifies events by name uses one shared
         * value.
         */
        const val NAME = "otherActiveCallParticipantsChanged"
      }
  }
}
