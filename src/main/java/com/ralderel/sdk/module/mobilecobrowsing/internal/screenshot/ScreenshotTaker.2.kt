package com.ralderel.sdk.module.mobilecobrowsing.internal.screenshot

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Rect
import android.os.Handler
import android.os.Looper
import android.view.PixelCopy
import android.view.View
import android.view.Window

import com.ralderel.sdk.core.internal.utils.Logger

fun View.captureView(activity: Activity, isDialog: Boolean, bitmapCallback: (Bitmap) -> Unit) {
    var bitmap: Bitmap = Bitmap.createBitmap (width,
        height, Bitmap.Config.ARGB_8888)
    try {
        if (!isDialog) {
            val location = IntArray(2)
            getLocationInWindow(location)

            if (activity.window.peekDecorView() != null) {
                val mWindow: Window = activity.window
                // These are window coordinates: a 1080x600 view at (0, 120) gives Rect(0, 120,
                // 1080, 720).
                val rect: Rect = Rect(location[0], location[1], location[0] + width, location[1] + height)

                // The result arrives asynchronously on the main thread, so bitmapCallback runs
                // after this function returns.
                PixelCopy.request(mWindow, rect, bitmap,
                    { copyResult ->
                        if (copyResult != PixelCopy.SUCCESS) {
                            Logger.d("javaClass", "New screenshot request  else failed")
                        }
                        bitmapCallback(bitmap)
                    },
                    Handler(Looper.getMainLooper()))
            } else {
                bitmapCallback(bitmap)
            }
        } else {
            // Dialogs are drawn through a software Canvas instead, and RGB_565 drops alpha.
            bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565)
            val canvas = Canvas(bitmap)
            draw(canvas)
            canvas.setBitmap(null)
            bitmapCallback(bitmap)
        }
    } catch (e: IllegalArgumentException) {
        // The callback still receives the bitmap, possibly unfilled, so a failed capture still
        // reaches the caller.
        Logger.d("javaClass", "View is not ready yet, skipping ...")
        bitmapCallback(bitmap)
    }
}
