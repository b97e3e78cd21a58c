/*
 * Checks that an activity is still running, then asks a screenshot taker to capture it together
 * with an overlay. Bitmaps arrive through the taker's observable rather than being returned from
 * doCapture.
 */
package com.ralderel.sdk.module.mobilecobrowsing.internal.screencapturer

import android.app.Activity
import android.graphics.Bitmap

import com.ralderel.sdk.module.mobilecobrowsing.internal.OverlayContainer
import com.ralderel.sdk.module.mobilecobrowsing.internal.exception.ActivityNotRunningException
import com.ralderel.sdk.module.mobilecobrowsing.internal.screenshot.ScreenshotTaker

import io.reactivex.rxjava3.core.Observable

internal class Capture {
    private val screenshotTaker = ScreenshotTaker()

    fun onCapturing(): Observable<Bitmap> {
        return screenshotTaker.capturingObservable
    }

    fun doCapture(activity: Activity, overlayContainer: OverlayContainer) {
        // A fresh manager is made on each call, so the check reflects the activity's state right
        // now. A finishing or destroyed activity throws ActivityNotRunningException before any
        // capture starts.
        val activityReferenceManager = ActivityReferenceManager()
        activityReferenceManager.setActivity(activity)

        val checkedActivity = activityReferenceManager.validatedActivity
            ?: throw ActivityNotRunningException("The referenced activity is not running")

        screenshotTaker.createScreenshotBitmap(overlayContainer, checkedActivity)
    }
}
