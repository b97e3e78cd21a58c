/*
 * Shows an incoming call over the lock screen and ends it from either side. onCreate reads the
 * call from the intent as JSON, turns the screen on and subscribes to the ringing service's stop
 * events, finishing when the emitted id is this call's id. Answer and reject each run their
 * handler, then emit the call id on that same subject so the service stops ringing, and close the
 * screen. onDestroy disposes the subscription and restores the screen and keyguard state.
 * incomingCallData must be set before the subscription is made, because the subscriber compares
 * against it.
 */
package com.ralderel.sdk.core.internal.notification.call.activity

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.IconButton
import androidx.compose.material.Surface
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.google.gson.Gson
import com.ralderel.sdk.core.internal.model.RalderelIncomingCallUiConfigurationStub
import com.ralderel.sdk.core.internal.notification.call.CallNotificationHelper
import com.ralderel.sdk.core.internal.notification.call.ECallType
import com.ralderel.sdk.core.internal.notification.call.IncomingCallDataModel
import com.ralderel.sdk.core.internal.notification.call.IncomingCallService
import com.ralderel.sdk.core.internal.notification.call.handleCallAccept
import com.ralderel.sdk.core.internal.notification.call.handleCallDecline
import com.ralderel.sdk.core.internal.notification.call.startMainActivity
import com.ralderel.sdk.core.internal.utils.ColorUtil
import com.ralderel.sdk.module.firebase_notification.internal.util.turnScreenOffAndKeyguardOn
import com.ralderel.sdk.module.firebase_notification.internal.util.turnScreenOnAndKeyguardOff
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.disposables.Disposable
import unnamed.DynamicTextSize
import unnamed.TextType
import unnamed.color

/**
 * Full-screen incoming-call screen, started by the call notification's full-screen intent with the
 * call data under "incomingCallData". Answer and reject act as the notification's actions; the
 * screen closes when the ringing service is told to stop.
 */
internal class RalderelIncomingCallActivity : ComponentActivity() {

    /**
     * Assigned in onCreate from the launching intent and read by the stop subscription and the
     * buttons' actions.
     */
    lateinit var incomingCallData: IncomingCallDataModel
    lateinit var callUiConfiguration: RalderelIncomingCallUiConfigurationStub
    /**
     * Kept so that onDestroy can dispose it, and a closed screen then stops reacting to stop
     * events.
     */
    private var onCallStop: Disposable? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Gson returns null for a missing or empty extra; the screen then closes at once and the
        // rest of setup is skipped, which leaves callUiConfiguration unset.
        incomingCallData = Gson().fromJson(intent.getStringExtra("incomingCallData"), IncomingCallDataModel::class.java)
            ?: return finish()
        callUiConfiguration = CallNotificationHelper.getCallUiConfigurationStub(this)
        turnScreenOnAndKeyguardOff()
        // Stop events carry a call id and may be for another call, so only a matching id closes
        // this screen; observeOn moves finish onto the main thread whatever thread emits.
        onCallStop = IncomingCallService.stopServiceObserver
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe { if (it == incomingCallData.callId) finish() }
        setContentView(ComposeView(this).apply { setContent { CallSurface(this@RalderelIncomingCallActivity)() } })
    }

    override fun onDestroy() {
        // Undoes onCreate in reverse order: stop listening first, then restore the screen and
        // keyguard.
        onCallStop?.dispose()
        turnScreenOffAndKeyguardOn()
        super.onDestroy()
    }

    @Composable
    fun CallScreen(configuration: RalderelIncomingCallUiConfigurationStub, callData: IncomingCallDataModel) {
        val textColor = ColorUtil.color(configuration.textColor)
        // the caller's avatar colour from the call data, else the configured circle colour
        val avatarColor = ColorUtil.parseColor(callData.avatarBackgroundColor)?.color ?: ColorUtil.color(configuration.circleColor)
        // Three parts spread evenly down the screen: the avatar circle, the caller's name and body
        // text, and the row of answer and reject buttons.
        Column(
            modifier = Modifier.fillMaxSize(),
            verticalArrangement = Arrangement.SpaceEvenly,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Box(contentAlignment = Alignment.Center) {
                // Drawn before the Surface, so the 110dp avatar sits centred on top of the 160dp
                // pulsating circle.
                PulsatingCircle(160.dp)()
                Surface(
                    modifier = Modifier.size(110.dp),
                    shape = CircleShape,
                    color = avatarColor,
                    border = BorderStroke(2.dp, ColorUtil.color(configuration.circleBorder))
                ) {
                    Box(contentAlignment = Alignment.Center) {
                        Text(callData.initials, color = ColorUtil.color(configuration.initialsTextColor), fontSize = 40.sp)
                    }
                }
            }
            DynamicTextSize(callData.callerName, textColor, TextType.Title)
            DynamicTextSize(callData.body, textColor, TextType.Body)
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceEvenly) {
                // Both buttons share one layout and differ only in label, colours, icon and click
                // action.
                CallButton(configuration.answerText, textColor, ColorUtil.color(configuration.answerCallButtonColor),
                    ColorUtil.color(configuration.answerCallButtonBorderColor), { answer(callData) }) {
                    AnswerButtonIcon(configuration, this@RalderelIncomingCallActivity)(this@Row)
                }
                CallButton(configuration.rejectText, textColor, ColorUtil.color(configuration.rejectCallColor),
                    ColorUtil.color(configuration.rejectCallBorderColor), { reject(callData) }) {
                    RejectButtonIcon(configuration, this@RalderelIncomingCallActivity)(this@Row)
                }
            }
        }
    }

    @Composable
    private fun CallButton(label: String, textColor: Color, color: Color, borderColor: Color, onClick: () -> Unit, icon: @Composable () -> Unit) {
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            Surface(modifier = Modifier.size(72.dp), shape = CircleShape, color = color, border = BorderStroke(2.dp, borderColor)) {
                IconButton(onClick = onClick) { icon() }
            }
            Text(label, color = textColor)
        }
    }

    private fun answer(callData: IncomingCallDataModel) {
        // The call type is read with valueOf, so its name must match an ECallType constant
        // exactly.
        handleCallAccept(callData.conversationId, ECallType.valueOf(callData.callType))
        // Order matters: accept the call, open the app's main activity, then emit the call id so
        // the ringing service stops, and finally close this screen.
        startMainActivity(this)
        IncomingCallService.stopServiceObserver.onNext(callData.callId)
        finish()
    }

    private fun reject(callData: IncomingCallDataModel) {
        // Declines through the shared helper with the whole call data, then emits the call id and
        // closes, like answer but without opening the main activity.
        handleCallDecline(callData, this)
        IncomingCallService.stopServiceObserver.onNext(callData.callId)
        finish()
    }
}
