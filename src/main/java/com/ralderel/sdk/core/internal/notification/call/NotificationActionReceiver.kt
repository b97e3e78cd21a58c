/*
 * Handles broadcasts from the incoming-call notification's buttons. It decodes the call data from
 * the "incomingCallData" JSON extra and dispatches answer or reject. It then publishes the call id
 * on IncomingCallService.stopServiceObserver so the service ringing for that call stops.
 */
package com.ralderel.sdk.core.internal.notification.call

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.google.gson.Gson
import com.ralderel.sdk.core.internal.notification.NotificationHelper

internal class NotificationActionReceiver : BroadcastReceiver() {
    /**
     * Assigned in onReceive before performClickAction reads it.
     */
    private lateinit var incomingCallData: IncomingCallDataModel


    override fun onReceive(context: Context, intent: Intent) {

        when {
            intent.extras == null -> {
                return
            }

            else -> {
                val action = intent.getStringExtra(CallConstants.ACTION)
                incomingCallData = Gson().fromJson(intent.getStringExtra("incomingCallData"), IncomingCallDataModel::class.java)
                if (action != null) {
                    performClickAction(context, action)
                }
                // Published even when the action is null or unrecognized, so any broadcast
                // carrying call data ends the ringing for that call.
                IncomingCallService.stopServiceObserver.onNext(incomingCallData.callId)
            }
        }
    }

    /**
     * Unknown actions fall through and do nothing. On answer, ECallType.valueOf needs callType to
     * match an enum constant name exactly, or it throws IllegalArgumentException. The main
     * activity is launched only when the app is not already in the foreground.
     */
    private fun performClickAction(context: Context, action: String) {
        when (action) {
            CallConstants.ACTION_ANSWER -> {
                val conversationId = incomingCallData.conversationId
                val callType = ECallType.valueOf(incomingCallData.callType)
                handleCallAccept(conversationId, callType)

                if (!NotificationHelper.isAppOnForeground(context)) {
                    startMainActivity(context)
                }
            }
            CallConstants.ACTION_REJECT -> {
                handleCallDecline(incomingCallData, context)
            }
        }
    }
}
