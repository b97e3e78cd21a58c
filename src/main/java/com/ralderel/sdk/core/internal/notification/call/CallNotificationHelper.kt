/*
 * Builds the ongoing, high-priority notification for a pushed incoming call, and reads the stored
 * call UI texts. The call data is turned into JSON once and attached to the pending intents.
 * Answer opens the launcher activity, reject is broadcast to NotificationActionReceiver, delete
 * starts IncomingCallService, and the full-screen intent opens RalderelIncomingCallActivity. The
 * button labels come from getCallUiConfigurationStub, which reads shared preferences.
 * hasPendingCallAnswerAction reports whether the last call action published through ApiObservable
 * was an answer.
 */
package com.ralderel.sdk.core.internal.notification.call

import android.app.Notification
import android.app.PendingIntent
import android.content.Context
import android.content.Intent

import androidx.core.app.NotificationCompat

import com.google.gson.Gson
import com.ralderel.sdk.core.internal.model.RalderelIncomingCallUiConfigurationStub
import com.ralderel.sdk.core.internal.notification.IncomingCallNotification
import com.ralderel.sdk.core.internal.notification.NotificationHelper
import com.ralderel.sdk.core.internal.notification.RalderelNotificationHelper
import com.ralderel.sdk.core.internal.notification.call.activity.RalderelIncomingCallActivity
import com.ralderel.sdk.core.internal.observable.ApiObservable
import com.ralderel.sdk.core.internal.utils.Logger
import com.ralderel.sdk.core.internal.utils.SharedPreferencesStorage

internal object CallNotificationHelper {

    /**
     * creates a notification to be shown to the user for incoming calls
     * @param context the apps context
     * @param notification the notification that is received via push notification
     */
    fun createCustomNotificationForCall(context: Context, notification: IncomingCallNotification): Notification {
        // Read before the try block, so a failure while loading the labels is not caught by the
        // fallback below.
        val callUiConfiguration = getCallUiConfigurationStub(context)

        // Any exception inside, including a null launcher activity hitting the !! below, yields
        // the bare fallback notification, so callers always get a Notification.
        return try {
            val nameInitials = notification.nameInitials
            val name = notification.name
            val callId = notification.callId
            val avatarBackgroundColor = notification.avatarBackgroundColor
            // A missing avatar URL is stored as the literal text "null", because the data model's
            // avatarUrl is non-nullable.
            val avatarImage = notification.avatarUrl ?: "null"
            val callType = notification.callType
            val declineUrl = notification.declineUrl
            val declineBody = notification.declineData
            val authToken = notification.authToken
            val conversationId = notification.conversationId
            val title = notification.title
            val body = notification.body

            val callData = IncomingCallDataModel(
                nameInitials, name, callId, avatarBackgroundColor, avatarImage,
                callType, declineUrl, declineBody, authToken, conversationId,
                title, body
            )

            // The same JSON string goes into the answer, reject and full-screen intents under the
            // "incomingCallData" key, which handleIncomingCallClicked reads back.
            val jsonCallData = Gson().toJson(callData)
            // this will be called in the main activity
            val answerIntent = NotificationHelper.getLauncherActivity(context)!!
            answerIntent.putExtra(CallConstants.ACTION, CallConstants.ACTION_ANSWER)
            answerIntent.putExtra("incomingCallData", jsonCallData)
            // Setting both an action and an extra lets the receiving activity tell an answer tap
            // apart from a normal launch.
            answerIntent.action = CallConstants.ACTION_ANSWER
            // Each pending intent gets its own request code, so with FLAG_UPDATE_CURRENT a newer
            // call only refreshes the extras of the same kind of pending intent rather than
            // clashing with the others.
            val ANSWER_REQUEST_CODE = 1200
            val pendingIntentAnswer: PendingIntent = PendingIntent
                .getActivity(
                    context,
                    ANSWER_REQUEST_CODE,
                    answerIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                )

            // Reject is delivered as a broadcast, so declining does not bring any activity to the
            // foreground.
            val rejectIntent = Intent(context, NotificationActionReceiver::class.java)
            rejectIntent.putExtra(CallConstants.ACTION, CallConstants.ACTION_REJECT)
            rejectIntent.putExtra("incomingCallData", jsonCallData)
            rejectIntent.action = CallConstants.ACTION_REJECT
            val REJECT_REQUEST_CODE = 1202
            val pendingIntentReject = PendingIntent.getBroadcast(
                context,
                REJECT_REQUEST_CODE,
                rejectIntent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
            val DELETE_REQUEST_CODE = 1203
            // The delete intent starts IncomingCallService with a bare intent that carries no call
            // data.
            val pendingIntentDelete = PendingIntent.getService(
                context,
                DELETE_REQUEST_CODE,
                Intent(context, IncomingCallService::class.java),
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )

            // ui intent for full screen incoming call ui
            val incomingCallActivityIntent = Intent(context, RalderelIncomingCallActivity::class.java)
            // The full-screen activity gets only the JSON call data and no action extra.
            incomingCallActivityIntent.putExtra("incomingCallData", jsonCallData)

            // create full screen intent for fullscreen notification
            val FULL_SCREEN_REQUEST_CODE = 1999
            // use application context for the full screen intent, because the intent does not open if it
            // comes from the "service"
            val fullScreenIntent = PendingIntent.getActivity(
                context.applicationContext,
                FULL_SCREEN_REQUEST_CODE,
                incomingCallActivityIntent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )

            // The first action added is the answer button (#0) and the second is reject (#1). The
            // vibration pattern waits 0 ms, vibrates 250 ms, pauses 250 ms, then vibrates 250 ms.
            NotificationCompat.Builder(context, notification.channelId)
                .setContentTitle(callData.title)
                .setContentText(callData.body)
                .setSmallIcon(RalderelNotificationHelper.getNotificationIcon(context))
                .setDefaults(Notification.DEFAULT_SOUND or Notification.DEFAULT_LIGHTS) // default notifications shall be used
                .setCategory(NotificationCompat.CATEGORY_CALL)
                .setVibrate(longArrayOf(0, 250, 250, 250))
                .setDeleteIntent(pendingIntentDelete)
                .setOngoing(true) // notification cannot be dismissed by the user
                .addAction(
                    10,
                    callUiConfiguration.answerText,
                    pendingIntentAnswer
                )  // #0
                .addAction(
                    10,
                    callUiConfiguration.rejectText,
                    pendingIntentReject
                ) // #1
                .setFullScreenIntent(fullScreenIntent, true)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .build()

        } catch (e: Exception) {
            Logger.e("javaClass", " error: {${e.stackTrace}}")
            // Fallback notification on the same channel, with no title, actions or full-screen
            // intent.
            NotificationCompat.Builder(context, notification.channelId).build()
        }
    }

    /**
     * Returns the incoming-call UI texts saved in preferences, or builder defaults.
     */
    fun getCallUiConfigurationStub(context: Context): RalderelIncomingCallUiConfigurationStub {
        val conf = SharedPreferencesStorage(context).get(
            SharedPreferencesStorage.KEY_INCOMING_CALL_UI_CONFIGURATION
        )
        // When Gson yields null, for example for a null stored value, the default configuration
        // from the builder is used.
        return Gson().fromJson(
            conf,
            RalderelIncomingCallUiConfigurationStub::class.java
        ) ?: RalderelIncomingCallUiConfigurationStub.Builder().build()
    }

    /**
     * True only when the latest call action from ApiObservable is a CallActionAnswer; a decline or
     * None gives false.
     */
    fun hasPendingCallAnswerAction(): Boolean {
        val lastAction = ApiObservable.callActionValue()
        if( lastAction is CallAction.CallActionAnswer ) {
            return true
        }
        return false

    }
}
