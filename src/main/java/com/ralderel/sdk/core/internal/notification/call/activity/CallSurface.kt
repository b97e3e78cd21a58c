/*
 * Fills the screen with a Surface in the configured background color and renders the activity's
 * CallScreen inside it.
 */
package com.ralderel.sdk.core.internal.notification.call.activity

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.ralderel.sdk.core.internal.utils.ColorUtil

internal class CallSurface(
    private val activity: RalderelIncomingCallActivity
) {

    @Composable
    operator fun invoke() {

        Surface(
            modifier = Modifier.fillMaxSize(),
            color = ColorUtil.color(activity.callUiConfiguration.background)
        ) {
            // Reads callUiConfiguration and incomingCallData from the activity, so both must be
            // available before this composes.
            activity.CallScreen(activity.callUiConfiguration, activity.incomingCallData)
        }
    }
}
