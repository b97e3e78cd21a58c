/*
 * Acts on the user's choice after a video preview. Accepting returns the recording's existing file
 * as the result URI and finishes; rejecting deletes that file and shows the live camera again.
 */
package com.ralderel.sdk.core.internal.camera

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.view.View
import com.ralderel.sdk.core.internal.utils.Logger

internal class VideoTakenPreviewListener(private val activity: CameraActivity):
    CameraPreviewFragment.PreviewResultListener {
    override fun onPreviewResult(accepted: Boolean) {
        if (accepted) {
            val intent = Intent()
            intent.setData(Uri.fromFile(activity.videoResult!!.file))
            activity.setResult(Activity.RESULT_OK, intent)
            activity.finish()
        } else {
            // Unlike a rejected picture, a rejected video is already on disk, so it is deleted
            // here and a failed delete is only logged.
            if (!(activity.videoResult!!.file.delete())) {
                Logger.e(activity.TAG, "Unexpected result, could not delete video.")
            }
            activity.camera.visibility = View.VISIBLE
            activity.contentFrame.visibility = View.GONE
        }
    }
}
