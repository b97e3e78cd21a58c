/*
 * Draws the answer-call icon from ic_call_start. It is tinted with the configured
 * answerCallIconColor and labeled for accessibility with the activity's answerText.
 */
package com.ralderel.sdk.core.internal.notification.call.activity

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.painterResource
import com.ralderel.sdk.core.R
import com.ralderel.sdk.core.internal.model.RalderelIncomingCallUiConfigurationStub
import com.ralderel.sdk.core.internal.utils.ColorUtil

internal class AnswerButtonIcon(
    private val colorScheme: RalderelIncomingCallUiConfigurationStub,
    private val activity: RalderelIncomingCallActivity
) {

    /**
     * The tint comes from the colorScheme passed in. The content description is read from the
     * activity's callUiConfiguration instead, so both objects must be set before composition.
     */
    @Composable
    operator fun invoke(rowScope: RowScope) {

        Icon(
            painterResource(R.drawable.ic_call_start),
            contentDescription = activity.callUiConfiguration.answerText,
            tint = ColorUtil.color(colorScheme.answerCallIconColor)
        )
    }
}
