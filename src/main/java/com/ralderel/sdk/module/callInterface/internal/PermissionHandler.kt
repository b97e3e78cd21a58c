/*
 * Reads the microphone and camera grants and, when needed, asks the user for the missing ones,
 * emitting the resulting grants as a Single. checkPermissions returns early when the grants
 * already cover the request. Otherwise it asks through PermissionRequestUtil on the active
 * activity and reads the grants again in the callback. The two check methods each read one grant
 * against the active activity and never request anything.
 */
package com.ralderel.sdk.module.callInterface.internal

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import androidx.core.content.ContextCompat
import com.ralderel.sdk.core.internal.call.bridge.JsMobileBridge
import com.ralderel.sdk.core.internal.ui.utils.PermissionRequestUtil
import com.ralderel.sdk.core.internal.utils.ApplicationProviderUtil
import io.reactivex.rxjava3.core.Single
import io.reactivex.rxjava3.core.SingleEmitter

/**
 * Requests the audio and video permissions needed for a call.
 */
object PermissionHandler {

    fun checkPermissions(
        applicationContext: Context,
        askForAudio: Boolean,
        askForVideo: Boolean,
    ): Single<PermissionData> {
        // The check runs when the Single is subscribed, and each subscription repeats it.
        return Single.create { emitter: SingleEmitter<PermissionData> ->
            val hasAudio = ContextCompat.checkSelfPermission(
                applicationContext,
                Manifest.permission.RECORD_AUDIO
            ) == PackageManager.PERMISSION_GRANTED
            val hasVideo = ContextCompat.checkSelfPermission(
                applicationContext,
                Manifest.permission.CAMERA
            ) == PackageManager.PERMISSION_GRANTED

            // For example, a held microphone with no video request succeeds at once and reports
            // the camera as it is.
            if (hasAudio && !askForVideo) {
                emitter.onSuccess(PermissionData(true, hasVideo))
                return@create
            }
            if (hasVideo && !askForAudio) {
                emitter.onSuccess(PermissionData(hasAudio, true))
                return@create
            }

            // Every missing permission is added, whatever the ask flags. If video alone is asked
            // for and both are missing, both are requested.
            val permissionsToRequest = mutableListOf<String>().apply {
                if (!hasAudio) {
                    add(Manifest.permission.RECORD_AUDIO)
                }
                if (!hasVideo) {
                    add(Manifest.permission.CAMERA)
                }
            }
            // Reached when both are held and both were asked for.
            if (permissionsToRequest.size == 0) {
                emitter.onSuccess(PermissionData(hasAudio, hasVideo))
                return@create
            }

            // Uses the active activity and request code REQUEST_CAMERA_AUDIO_PERMISSION. The result
            // is re-read from the system instead of from the callback arguments.
            PermissionRequestUtil.getInstance().requestPermissions(
                ApplicationProviderUtil.getApplicationStateProvider().activeActivityValue,
                permissionsToRequest.toTypedArray(),
                JsMobileBridge.REQUEST_CAMERA_AUDIO_PERMISSION
            ) { _, _, _ ->
                val audio = ContextCompat.checkSelfPermission(
                    applicationContext,
                    Manifest.permission.RECORD_AUDIO
                ) == PackageManager.PERMISSION_GRANTED
                val video = ContextCompat.checkSelfPermission(
                    applicationContext,
                    Manifest.permission.CAMERA
                ) == PackageManager.PERMISSION_GRANTED
                // The Single emits only when this callback runs.
                emitter.onSuccess(PermissionData(audio, video))
            }
        }
    }

    /**
     * Unlike checkPermissions, this casts the active activity to a Context.
     */
    fun checkHasVideoPermission(): Boolean {
        return ContextCompat.checkSelfPermission(
            ApplicationProviderUtil.getApplicationStateProvider().activeActivityValue as Context,
            Manifest.permission.CAMERA
        ) == PackageManager.PERMISSION_GRANTED
    }


    fun checkHasAudioPermission(): Boolean {
        return ContextCompat.checkSelfPermission(
            ApplicationProviderUtil.getApplicationStateProvider().activeActivityValue as Context,
            Manifest.permission.RECORD_AUDIO
        ) == PackageManager.PERMISSION_GRANTED
    }

    /**
     * Holds the actual grant state, not the ask flags.
     */
    data class PermissionData(
        val audio: Boolean,
        val video: Boolean,
    )
}
