/*
 * Callback through which a dragged overlay reports its updated window layout parameters.
 */
package com.ralderel.sdk.module.mobilecobrowsing.internal.cbindicator.dragabble

import android.view.WindowManager

internal interface OverlayDraggableListener {
    fun onParamsChanged(updatedParams: WindowManager.LayoutParams)
}
