/*
 * Draws an empty circular Surface of a fixed size in translucent white. Because the size is a
 * constructor value, any pulsing comes from callers supplying different sizes.
 */
package com.ralderel.sdk.core.internal.notification.call.activity

import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp

internal class PulsatingCircle(
    private val pulsatingSize: Dp
) {

    @Composable
    operator fun invoke() {

        // White at 10% alpha lets the background color show through behind the circle.
        Surface(
            modifier = Modifier.size(pulsatingSize),
            shape = CircleShape,
            color = Color.White.copy(alpha = 0.1f)
        ) {
        }
    }
}
