/*
 * Builds a colored frame around its content from four bars (top, bottom, left, right) inflated
 * from a layout. The constructor changes frameSize from dp to pixels, finds the bars and, only
 * when the frame is enabled, sizes, colors and raises them in setUpFrame. setUpFrame expects
 * frameSize to already be in pixels.
 */
package com.ralderel.sdk.module.mobilecobrowsing.internal.cbindicator.ui

import android.content.Context
import android.view.LayoutInflater
import android.widget.RelativeLayout
import com.ralderel.sdk.core.internal.utils.ScreenUtils
import com.ralderel.sdk.module.mobilecobrowsing.R

internal class CobrowsingFrameLayout(
  context: Context,
  enableMobileCoBrowsingFrame: Boolean,
  frameColor: Int,
  frameSize: Int,
  shadowSize: Int
) : RelativeLayout(context) {

  var frameColor = frameColor
  var frameSize = frameSize
  var shadowSize = shadowSize
  private var top: RelativeLayout
  private var bottom: RelativeLayout
  private var left: RelativeLayout
  private var right: RelativeLayout
  private var bars: List<RelativeLayout>

  init {
    // The size is raised to at least 2dp and then turned into pixels, so after this line the
    // property holds pixels even though the argument was in dp.
    this.frameSize = ScreenUtils.dipToPx(
      Integer.max(2, frameSize).toFloat(),
      context
    ).toInt()

    LayoutInflater.from(context).inflate(R.layout.cobrowsing_frame_container, this)
    left = findViewById(R.id.left)
    right = findViewById(R.id.right)
    top = findViewById(R.id.top)
    bottom = findViewById(R.id.bottom)
    bars = listOf(top, bottom, right, left)

    // When the frame is disabled, the bars keep the sizes and colors from the layout, and no
    // elevation is set.
    if (enableMobileCoBrowsingFrame) {
      setUpFrame()
      this.elevation = this.shadowSize.toFloat()
    }
  }

  private fun setUpFrame() {
    for (bar in bars) {
      val layoutParams = bar.layoutParams
      // The left and right bars get the frame size as their width, and the top and bottom bars get
      // it as their height.
      when (bar.id) {
        R.id.right, R.id.left -> {
          layoutParams.width = frameSize
          bar.layoutParams = layoutParams
        }
        else -> {
          layoutParams.height = frameSize
          bar.layoutParams = layoutParams
        }
      }
      bar.setBackgroundColor(frameColor)
      // Bar elevation converts shadowSize from pixels to dip, but the container's elevation uses
      // shadowSize unchanged.
      bar.elevation = ScreenUtils.pxToDip(shadowSize.toFloat(), context)
      bar.requestLayout()
    }
  }
}
