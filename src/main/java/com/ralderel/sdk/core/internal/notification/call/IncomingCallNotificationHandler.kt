/*
 * Turns call notification events into SDK actions. showCallNotification starts IncomingCallService
 * for a ringing call, or tells it to stop for any other state. handleIncomingCallClicked decodes
 * the JSON call data from intent extras, accepts the call, then stops the service. Accepting
 * records the open conversation and, through ApiObservable, publishes an answer action and a
 * request to show the call UI. Declining either publishes a local decline at once, or posts the
 * decline data to the server first and falls back to a local decline when the request fails.
 */
package com.ralderel.sdk.core.internal.notification.call

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.webkit.URLUtil

import com.google.gson.Gson
import com.ralderel.sdk.core.internal.notification.ENotificationCallState
import com.ralderel.sdk.core.internal.notification.IncomingCallNotification
import com.ralderel.sdk.core.internal.notification.NotificationHelper
import com.ralderel.sdk.core.internal.observable.ApiObservable
import com.ralderel.sdk.core.internal.utils.ApplicationProviderUtil
import com.ralderel.sdk.core.internal.utils.Logger
import com.ralderel.sdk.core.internal.utils.SharedPreferencesStorage
import com.ralderel.sdk.core.internal.utils.doHttpRequest
import com.ralderel.sdk.core.internal.utils.requestWasSuccessful
import com.ralderel.sdk.core.model.UiVisibilityRequestModel
import com.ralderel.sdk.core.ui.RalderelUiRequestReason

import java.io.IOException

import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

/**
 * The conversation id doubles as the callId of the emitted CallActionAnswer.
 */
internal fun handleCallAccept(
    conversationId: String,
    callType: ECallType
) {
    // Any exception is logged and swallowed, and steps that ran before it stay applied; for
    // example, a missing notification handler fails after the observable has already stored the
    // conversation id.
    try {
        ApiObservable.setOpenConversationId(conversationId)
        ApplicationProviderUtil.getNotificationHandler()!!.openConversationId = conversationId
        // Subscribers see the answer action before the UI visibility request.
        ApiObservable.emitCallActionClicked(
            CallAction.CallActionAnswer(conversationId, callType)
        )
        // The true flag asks that the SDK UI be shown for this conversation, with INCOMING_CALL as
        // the reason.
        ApiObservable.emitUiVisibilityRequest(
            UiVisibilityRequestModel(
                RalderelUiRequestReason.INCOMING_CALL,
                conversationId,
                true
            )
        )
    } catch (e: Exception) {
        Logger.e("IncomingCallNotificationHandler", e.message, e)
    }
}

/**
 * Both paths end in a local CallActionDecline unless the server answers the decline request with a
 * success code.
 */
internal fun handleCallDecline(incomingCallData: IncomingCallDataModel, context: Context) {
    // if there is no declineData or auth token available --> cancel call locally
    if (incomingCallData.declineData == null || incomingCallData.authToken == null) {
        // Without decline data or a token, no server request is made.
        ApiObservable.emitCallActionClicked(
            CallAction.CallActionDecline(incomingCallData.conversationId)
        )
        return
    }

    val sharedPreferences = SharedPreferencesStorage(context)

    val declineUrl: String

    // URLUtil rejects null, so in the else branch declineUrl is non-null and the !! holds. A
    // relative path such as "/decline" becomes the stored base URL followed by "/decline".
    if (!URLUtil.isValidUrl(incomingCallData.declineUrl)) {
        // URL is invalid --> need to add base url
        val baseUrl = sharedPreferences.get(SharedPreferencesStorage.KEY_INCOMING_BASE_URL)
        declineUrl = baseUrl + incomingCallData.declineUrl
        // Add the base URL to the decline endpoint
        doHttpRequest(context, declineUrl, incomingCallData.declineData, incomingCallData.authToken,
            object : Callback {
                // Network or IO failure: the call is still declined locally so the UI stops
                // ringing.
                override fun onFailure(call: Call, e: IOException) {
                    Logger.e("NotificationActionReceiver", "Decline Request Failed, ", e)
                    ApiObservable.emitCallActionClicked(
                        CallAction.CallActionDecline(incomingCallData.conversationId)
                    )
                }

                override fun onResponse(call: Call, response: Response) {
                    // On success, no local decline is emitted here.
                    if (response.code.requestWasSuccessful()) {
                        Logger.d("NotificationActionReceiver", "Decline Request success")
                    } else {
                        Logger.d("NotificationActionReceiver", "Decline Request failed, emitting decline call action internally")
                        // if request fails, decline internally
                        ApiObservable.emitCallActionClicked(CallAction.CallActionDecline(incomingCallData.conversationId))

                    }
                }

            })
    } else {
        // make the request to the decline url with the decline data as content
        declineUrl = incomingCallData.declineUrl!!
        // A full URL is used as given, with the same decline data, token and fallback handling as
        // the relative case.
        doHttpRequest(context, declineUrl, incomingCallData.declineData, incomingCallData.authToken,
            object : Callback {
                override fun onFailure(call: Call, e: IOException) {
                    Logger.e("NotificationActionReceiver", "Decline Request Failed, ", e)
                    ApiObservable.emitCallActionClicked(
                        CallAction.CallActionDecline(incomingCallData.conversationId)
                    )

                }

                override fun onResponse(call: Call, response: Response) {
                    if (response.code.requestWasSuccessful()) {
                        Logger.d("NotificationActionReceiver", "Decline Request success")
                    } else {
                        Logger.d("NotificationActionReceiver", "Decline Request failed, emitting decline call action internally")
                        // if request fails, decline internally
                        ApiObservable.emitCallActionClicked(CallAction.CallActionDecline(incomingCallData.conversationId))

                    }
                }

            })
    }
}

/**
 * Only the CALLING state starts the service; every other state sends the callId to
 * stopServiceObserver.
 */
fun showCallNotification(
    incomingCallNotification: IncomingCallNotification,
    context: Context
) {

    if (incomingCallNotification.callState == ENotificationCallState.CALLING) {
        val serviceIntent = Intent(context, IncomingCallService::class.java)
        // The whole notification travels as JSON under IncomingCallService.NOTIFICATION for the
        // service to rebuild.
        serviceIntent.putExtra(
            IncomingCallService.NOTIFICATION,
            Gson().toJson(incomingCallNotification))
        // Uses the application context so the start does not depend on the caller's lifecycle.
        context.applicationContext.startForegroundService(serviceIntent)
    } else {
        // signal the incoming call service to stop for this call
        IncomingCallService.stopServiceObserver.onNext(incomingCallNotification.callId)
    }

}

/**
 * Throws if no launcher activity is found, because of the !! below.
 */
internal fun startMainActivity(context: Context) {
    // this opens the app's launcher activity
    val intent = NotificationHelper.getLauncherActivity(context)
    // NEW_TASK together with CLEAR_TASK replaces any existing task of the app, so the launcher
    // activity starts fresh.
    intent!!.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
    context.startActivity(intent)
}

/**
 * Handles a tap on the call UI that carries "incomingCallData" JSON in its extras.
 */
internal fun handleIncomingCallClicked(extras: Bundle) {
    // Gson returns null when the extra is missing, and then nothing happens.
    val incomingData = Gson().fromJson(
        extras.getString("incomingCallData"),
        IncomingCallDataModel::class.java
    )

    if (incomingData != null) {
        // ECallType.valueOf needs callType to be exactly "AUDIO" or "VIDEO"; any other value
        // throws IllegalArgumentException before the call is accepted.
        handleCallAccept(
            incomingData.conversationId,
            ECallType.valueOf(incomingData.callType)
        )
        // The service is stopped only after the accept actions have been emitted.
        IncomingCallService.stopServiceObserver.onNext(incomingData.callId)
    }
}
