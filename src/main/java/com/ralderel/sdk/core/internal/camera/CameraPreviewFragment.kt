/*
 * Shows a captured photo or video so the user can send it or retry. onCreateView reads a JSON UI
 * config and a camera Mode from the host activity's intent. It then inflates either the video or
 * the picture layout and styles the send and retry buttons from that config. Once the view exists,
 * the host calls setVideoResult or setPictureResult, which store the result and listener and load
 * the media. Send reports true to the listener; retry reports false and then clears the results
 * held here and on CameraActivity.
 */
package com.ralderel.sdk.core.internal.camera

import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.MediaController
import android.widget.TextView
import android.widget.VideoView

import androidx.fragment.app.Fragment

import com.google.android.material.imageview.ShapeableImageView
import com.google.gson.Gson
import com.otaliastudios.cameraview.PictureResult
import com.otaliastudios.cameraview.VideoResult
import com.otaliastudios.cameraview.controls.Mode
import com.ralderel.sdk.core.internal.ui.utils.ShapeableUtil
import com.ralderel.sdk.core.internal.utils.Logger
import com.ralderel.sdk.core.internal.utils.ScreenUtils

internal class CameraPreviewFragment : Fragment() {

	private lateinit var videoView: VideoView
	private lateinit var sendIcon: ShapeableImageView
	private lateinit var sendText: TextView
	private lateinit var retryIcon: ShapeableImageView
	private lateinit var retryText: TextView
	private var previewResultListener: PreviewResultListener? = null
	var pictureResult: PictureResult? = null
	var videoResult: VideoResult? = null

	companion object {
		fun newInstance(): CameraPreviewFragment {
			return CameraPreviewFragment()
		}
	}

	/**
	 * Must run after onCreateView has inflated the video layout, because only that path
	 * initializes videoView. Orientation is locked while the clip is reviewed.
	 */
	fun setVideoResult(videoResult: VideoResult, previewResultListener: PreviewResultListener) {
		this.videoResult = videoResult
		ScreenUtils.lockOrientation(activity)
		this.previewResultListener = previewResultListener
		videoView.setVideoURI(Uri.fromFile(videoResult.file))
		// Playback starts automatically once the player has prepared the file.
		videoView.setOnPreparedListener { mp -> mp.start() }
	}

	fun setPictureResult(pictureResult: PictureResult, previewResultListener: PreviewResultListener) {
		this.pictureResult = pictureResult
		// requireView throws if no view exists yet, so this must also follow onCreateView.
		val imageView: ImageView = requireView().findViewById(com.ralderel.sdk.core.R.id.image)
		this.previewResultListener = previewResultListener
		try {
			// Decodes the picture at no more than 1000x1000 and delivers it through a callback. A
			// null bitmap leaves the ImageView unchanged. A landscape 1000x750 bitmap is shown
			// whole; a portrait 750x1000 or square one is cropped to fill.
			pictureResult.toBitmap(1000, 1000) { bitmap ->
				if (bitmap == null) {
					return@toBitmap
				}
				if (bitmap.width > bitmap.height) {
					imageView.scaleType = ImageView.ScaleType.FIT_CENTER
				} else {
					imageView.scaleType = ImageView.ScaleType.CENTER_CROP
				}
				imageView.setImageBitmap(bitmap);
			}
		} catch (unsupportedOperation: UnsupportedOperationException) {
			imageView.setImageDrawable(ColorDrawable(Color.GREEN))
			Logger.e("javaClass", "Can't preview this format: " + pictureResult.format)
		}
	}

	override fun onCreateView(
		inflater: LayoutInflater,
		container: ViewGroup?,
		savedInstanceState: Bundle?
	): View? {
		super.onCreateView(inflater, container, savedInstanceState)
		// The UI config travels as a JSON string under CameraActivity.UI_CONFIG and supplies
		// texts, colors and border width.
		val uiConfig = Gson().fromJson(
			requireActivity().intent.getStringExtra(CameraActivity.UI_CONFIG),
			FileUploadIntentChooserWidget.UiConfig::class.java
		)
		// The mode is stored under Mode's simple class name. A missing extra yields null and
		// selects the picture layout, while an unrecognized name makes valueOf throw.
		val mode = requireActivity().intent.getStringExtra(Mode::class.simpleName)?.let { Mode.valueOf(it) }

		val rootView: View = if (mode == Mode.VIDEO) {
			inflater.inflate(com.ralderel.sdk.core.R.layout.activity_video_preview, container, false)
				.also { setVideoPreviewMode(it) }
		} else {
			inflater.inflate(com.ralderel.sdk.core.R.layout.activity_picture_preview, container, false)
		}

		sendIcon = rootView.findViewById(com.ralderel.sdk.core.R.id.send_icon)
		sendText = rootView.findViewById(com.ralderel.sdk.core.R.id.send_text)
		sendText.text = uiConfig.textProperties.send
		sendText.setTextColor(ColorStateList.valueOf(uiConfig.iconColor))
		sendIcon.drawable.setTintList(ColorStateList.valueOf(uiConfig.iconColor))

		val sendLayout = rootView.findViewById<ShapeableImageView>(com.ralderel.sdk.core.R.id.send_background)
		ShapeableUtil.customizeButton(
			sendLayout,
			uiConfig.buttonColor,
			uiConfig.borderColor,
			uiConfig.borderWidth
		)
		// Send leaves the stored results in place for the listener to use.
		sendLayout.setOnClickListener {
			previewResultListener?.onPreviewResult(true)
		}
		retryIcon = rootView.findViewById(com.ralderel.sdk.core.R.id.retry_icon)
		retryText = rootView.findViewById(com.ralderel.sdk.core.R.id.retry_text)
		retryText.text = uiConfig.textProperties.retry
		retryText.setTextColor(ColorStateList.valueOf(uiConfig.iconColor))
		retryIcon.drawable.setTintList(ColorStateList.valueOf(uiConfig.iconColor))

		val cancelLayout = rootView.findViewById<ShapeableImageView>(com.ralderel.sdk.core.R.id.retry_background)
		ShapeableUtil.customizeButton(
			cancelLayout,
			uiConfig.buttonColor,
			uiConfig.borderColor,
			uiConfig.borderWidth
		)
		// Retry notifies the listener first, then discards the captured result.
		cancelLayout.setOnClickListener {
			previewResultListener?.onPreviewResult(false)
			clearResult()
		}
		return rootView
	}

	/**
	 * Attaches standard playback controls to the video. Tapping the video resumes it only when it
	 * is not already playing.
	 */
	private fun setVideoPreviewMode(view: View) {
		videoView = view.findViewById<VideoView>(com.ralderel.sdk.core.R.id.video)
		videoView.setOnClickListener { playVideo() }
		val mediaController = MediaController(activity)
		mediaController.setAnchorView(videoView)
		mediaController.setMediaPlayer(videoView)
		videoView.setMediaController(mediaController)
	}

	private fun playVideo() {
		if (!videoView.isPlaying) {
			videoView.start()
		}
	}

	/**
	 * Also nulls the host's pictureResult and videoResult when the activity is a CameraActivity;
	 * otherwise only this fragment's copies are cleared.
	 */
	fun clearResult() {
		this.videoResult = null
		this.pictureResult = null
		(activity as? CameraActivity)?.apply { pictureResult = null; videoResult = null }
	}

	/**
	 * accepted is true from the send button and false from retry.
	 */
	interface PreviewResultListener {
		fun onPreviewResult(accepted: Boolean)
	}

}
