/*
 * Draws a round 60dp co-browsing indicator showing a screen-share icon, with its shadow, border,
 * background and icon colors read from the configuration through ColorUtil. The outer row clips to
 * a circle and paints a colored shadow with drawColoredShadow. The icon is shrunk by the shadow
 * size, so a ring of shadow stays visible around it. A null context, as in the preview, replaces
 * the configured shadow size with a fixed 2dp.
 */
package com.ralderel.sdk.module.mobilecobrowsing.internal.cbindicator.ui

import android.content.Context
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MobileScreenShare
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.Paint
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.max
import com.ralderel.sdk.core.internal.model.MobileCoBrowsingIndicatorConfiguration
import com.ralderel.sdk.core.internal.utils.ColorUtil

@Preview
@Composable
internal fun CobrowsingIndicatorPreview() {
  // With a null context and a default configuration, the indicator uses the fixed 2dp shadow, not
  // a configured size.
  CobrowsingIndicator(context = null, mobileCoBrowsingIndicatorConfig = MobileCoBrowsingIndicatorConfiguration())
}

@Composable
internal fun CobrowsingIndicator(
  context: Context?,
  mobileCoBrowsingIndicatorConfig: MobileCoBrowsingIndicatorConfiguration
) {

  val shadowColor: Color = ColorUtil.color(mobileCoBrowsingIndicatorConfig.mobileCoBrowsingIndicatorButtonShadowColor)
  val borderColor: Color = ColorUtil.color(mobileCoBrowsingIndicatorConfig.mobileCoBrowsingIndicatorButtonBorderColor)
  val buttonBackgroundColor: Color = ColorUtil.color(mobileCoBrowsingIndicatorConfig.mobileCoBrowsingIndicatorButtonBackgroundColor)
  val iconColor: Color = ColorUtil.color(mobileCoBrowsingIndicatorConfig.mobileCoBrowsingIndicatorButtonIconColor)

  // With a context, the configured size is raised to at least 1dp: a value of 0 gives 1dp and a
  // value of 5 gives 5dp.
  val shadowSize: Dp = if (context != null) {
    max(1.dp, mobileCoBrowsingIndicatorConfig.mobileCoBrowsingShadowSize.dp)
  } else 2.dp

  // The clip comes before drawColoredShadow, so the shadow it paints is cut to the 60dp circle and
  // never spreads past it.
  Row(
    modifier = Modifier
      .size(60.dp)
      .clip(CircleShape)
      .drawColoredShadow(
        color = shadowColor,
        shadowRadius = shadowSize
      ),
    horizontalArrangement = Arrangement.Center,
    verticalAlignment = Alignment.Top
  ) {
    Image(
      imageVector = Icons.Default.MobileScreenShare,
      contentDescription = "stop",
      modifier = Modifier
        .align(Alignment.CenterVertically)
        .size(60.dp - shadowSize)
        .border(BorderStroke(2.dp, borderColor), CircleShape)
        .background(buttonBackgroundColor, CircleShape)
        .clip(CircleShape),
      contentScale = ContentScale.Inside,
      colorFilter = ColorFilter.tint(iconColor)
    )
  }
}

// Draws a colored shadow behind the content via a paint shadow layer on a transparent rounded rect.
fun Modifier.drawColoredShadow(
  color: Color,
  alpha: Float = 0.2f,
  borderRadius: Dp = 0.dp,
  shadowRadius: Dp = 20.dp,
  offsetY: Dp = 0.dp,
  offsetX: Dp = 0.dp
) = this.drawBehind {
    // The rect is filled with the shadow color at alpha 0, so only its shadow layer shows, drawn
    // at the given alpha (0.2 by default).
    val transparentColor = color.copy(alpha = 0f).toArgb()
    val shadowColor = color.copy(alpha = alpha).toArgb()
    val paint = Paint()
    val frameworkPaint = paint.asFrameworkPaint()
    frameworkPaint.color = transparentColor

    // Radius and offsets are given in dp and turned into pixels with the current density before
    // the framework paint uses them.
    frameworkPaint.setShadowLayer(
      shadowRadius.toPx(),
      offsetX.toPx(),
      offsetY.toPx(),
      shadowColor
    )

    // The rect fills the whole drawing area, and with the default borderRadius of 0 its corners
    // are square, so any rounding comes from the caller's clip.
    drawContext.canvas.drawRoundRect(
      0f,
      0f,
      this.size.width,
      this.size.height,
      borderRadius.toPx(),
      borderRadius.toPx(),
      paint
    )
  }
