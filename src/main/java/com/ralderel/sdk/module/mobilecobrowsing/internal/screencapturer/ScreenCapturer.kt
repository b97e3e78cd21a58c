/*
 * Connects Capture to the base capturer. Creating the observable installs a new Capture and scales
 * each bitmap it emits, and screenshot requests go to that current Capture.
 */
package com.ralderel.sdk.module.mobilecobrowsing.internal.screencapturer

import android.app.Activity
import android.content.Context
import android.graphics.Bitmap

import com.ralderel.sdk.module.mobilecobrowsing.internal.AbstractScreenCapturer

import io.reactivex.rxjava3.core.Observable

internal class ScreenCapturer(context: Context) : AbstractScreenCapturer(context) {

    private var capture: Capture? = null

    override fun createAndObserveCapture(): Observable<Bitmap> {
        return Capture().also {
            capture = it
        }.onCapturing().map { bitmap -> scaleBitmap(bitmap) }
    }

    override fun takeScreenshot(activeActivity: Activity) {
        // Does nothing until createAndObserveCapture has run, because capture stays null until
        // then.
        capture?.doCapture(activeActivity, overlayContainer)
    }
}
