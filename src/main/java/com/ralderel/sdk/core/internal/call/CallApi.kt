/*
 * Connects a web view's JavaScript call feature to native Android code. Registering handlers
 * configures the call providers, injects a JsMobileBridge into the web view, and builds a
 * CallSession around that web view. One subscription then merges the bridge's and the session's
 * events and routes each one either to emitApiEvent or to a reply to the JavaScript call that
 * started it. Incoming participant lists, text properties and colour configuration update shared
 * state that the session reads. The callSession lateinit is set only during handler registration,
 * so onConfigurationChange, onDestroy and the isCallActive methods must not run before it.
 */
package com.ralderel.sdk.core.internal.call

import android.content.Context
import android.webkit.WebView

import com.ralderel.sdk.core.internal.ICoreProvider
import com.ralderel.sdk.core.internal.call.bridge.BridgeEvent
import com.ralderel.sdk.core.internal.call.bridge.JsMobileBridge
import com.ralderel.sdk.core.internal.call.model.CallUiProperties
import com.ralderel.sdk.core.internal.call.session.CallSession
import com.ralderel.sdk.core.internal.model.DeviceConfigurationStub
import com.ralderel.sdk.core.internal.module.AbstractBaseModule
import com.ralderel.sdk.core.internal.module.IConfigurableModule
import com.ralderel.sdk.core.internal.notification.ENotificationCallState
import com.ralderel.sdk.core.internal.notification.ENotificationType
import com.ralderel.sdk.core.internal.notification.IncomingCallNotification
import com.ralderel.sdk.core.internal.notification.call.CallAction
import com.ralderel.sdk.core.internal.notification.call.showCallNotification as showIncomingCallNotification
import com.ralderel.sdk.core.internal.notification.custom.CustomNotificationHelper
import com.ralderel.sdk.core.internal.observable.ApiObservable
import com.ralderel.sdk.core.internal.utils.JsonUtils
import com.ralderel.sdk.core.internal.utils.Logger
import com.ralderel.sdk.core.internal.webview.WebViewController
import com.ralderel.sdk.core.internal.webview.exception.WebViewApiException
import com.ralderel.sdk.core.internal.webview.exception.WebViewApiInvalidArgumentsException

import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.disposables.CompositeDisposable
import io.reactivex.rxjava3.subjects.BehaviorSubject

import org.json.JSONArray
import org.json.JSONObject

internal class CallApi(
    coreProvider: ICoreProvider,
    webViewController: WebViewController,
    var callProviderList: List<CallProvider> = listOf(),
    private val applicationContext: Context,
) : AbstractBaseModule(webViewController), IConfigurableModule {

    /**
     * These names are returned by getCapabilities.
     */
    private object CapabilityConstants {
        const val CALL = "Call"
        const val NATIVE_INBOUND_CALL_UI = "NativeInboundCallUi"
    }

    private val LOG_TAG = CallApi::class.java.simpleName

    private object JsonConstants {
        private const val TEXT_BTN_PIN = "com.ralderel.conversation.call.btnPin"
        private const val TEXT_BTN_UNPIN = "com.ralderel.conversation.call.btnUnpin"
        /**
         * Key looked up in the text properties passed to onTextPropertyChange.
         */
        const val TEXT_DEVICE_MEDIA_PERMISSION_DENIED = "deviceMediaPermissionDenied"
    }

    /**
     * Fallback used when the text properties give no value for the permission-denied key.
     */
    private val DEFAULT_TEXT_MEDIA_PERMISSION_DENIED = "Permission denied. Cannot share content."

    /**
     * Holds the event-routing subscription created in configureWebview, which is disposed in
     * onDestroy.
     */
    private val resources = CompositeDisposable()

    /**
     * Assigned only in configureWebview, so reading it earlier throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var callSession: CallSession
    /**
     * Starts as an empty list so subscribers get a value at once. Each participants event replaces
     * the whole list, and CallSession reads the same subject.
     */
    val activeCallPersonIds: BehaviorSubject<List<String>> = BehaviorSubject.createDefault(listOf())
    /**
     * This one instance is handed to CallSession and changed in place by onConfigurationChange.
     */
    val callUiProperties = CallUiProperties()
    /**
     * The string is passed to JsMobileBridge when the bridge is built, so later text changes do
     * not reach a bridge that already exists.
     */
    private var textMediaPermissionDenied: String = DEFAULT_TEXT_MEDIA_PERMISSION_DENIED


    init {
        this.coreProvider = coreProvider
    }

    private fun configureWebview(webView: WebView) {
        // Providers are configured before the CallSession that receives the same list is created.
        callProviderList.forEach { it.configureProvider(applicationContext) }

        val jsMobileBridge =
            JsMobileBridge(applicationContext, textMediaPermissionDenied) {
                showCallNotification(it)
                sendResponseToJavascript(it.jsCallId)
            }
        // Android exposes the bridge's annotated methods to page scripts as a global object named
        // after the module.
        webView.addJavascriptInterface(
            jsMobileBridge,
            moduleName
        )
        callSession =
            CallSession(
                applicationContext,
                webView,
                callUiProperties,
                callProviderList,
                jsMobileBridge.callSessionActionObservable,
                coreProvider.conversationApiModule.personInfoList,
                activeCallPersonIds,
            )
        // A single subscription serves both sources. Emit events become API events, and Response
        // events answer the JavaScript call whose id they carry.
        resources.add(
            Observable.merge(jsMobileBridge.responseEventObservable, callSession.observeEvents())
                .subscribe { event ->
                    when (event) {
                        is BridgeEvent.EmitEvent.SessionEvent -> emitApiEvent(event.name)
                        is BridgeEvent.EmitEvent.PublisherEvent -> {
                            when (event) {
                                is BridgeEvent.EmitEvent.PublisherEvent.AudioPublishedChanged -> {
                                    emitApiEvent(event.name, event.data)
                                }
                                is BridgeEvent.EmitEvent.PublisherEvent.AudioOutputChangedEvent -> {
                                    // Only the name of the output value is sent to JavaScript, not
                                    // the object itself.
                                    emitApiEvent(event.name, event.data.name)
                                }
                                is BridgeEvent.EmitEvent.PublisherEvent.VideoPublishedChanged -> {
                                    emitApiEvent(event.name, event.data)
                                }
                            }
                        }
                        is BridgeEvent.EmitEvent.RemoteStreamEvent -> emitApiEvent(event.name, event.stream.toJson())
                        is BridgeEvent.ResponseEvent.EmptyResponse -> sendResponseToJavascript(event.id)
                        is BridgeEvent.ResponseEvent.ExceptionResponse -> sendExceptionAsResponseToJavascript(event.id, event.exception)
                        is BridgeEvent.ResponseEvent.JsonArrayResponse -> sendResponseToJavascript(event.id, event.data)
                        is BridgeEvent.ResponseEvent.JsonObjectResponse -> sendResponseToJavascript(event.id, event.data)
                        is BridgeEvent.ResponseEvent.StringResponse -> sendResponseToJavascript(event.id, event.data)
                    }
                }
        )
    }

    private fun showCallNotification(data: JsMobileBridge.ShowInboundCallUi) {
        try {
            // If the user has already answered, no incoming-call notification is shown.
            if (ApiObservable.callActionValue() is CallAction.CallActionAnswer) {
                return
            }
            val notification = IncomingCallNotification.fromMobileDeviceNotificationEventStub(
                data.callId,
                CustomNotificationHelper.buildThreadId(ENotificationType.INCOMING_CALL, data.conversationId),
                data.conversationId,
                coreProvider.notificationApi.incomingCallsNotificationChannelId,
                data.callType,
                ENotificationCallState.CALLING.toString(),
                data.callerName,
                data.initials,
                data.avatarBackgroundColor,
                data.avatarUrl.takeIf { !it.isNullOrEmpty() },
                data.title,
                data.body,
            )
            showIncomingCallNotification(notification, coreProvider.context)
        } catch (e: Exception) {
            Logger.e(LOG_TAG, "showInboundCallUi error: ", e)
        }
    }

    override fun getCapabilities(): Array<String> {
        return arrayOf(CapabilityConstants.CALL, CapabilityConstants.NATIVE_INBOUND_CALL_UI)
    }

    override fun getModuleName(): String = MODULE_NAME

    override fun doRegisterFunctionHandlers(webView: WebView) {
        configureWebview(webView)
    }

    @Throws(WebViewApiException::class)
    override fun <T> handleEvent(eventName: String, data: T) {
        // Only this event name is acted on; every other name is ignored without error.
        when (eventName) {
            "otherActiveCallParticipantsChanged" -> {
                if (data == null || data is JSONArray) {
                    // Null is treated as an empty array, which clears the participant list.
                    otherActiveCallParticipantsChanged(data as JSONArray? ?: JSONArray())
                } else {
                    // Any payload that is neither null nor a JSONArray is rejected.
                    throw WebViewApiInvalidArgumentsException(
                        MODULE_NAME,
                        eventName,
                        data
                    )
                }
            }
        }
    }

    private fun otherActiveCallParticipantsChanged(data: JSONArray) {
        val result = mutableListOf<String>()
        val length = data.length()
        // Each element goes through optString, so non-string elements are stored as text; for
        // example ["a", 5] becomes ["a", "5"].
        for (i in 0 until length) {
            result.add(data.optString(i))
        }
        activeCallPersonIds.onNext(result)
    }

    override fun onTextPropertyChange(textProperties: JSONObject) {
        // When JsonUtils.optString yields null, the default message is restored.
        textMediaPermissionDenied =
            JsonUtils.optString(
                textProperties,
                JsonConstants.TEXT_DEVICE_MEDIA_PERMISSION_DENIED
            ) ?: DEFAULT_TEXT_MEDIA_PERMISSION_DENIED
    }

    override fun onConfigurationChange(config: DeviceConfigurationStub) {
        // Each colour is copied only when it is valid, so an invalid entry keeps the previous
        // value.
        config.colorVideoAudioIndicator.apply {
            if (isValid()) {
                callUiProperties.audioBarColor = toInt()
            }
        }
        config.colorVideoLabelForeground.apply {
            if (isValid()) {
                callUiProperties.videoLabelForegroundColor = toInt()
            }
        }
        config.colorVideoLabelBackground.apply {
            if (isValid()) {
                callUiProperties.videoLabelBackgroundColor = toInt()
            }
        }
        config.colorVideoBackground.apply {
            if (isValid()) {
                callUiProperties.videoBackgroundColor = toInt()
            }
        }
        // Pushes the updated properties to the live session; this requires the web view to have
        // been configured already.
        callSession.updateCallUiProperties(callUiProperties)
    }

    /**
     * Adds nothing to the configuration and returns the builder unchanged.
     */
    override fun buildConfiguration(builder: DeviceConfigurationStub.Builder): DeviceConfigurationStub.Builder {
        return builder
    }

    override fun onDestroy() {
        // Disposing first stops any events raised while the session and providers shut down from
        // being forwarded to the web view.
        resources.dispose()
        callSession.destroy()
        callProviderList.forEach { it.onDestroy() }
    }


    /**
     * Both calls delegate to the session, so they depend on the lateinit having been set.
     */
    fun isCallActiveValue() = callSession.isCallActiveValue()
    fun isCallActive() = callSession.isCallActive()

    companion object {
        // Used as the JavaScript interface name and as the module name in argument exceptions.
        private const val MODULE_NAME = "RalderelCallModule"
    }
}
