/*
 * Declares the notifications native code sends to JS. Publish toggles and audio output changes
 * carry a plain value, session connect and disconnect carry nothing, and the four stream events
 * carry a MobileCallStream.
 */
package com.ralderel.sdk.core.internal.call.bridge

import com.ralderel.sdk.core.internal.call.model.EAudioOutputDevice
import com.ralderel.sdk.core.internal.call.model.MobileCallStream

/**
 * Call module events emitted from the native side to the JS side.
 */
interface INativeToJsEventApiCallModule {
  fun emitAudioOutputChanged(audioOutputDevice: EAudioOutputDevice)
  fun emitAudioPublishedChanged(published: Boolean)
  fun emitSessionConnected()
  fun emitSessionDisconnected()
  fun emitStreamDropped(stream: MobileCallStream)
  fun emitStreamPublishStateChanged(stream: MobileCallStream)
  fun emitStreamPublished(stream: MobileCallStream)
  fun emitStreamReceived(stream: MobileCallStream)
  fun emitVideoPublishedChanged(published: Boolean)
}
