/*
 * Runs a full-screen CameraView that takes either one photo or one video snapshot, chosen by a
 * Mode name passed as an intent extra, with button colors read from a JSON UiConfig extra. A tap
 * on the capture button goes through onClick to capture. Capture takes a picture, or starts or
 * stops a recording, and CameraView then reports back through the inner Listener. Listener keeps
 * the result in pictureResult or videoResult and hands it to the CameraPreviewFragment shown in
 * contentFrame. It also passes a preview listener that later either finishes with a file URI or
 * returns to the live camera. The visibility of contentFrame is the shared flag that tells
 * onBackPressed and onConfigurationChanged whether a preview is showing.
 */
package com.ralderel.sdk.core.internal.camera

import android.app.Activity
import android.content.pm.PackageManager
import android.content.res.ColorStateList
import android.content.res.Configuration
import android.graphics.PointF
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.SystemClock
import android.view.View
import android.widget.Chronometer
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import com.google.android.material.imageview.ShapeableImageView
import com.google.gson.Gson
import com.otaliastudios.cameraview.CameraException
import com.otaliastudios.cameraview.CameraListener
import com.otaliastudios.cameraview.CameraLogger
import com.otaliastudios.cameraview.CameraOptions
import com.otaliastudios.cameraview.CameraView
import com.otaliastudios.cameraview.PictureResult
import com.otaliastudios.cameraview.VideoResult
import com.otaliastudios.cameraview.controls.Facing
import com.otaliastudios.cameraview.controls.Mode
import com.ralderel.sdk.core.R
import com.ralderel.sdk.core.internal.ICoreProvider
import com.ralderel.sdk.core.internal.camera.FileUploadIntentChooserWidget.UiConfig
import com.ralderel.sdk.core.internal.ui.RalderelActivity
import com.ralderel.sdk.core.internal.ui.utils.ActivityLifecycleCallbackForCustomActivity
import com.ralderel.sdk.core.internal.ui.utils.ShapeableUtil
import com.ralderel.sdk.core.internal.utils.Logger
import java.io.File
import java.io.IOException

internal class CameraActivity : AppCompatActivity(), View.OnClickListener, RalderelActivity {

    companion object {
        private const val USE_FRAME_PROCESSOR = false
        private const val DECODE_BITMAP = false
        /**
         * Intent extra key whose value must be the Gson JSON of a UiConfig; onCreate parses it
         * unconditionally.
         */
        const val UI_CONFIG = "ui_config"
    }

    internal val TAG: String = CameraActivity::class.java.name
    /**
     * Lazy, so findViewById runs on first use, which in onCreate comes after setContentView.
     */
    internal val camera by lazy { findViewById<CameraView>(R.id.camera) }
    private lateinit var chronoContainer: View
    private lateinit var chronometer: Chronometer
    private lateinit var captureBtn: ShapeableImageView
    /**
     * Set only through provideRalderelInstance; the lifecycle callback registered in onCreate
     * reads it, so it must be injected before that callback runs.
     */
    private lateinit var ralderelCore: ICoreProvider
    private lateinit var previewFragment: CameraPreviewFragment
    private lateinit var uiConfig: UiConfig

    private var captureTime: Long = 0
    internal lateinit var contentFrame: View

    /**
     * Kept on the activity so the preview listeners can read them; both listeners use !!, so the
     * matching result must be set before the user accepts or rejects.
     */
    internal var pictureResult: PictureResult? = null
    internal var videoResult: VideoResult? = null


    override fun onBackPressed() {
        // While a preview is showing, back discards it and returns to the live camera instead of
        // leaving.
        if (contentFrame.visibility == View.VISIBLE) {
            contentFrame.visibility = View.GONE
            camera.visibility = View.VISIBLE
            previewFragment.clearResult()
        } else {
            // Cancels with the intent that started the activity as the result data.
            setResult(Activity.RESULT_CANCELED, intent)
            finish()
        }
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)

        // Restores the preview frame if a capture result is still held.
        if (pictureResult != null || videoResult != null)
            contentFrame.visibility = View.VISIBLE
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Activity.registerActivityLifecycleCallbacks exists only from API 29, so older devices
        // skip this hook.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            registerActivityLifecycleCallbacks(ActivityLifecycleCallbackForCustomActivity {
                ralderelCore.clearFileChoosing()
            })
        }

        setContentView(R.layout.ralderel_activity_camera)

        // The extra is keyed by the simple class name "Mode"; only the exact value "VIDEO" selects
        // video, so a missing extra or any other value gives picture mode.
        val mode = intent.getStringExtra(Mode::class.simpleName)

        uiConfig = Gson().fromJson(intent.getStringExtra(UI_CONFIG), UiConfig::class.java)

        camera.mode = if (mode == Mode.VIDEO.name) Mode.VIDEO else Mode.PICTURE

        CameraLogger.setLogLevel(CameraLogger.LEVEL_ERROR)
        contentFrame = findViewById(R.id.ralderel_content_frame)
        contentFrame.visibility = View.GONE

        // Binds CameraView to this activity's lifecycle so it opens and closes with it.
        camera.setLifecycleOwner(this)
        camera.addCameraListener(Listener())
        chronometer = findViewById(R.id.chrono)
        chronoContainer = findViewById(R.id.chrono_container)
        captureBtn = findViewById(R.id.capturePicture)
        // Both colors use the configured capture color only when the extra is the picture mode
        // name; in every other case they use the recording color.
        val borderColor =
            if (mode == Mode.PICTURE.toString()) uiConfig.cameraActivityCaptureButtonColor else ContextCompat.getColor(
                this,
                R.color.camera_recording_color
            )
        val fillColor =
            if (mode == Mode.PICTURE.toString()) uiConfig.cameraActivityCaptureButtonColor else ContextCompat.getColor(
                this,
                R.color.camera_recording_color
            )
        ShapeableUtil.customizeButton(captureBtn, fillColor, borderColor, uiConfig.borderWidth)
        captureBtn.setOnClickListener(this)
        val toggleBtn = findViewById<ShapeableImageView>(R.id.toggleCamera)
        ShapeableUtil.customizeButton(
            toggleBtn,
            uiConfig.cameraActivityButtonColor,
            uiConfig.cameraActivityButtonBorderColor,
            uiConfig.borderWidth
        )
        toggleBtn.drawable.setTintList(ColorStateList.valueOf(uiConfig.cameraActivityButtonIconColor))
        camera.setOnClickListener(this)
        toggleBtn.setOnClickListener(this)
        // The preview fragment is created once here and must exist before any Listener callback
        // calls setPictureResult or setVideoResult.
        replaceFragment()
    }

    /**
     * Puts a new CameraPreviewFragment into contentFrame; the commit is queued, not run at once.
     */
    private fun replaceFragment() {
        previewFragment = CameraPreviewFragment.newInstance()
        supportFragmentManager.beginTransaction()
            .replace(R.id.ralderel_content_frame, previewFragment)
            .commit()
    }

    override fun onClick(view: View) {
        // Views with any other id, such as the camera view itself, fall through with no action.
        when (view.id) {
            R.id.capturePicture -> capture()
            R.id.toggleCamera -> toggleCamera()
        }
    }

    private fun capture() {
        // In video mode the same button toggles: the first tap starts a recording and the next tap
        // stops it.
        if (camera.mode == Mode.VIDEO) {
            if (camera.isTakingVideo) {
                camera.stopVideo()
            } else {
                captureVideo()
            }
        } else return capturePicture()
    }

    private fun capturePicture() {
        if (camera.mode == Mode.VIDEO) {
            Logger.d(TAG, "Can't take HQ pictures while in VIDEO mode.")
            return
        }
        // Repeated taps while a picture is still being taken are ignored.
        if (camera.isTakingPicture) return
        captureTime = System.currentTimeMillis()
        Logger.d(TAG, "Capturing picture...")
        camera.takePicture()
    }

    private fun captureVideo() {
        if (camera.mode == Mode.PICTURE) {
            Logger.d(TAG, "Can't record HQ videos while in PICTURE mode.")
            return
        }
        // Refuses to start while any capture is in progress, so only one recording runs at a time.
        if (camera.isTakingPicture || camera.isTakingVideo) return
        Logger.d(TAG, "Recording for 5 seconds...")
        // Records the preview into a new target file; stopVideo ends it and the file arrives
        // through onVideoTaken.
        camera.takeVideoSnapshot(createCameraTargetFile())
    }

    private fun toggleCamera() {
        // Switching lenses mid-capture is refused; toggleFacing returns the new facing, which is
        // only logged.
        if (camera.isTakingPicture || camera.isTakingVideo) return
        when (camera.toggleFacing()) {
            Facing.BACK -> Logger.d(TAG, "Switched to back camera!")
            Facing.FRONT -> Logger.d(TAG, "Switched to front camera!")

        }
    }

    /**
     * Receives CameraView events on the activity and drives the button, chronometer and preview
     * frame from them.
     */
    inner class Listener : CameraListener() {

        override fun onCameraOpened(options: CameraOptions) {
        }

        override fun onCameraError(exception: CameraException) {
            super.onCameraError(exception)
            // Errors are only logged; the UI stays as it is.
            Logger.e(TAG, "Got CameraException", " #", exception.reason)
        }

        override fun onPictureTaken(result: PictureResult) {
            super.onPictureTaken(result)
            pictureResult = result
            // The picture preview is shown right away; nothing is written to disk until the user
            // accepts.
            previewFragment.setPictureResult(result, PictureTakenPreviewListener(this@CameraActivity))
            contentFrame.visibility = View.VISIBLE
        }

        override fun onVideoTaken(result: VideoResult) {
            super.onVideoTaken(result)
            Logger.d(TAG, "onVideoTaken called! Launching fragment.")
            videoResult = result
            // contentFrame is not shown here because onVideoRecordingEnd has already made it
            // visible.
            previewFragment.setVideoResult(result, VideoTakenPreviewListener(this@CameraActivity))
        }

        override fun onVideoRecordingStart() {
            super.onVideoRecordingStart()
            // While recording, the button gets the stop icon in the regular button colors, and the
            // chronometer appears and starts.
            camera.visibility = View.VISIBLE
            captureBtn.setImageResource(R.drawable.ic_stop_recording)
            captureBtn.drawable.setTintList(ColorStateList.valueOf(uiConfig.cameraActivityButtonIconColor))
            ShapeableUtil.customizeButton(
                captureBtn,
                uiConfig.cameraActivityButtonColor,
                uiConfig.cameraActivityButtonBorderColor,
                uiConfig.borderWidth
            )
            Logger.d(TAG, "onVideoRecordingStart!")
            chronoContainer.visibility = View.VISIBLE
            chronometer.start()
        }

        override fun onVideoRecordingEnd() {
            super.onVideoRecordingEnd()
            // INVISIBLE hides the camera but keeps its layout space; the preview frame is shown
            // before onVideoTaken delivers the file.
            camera.visibility = View.INVISIBLE
            contentFrame.visibility = View.VISIBLE
            // The icon is removed and the button goes back to a plain circle in the recording
            // color.
            captureBtn.setImageDrawable(null)
            val fillColor = ContextCompat.getColor(applicationContext, R.color.camera_recording_color)
            val borderColor = ContextCompat.getColor(applicationContext, R.color.camera_recording_color)
            ShapeableUtil.customizeButton(captureBtn, fillColor, borderColor, uiConfig.borderWidth)
            Logger.d(TAG, "onVideoRecordingEnd", ": Video taken. Processing...")
            chronometer.stop()
            // After stopping, the chronometer base is reset to the current elapsed time and its
            // container is hidden.
            chronometer.base = SystemClock.elapsedRealtime()
            chronoContainer.visibility = View.GONE
        }

        override fun onExposureCorrectionChanged(newValue: Float, bounds: FloatArray, fingers: Array<PointF>?) {
            super.onExposureCorrectionChanged(newValue, bounds, fingers)
            Logger.d(TAG, "Exposure correction:$newValue")
        }

        override fun onZoomChanged(newValue: Float, bounds: FloatArray, fingers: Array<PointF>?) {
            super.onZoomChanged(newValue, bounds, fingers)
            Logger.d(TAG, "Zoom:$newValue")
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // all() is true for an empty array, so an empty grantResults also opens the camera when it
        // is closed.
        if (grantResults.all { value: Int -> value == PackageManager.PERMISSION_GRANTED }) {
            if (!camera.isOpened) {
                camera.open()
            }
        }
    }

    /**
     * Picks the app-specific external Pictures or Movies directory by mode and creates a uniquely
     * named file there, for example a name starting "ralderel-sdk-image-" and ending ".mp4" in
     * video mode.
     */
    internal fun createCameraTargetFile(): File {
        val folder: File?
        if (camera.mode == Mode.PICTURE) {
            folder = application.getExternalFilesDir(Environment.DIRECTORY_PICTURES)
        } else {
            folder = application.getExternalFilesDir(Environment.DIRECTORY_MOVIES)
        }
        // getExternalFilesDir returns null when that storage is not available; a null directory or
        // a failed creation falls through to the system temp directory.
        if (folder != null) {
            var file: File? = null
            try {
                file = File.createTempFile(
                    "ralderel-sdk-image-",
                    if (camera.mode == Mode.PICTURE) ".jpg" else ".mp4",
                    folder,
                )

            } catch (e: IOException) {
                // falls back to the default temporary directory below
            }
            if (file != null) return file
        }
        // This fallback is not caught, so an IOException here reaches the caller.
        return File.createTempFile("ralderel-sdk-image-", if (camera.mode == Mode.PICTURE) ".jpg" else ".mp4")
    }

    /**
     * Injection point for the core provider used by the lifecycle callback.
     */
    override fun provideRalderelInstance(ralderelCore: ICoreProvider) {
        this.ralderelCore = ralderelCore
    }
}
