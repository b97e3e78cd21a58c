/*
 * Builds a bottom-sheet menu that lets the user pick photo, video, audio or document upload, and
 * hands back an Intent for the chosen option. The constructor inflates the layout, applies colours
 * and texts from UiConfig, and hides the photo, video and audio rows by their flags. Click
 * listeners are attached only after every view field is assigned. Each listener builds an Intent
 * and passes it to onIntentChosen without launching it; none of the listeners dismisses the
 * dialog.
 */
package com.ralderel.sdk.core.internal.camera

import android.app.Activity
import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Color
import android.provider.MediaStore
import android.webkit.ValueCallback
import android.widget.TextView
import android.view.View
import androidx.annotation.ColorInt
import androidx.core.graphics.toColorInt
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.imageview.ShapeableImageView
import com.google.gson.Gson
import com.otaliastudios.cameraview.controls.Mode
import com.ralderel.sdk.core.R
import com.ralderel.sdk.core.internal.utils.Logger

/**
 * The three shouldShow flags are read only during construction, so changing visibility later means
 * building a new widget.
 */
class FileUploadIntentChooserWidget(
    val activity: Activity,
    shouldShowAudio: Boolean,
    shouldShowPhoto: Boolean,
    shouldShowVideo: Boolean,
    private val onIntentChosen: ValueCallback<Intent>,
    private val uiConfig: UiConfig
) : BottomSheetDialog(activity) {

    /**
     * The whole object, including textProperties, is serialised to JSON with Gson and sent to
     * CameraActivity, so renaming fields changes the JSON keys that activity receives.
     */
    class UiConfig(
        @ColorInt var backgroundColor: Int = Color.WHITE,
        @ColorInt var buttonColor: Int = Color.WHITE,
        @ColorInt var iconColor: Int = "#26337c".toColorInt(),
        @ColorInt var borderColor: Int = "#26337c".toColorInt(),
        var borderWidth: Float = 10f,
        @ColorInt var titleTextColor: Int = "#5c5f6a".toColorInt(),
        @ColorInt var cameraActivityButtonColor: Int = "#5c5f6a".toColorInt(),
        @ColorInt var cameraActivityButtonIconColor: Int = Color.WHITE,
        @ColorInt var cameraActivityButtonBorderColor: Int = "#5c5f6a".toColorInt(),
        @ColorInt var cameraActivityCaptureButtonColor: Int = Color.WHITE
    ) {
        /**
         * This is a val holding one instance, so callers customise texts by changing its var
         * fields rather than replacing it.
         */
        val textProperties = FileChooserTextProperties()

        class FileChooserTextProperties(
            var send: String = "Send",
            var retry: String = "Retry",
            var optionPhoto: String = "Take a photo",
            var optionVideo: String = "Record a video",
            var optionAudio: String = "Record a message",
            var optionDoc: String = "Upload a document",
            var menuTitle: String = "Upload"
        )
    }


    /**
     * These lateinit fields are all set in init before setClickListeners runs; reading one earlier
     * throws UninitializedPropertyAccessException.
     */
    private lateinit var menuTitleTextView: TextView
    private lateinit var cameraBlock: View
    private lateinit var videoBlock: View
    private lateinit var docsBlock: View
    private lateinit var audioBlock: View
    private lateinit var cameraTxt: TextView
    private lateinit var docsTxt: TextView
    private lateinit var videoTxt: TextView
    private lateinit var audioTxt: TextView
    private lateinit var camera: ShapeableImageView
    private lateinit var video: ShapeableImageView
    private lateinit var docs: ShapeableImageView
    private lateinit var audio: ShapeableImageView

    init {
        setContentView(R.layout.bottom_sheet)
        // If the container or its background is null, the tint is skipped and no error is raised.
        findViewById<View>(R.id.bottom_sheet_container)?.background?.run { setTintList(ColorStateList.valueOf(uiConfig.backgroundColor)) }

        // Every lookup below uses !!, so a layout missing any of these ids throws
        // NullPointerException during construction.
        menuTitleTextView = findViewById(R.id.title_upload)!!
        menuTitleTextView.text = uiConfig.textProperties.menuTitle
        menuTitleTextView.setTextColor(uiConfig.titleTextColor)

        cameraBlock = findViewById(R.id.camera_option)!!
        cameraBlock.setBackgroundColor(uiConfig.buttonColor)
        videoBlock = findViewById(R.id.video_option)!!
        videoBlock.setBackgroundColor(uiConfig.buttonColor)
        docsBlock = findViewById(R.id.doc_option)!!
        docsBlock.setBackgroundColor(uiConfig.buttonColor)
        audioBlock = findViewById(R.id.audio_option)!!
        audioBlock.setBackgroundColor(uiConfig.buttonColor)

        cameraTxt = findViewById(R.id.bottom_sheet_camera_txt)!!
        cameraTxt.text = uiConfig.textProperties.optionPhoto
        cameraTxt.setTextColor(uiConfig.iconColor)
        docsTxt = findViewById(R.id.bottom_sheet_doc_txt)!!
        docsTxt.text = uiConfig.textProperties.optionDoc
        docsTxt.setTextColor(uiConfig.iconColor)
        videoTxt = findViewById(R.id.bottom_sheet_video_txt)!!
        videoTxt.text = uiConfig.textProperties.optionVideo
        videoTxt.setTextColor(uiConfig.iconColor)
        audioTxt = findViewById(R.id.bottom_sheet_audio_txt)!!
        audioTxt.text = uiConfig.textProperties.optionAudio
        audioTxt.setTextColor(uiConfig.iconColor)

        camera = findViewById(R.id.bottom_sheet_camera_btn)!!
        camera.drawable.setTintList(ColorStateList.valueOf(uiConfig.iconColor))
        // GONE rather than INVISIBLE, so hidden rows take no space in the sheet.
        cameraBlock.visibility = if (shouldShowPhoto) View.VISIBLE else View.GONE

        video = findViewById(R.id.bottom_sheet_video_btn)!!
        video.drawable.setTintList(ColorStateList.valueOf(uiConfig.iconColor))
        videoBlock.visibility = if (shouldShowVideo) View.VISIBLE else View.GONE

        // The document row has no visibility flag and is always shown.
        docs = findViewById(R.id.bottom_sheet_doc_btn)!!
        docs.drawable.setTintList(ColorStateList.valueOf(uiConfig.iconColor))

        audio = findViewById(R.id.bottom_sheet_audio_btn)!!
        audio.drawable.setTintList(ColorStateList.valueOf(uiConfig.iconColor))
        // The audio row appears only if the flag is true and some installed activity handles the
        // record-sound action. For example, shouldShowAudio = true with no such activity still
        // hides it.
        audioBlock.visibility = if (shouldShowAudio && getAudioIntent() != null) View.VISIBLE else View.GONE

        setClickListeners()
    }

    /**
     * Returns null when the package manager resolves no activity for RECORD_SOUND_ACTION.
     * Otherwise it returns a fresh Intent on each call.
     */
    private fun getAudioIntent(): Intent? {
        return Intent(MediaStore.Audio.Media.RECORD_SOUND_ACTION).takeIf { it.resolveActivity(activity.packageManager) != null }
    }

    private fun setClickListeners() {
        cameraBlock.setOnClickListener {
            val intent = Intent(context, CameraActivity::class.java)
            // The mode is stored under the key Mode::class.simpleName, with the enum name as its
            // value, for example "PICTURE".
            intent.putExtra(Mode::class.simpleName, Mode.PICTURE.name)
            intent.putExtra(CameraActivity.UI_CONFIG, Gson().toJson(uiConfig))
            onIntentChosen.onReceiveValue(intent)
        }

        videoBlock.setOnClickListener {
            val intent = Intent(context, CameraActivity::class.java)
            intent.putExtra(Mode::class.simpleName, Mode.VIDEO.name)
            intent.putExtra(CameraActivity.UI_CONFIG, Gson().toJson(uiConfig))
            onIntentChosen.onReceiveValue(intent)
        }

        // Asks for any MIME type, restricted by CATEGORY_OPENABLE to content that can be opened as
        // a stream.
        docsBlock.setOnClickListener {
            val intent = Intent(Intent.ACTION_GET_CONTENT)
            intent.type = "*/*"
            intent.addCategory(Intent.CATEGORY_OPENABLE)
            onIntentChosen.onReceiveValue(intent)
        }

        audioBlock.setOnClickListener {
            // The intent is resolved again at click time. If no handler exists by then, only an
            // error is logged and the callback is never invoked.
            getAudioIntent()?.let { onIntentChosen.onReceiveValue(it) } ?: run {
                Logger.e("FileUploadIntentChooserWidget", "No Audio Recording actvity found!")
            }
        }
    }
}
