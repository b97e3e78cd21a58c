/*
 * Records a window's root view with its on-screen position and window parameters, and classifies
 * it as the base application window or not.
 */
package com.ralderel.sdk.module.mobilecobrowsing.internal.screenshot

import android.os.IBinder
import android.view.View
import android.view.WindowManager

internal class RootViewInfo(val view: View, val layoutParams: WindowManager.LayoutParams?) {
    val left: Int
    val top: Int

    init {
        // The position is read once, at construction, so later moves of the view are not
        // reflected.
        val viewPosition = intArrayOf(0, 0)
        view.getLocationOnScreen(viewPosition)
        left = viewPosition[0]
        top = viewPosition[1]
    }

    /**
     * Missing layout params count as a dialog, so this is always the opposite of isActivityType.
     */
    val isDialogType: Boolean
        get() = !(layoutParams != null && layoutParams.type == WindowManager.LayoutParams.TYPE_BASE_APPLICATION)
    val isActivityType: Boolean
        get() = layoutParams != null && layoutParams.type == WindowManager.LayoutParams.TYPE_BASE_APPLICATION
    val windowToken: IBinder?
        get() = layoutParams?.token
}
