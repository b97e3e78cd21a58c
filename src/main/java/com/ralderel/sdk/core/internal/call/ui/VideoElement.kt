/*
 * Shows one remote call participant as a tile whose Compose UI (VideoElementUi) reads the Compose
 * states held in videoElementStatus. Construction inflates the layout, builds those states from
 * the participant's info, subscribes to the participant's Rx streams, sets the Compose content and
 * then registers a layout listener that reports the measured size. Observables given later through
 * the setters update the same states. All subscriptions share one CompositeDisposable, which
 * detachItself and dispose clear. setPinnedObserver has to be called before the first tap on the
 * tile.
 */
package com.ralderel.sdk.core.internal.call.ui

import android.annotation.SuppressLint
import android.content.Context
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.FrameLayout
import android.widget.RelativeLayout
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.ComposeView
import com.ralderel.sdk.core.R
import com.ralderel.sdk.core.internal.call.model.CallUiProperties
import com.ralderel.sdk.core.internal.call.model.RemoteCallParticipant
import com.ralderel.sdk.core.internal.utils.Logger
import com.ralderel.sdk.core.internal.utils.ScreenUtils
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.disposables.CompositeDisposable
import io.reactivex.rxjava3.schedulers.Schedulers
import io.reactivex.rxjava3.subjects.Subject
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Tag for the debug logs; the tiny-mode warning log uses its own literal tag instead.
 */
private const val TAG = "ParticipantHandler"

/**
 * The view has no Context-only constructor, so it can only be built in code, never inflated from
 * XML.
 */
@SuppressLint("ViewConstructor")
internal class VideoElement(
    context: Context, var participant: RemoteCallParticipant,
    private val callUiProperties: CallUiProperties = CallUiProperties()
) : RelativeLayout(context) {
    private var canPinObservable: Observable<Boolean>? = null
    private var tinyModeObservable: Observable<Boolean>? = null
    /**
     * Set by setIsPinnedMode and read again on each tiny-mode emission to decide this tile's
     * visibility.
     */
    private var pinnedMode = false

    /**
     * Read in the Compose tap callback, so a tap before setPinnedObserver throws
     * UninitializedPropertyAccessException.
     */
    internal lateinit var pinObserver: Subject<Pair<Boolean, String>>
    /**
     * Runs on every global layout pass; updateUi ignores passes where the size in dip is
     * unchanged.
     */
    private val layoutDrawnListener = ViewTreeObserver.OnGlobalLayoutListener {
        updateUi(this.measuredWidth, this.measuredHeight)
    }
    /**
     * Starts as info.id but is replaced by participant.personId in initSubscriber, and that value
     * is sent with pin events.
     */
    var personId = ""
    private val compositeDisposable = CompositeDisposable()
    /**
     * Placeholder only; the constructor replaces it before anything subscribes or composes.
     */
    internal var videoElementStatus = VideoElementStatus()
    internal val videoContainer: FrameLayout
    private val audioLevelIndicatorWidget: AudioLevelIndicatorWidget

    init {
        inflate(context, R.layout.video_element, this)
        personId = participant.info.id

        videoContainer = this.findViewById(R.id.video)
        setBackgroundColor(callUiProperties.videoBackgroundColor)
        audioLevelIndicatorWidget = AudioLevelIndicatorWidget(context)

        val avatarUrl = participant.info.avatarUrl
        // A null audio flag becomes false, and the video flag is stored negated, so a null video
        // flag counts as true here.
        videoElementStatus = VideoElementStatus(
            mutableStateOf(participant.info.displayName),
            mutableStateOf(participant.info.nameInitials),
            mutableStateOf(avatarUrl ?: ""),
            mutableStateOf(participant.info.avatarBackgroundColor ?: "#F04236"),
            mutableStateOf(participant.audio ?: false),
            mutableStateOf(false),
            mutableStateOf(participant.video?.not() ?: true),
            mutableStateOf(audioLevelIndicatorWidget),
            mutableStateOf(false)
        )

        audioLevelIndicatorWidget.setAudioBarColor(callUiProperties.audioBarColor)
        videoElementStatus.audioLevelIndicatorView.value = audioLevelIndicatorWidget
        // Subscriptions start before the Compose content exists, so early emissions only write
        // states that the UI reads once composed.
        configSubscriber(participant)
        setContent()

        viewTreeObserver.addOnGlobalLayoutListener(layoutDrawnListener)
    }

    private fun configSubscriber(newParticipant: RemoteCallParticipant) {
        participant = newParticipant
        initSubscriber(newParticipant)
    }

    private fun initSubscriber(participant: RemoteCallParticipant) {
        Logger.d(TAG, "init participant ${participant.info.displayName}| ${participant.personId}")
        personId = participant.personId
        subscribeEvents()
    }

    private fun setContent() {
        findViewById<ComposeView>(R.id.relativeLayout4).setContent {
            VideoElementUi(
                Modifier, videoElementStatus, callUiProperties
            ) {
                // Toggles the big state and reports the new value; for example a tile that is not
                // big emits (true, personId) when tapped.
                videoElementStatus.isBig.value = !videoElementStatus.isBig.value
                pinObserver.onNext(Pair(videoElementStatus.isBig.value, personId))
            }
        }
    }

    private fun subscribeEvents() {
        // Each subscription is kept in compositeDisposable, so clearing it stops all of them
        // together.
        compositeDisposable.addAll(
            participant.observeView().subscribe { view ->
                if (view.parent != null) {
                    (view.parent as ViewGroup).removeView(view)
                }
                // Makes the stream view fill the whole container.
                view.layoutParams = ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT
                )

                Logger.d(TAG, "Will add view for ${participant.info.displayName}")
                videoContainer.addView(view)
            },
            participant.observeAudio().subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe { videoElementStatus.audioEnabled.value = it },

            participant.observeVideo().subscribeOn(Schedulers.io()).subscribe {
                // The video stream is observed on the io scheduler, so view and state changes are
                // moved to the main thread here. When video stops, the container is hidden before
                // the avatar appears. When video starts, the avatar is hidden first and the
                // container is shown 300 ms later, unless video stopped meanwhile.
                CoroutineScope(Dispatchers.Main).launch {
                    if (!it) {
                        videoContainer.visibility = GONE
                        videoElementStatus.showAvatar.value = !it
                    } else {
                        videoElementStatus.showAvatar.value = !it
                        delay(300)
                        if (!videoElementStatus.showAvatar.value) videoContainer.visibility = VISIBLE
                    }
                }
            },

            participant.audioLevelObservable.take(1).subscribe { audioObservable ->
                compositeDisposable.add(
                    audioLevelIndicatorWidget.setAudioLevelSource(audioObservable)
                )
            }
        )
        Logger.d(TAG, "init done participant ${participant.info.displayName} | ${participant.personId}")

    }

    /**
     * Mirrors the big state that the tile's tap toggles.
     */
    val pinned: Boolean
        get() = videoElementStatus.isBig.value

    fun detachItself() {
        // The listener sits in the window's observer only while the view is attached.
        viewTreeObserver.removeOnGlobalLayoutListener(layoutDrawnListener)
        // clear disposes every subscription but keeps the composite usable, so later setters can
        // still add to it.
        if (parent != null) (parent as ViewGroup).removeView(this)
        compositeDisposable.clear()
    }

    /**
     * Unlike detachItself, this leaves the view in its parent.
     */
    fun dispose() {
        viewTreeObserver.removeOnGlobalLayoutListener(layoutDrawnListener)
        compositeDisposable.clear()
    }

    fun setCanPinObservable(canPinObservable: Observable<Boolean>) {
        this.canPinObservable = canPinObservable
        // Each call adds a new subscription, and earlier ones stay active until the composite is
        // cleared.
        compositeDisposable.add(canPinObservable.observeOn(AndroidSchedulers.mainThread())
            .subscribe { videoElementStatus.pinVisibleState.value = it })
    }

    fun setTinyModeObservable(tinyModeObservable: Observable<Boolean>) {
        this.tinyModeObservable = tinyModeObservable
        compositeDisposable.add(
            tinyModeObservable.observeOn(AndroidSchedulers.mainThread()).distinctUntilChanged()
                .subscribe {
                    Logger.w("VIDEOELEMENT", "TinyMode: $it, pinned: $pinnedMode")
                    videoElementStatus.tinyMode.value = it

                    // Hides the tile only in pinned mode when it is not the big one. With
                    // pinnedMode true, isBig false gives GONE and isBig true gives VISIBLE.
                    visibility = if (pinnedMode && !videoElementStatus.isBig.value) {
                        GONE
                    } else {
                        VISIBLE
                    }
                })
    }

    fun setIsPinnedMode(pinnedMode: Boolean) {
        this.pinnedMode = pinnedMode
        // Hides the tile whenever pinned mode is on, whatever its big state; a later tiny-mode
        // emission can show it again if it is big.
        this.visibility =
            if (pinnedMode) {
                GONE
            } else {
                VISIBLE
            }
    }

    fun updateUi(width: Int, height: Int) {
        // Converts measured pixels to dip and truncates, for example 301 px at density 2 gives 150
        // dip.
        val dipWidth = ScreenUtils.pxToDip(width.toFloat(), context).toInt()
        val dipHeight = ScreenUtils.pxToDip(height.toFloat(), context).toInt()
        // Returns early on an unchanged size, so the state is not rewritten and Compose gets no
        // new value to react to.
        if (videoElementStatus.dpViewSize.value.first == dipWidth && videoElementStatus.dpViewSize.value.second == dipHeight) return
        videoElementStatus.dpViewSize.value = Pair(dipWidth, dipHeight)
    }

    /**
     * Must run before the user can tap the tile, since the tap callback writes to this subject.
     */
    fun setPinnedObserver(pinObservable: Subject<Pair<Boolean, String>>) {
        pinObserver = pinObservable
    }

}
