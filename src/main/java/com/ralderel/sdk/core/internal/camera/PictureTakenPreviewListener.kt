/*
 * Acts on the user's choice after a photo preview. Accepting writes pictureResult to a new target
 * file and finishes with RESULT_OK and that file's URI; rejecting only hides the preview frame.
 */
package com.ralderel.sdk.core.internal.camera

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.view.View
import java.io.File

internal class PictureTakenPreviewListener(private val activity: CameraActivity):
    CameraPreviewFragment.PreviewResultListener {
    override fun onPreviewResult(accepted: Boolean) {
        if (accepted) {
            // The activity finishes inside the toFile callback, so only after the picture has been
            // written.
            activity.pictureResult!!.toFile(activity.createCameraTargetFile()) { savedFile: File? ->
                val intent = Intent()
                intent.setData(Uri.fromFile(savedFile!!))
                activity.setResult(Activity.RESULT_OK, intent)
                activity.finish()
            }
        } else {
            activity.contentFrame.visibility = View.GONE
        }
    }
}
