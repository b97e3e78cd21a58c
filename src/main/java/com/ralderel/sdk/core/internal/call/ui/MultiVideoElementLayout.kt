/*
 * Lays out a local publisher view and remote participant views inside one Android view, and
 * animates their fades and moves. Each added participant view maps to a sizing record. Pin
 * changes, container resizes, additions and removals all emit into one bounds subject, which is
 * debounced by 300 ms and then recomputes every tile through VideoElementLayoutingUtil on the main
 * thread. A combined stream of all video flags shows the layout while any stream has video and
 * hides it when none does. Subjects shared with every element broadcast whether pinning is allowed
 * and whether the container is tiny, and clear disposes all of this and detaches the view.
 */
package com.ralderel.sdk.core.internal.call.ui

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ObjectAnimator
import android.animation.PropertyValuesHolder
import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Point
import android.view.SurfaceView
import android.view.View
import android.view.ViewGroup
import android.view.animation.AccelerateDecelerateInterpolator
import android.widget.FrameLayout
import android.widget.RelativeLayout
import androidx.core.view.children
import com.ralderel.sdk.core.R
import com.ralderel.sdk.core.internal.call.model.Bounds
import com.ralderel.sdk.core.internal.call.model.CallPublisher
import com.ralderel.sdk.core.internal.call.model.Size
import com.ralderel.sdk.core.internal.call.model.VideoLayoutElement
import com.ralderel.sdk.core.internal.utils.Logger
import com.ralderel.sdk.core.internal.utils.ScreenUtils
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.disposables.CompositeDisposable
import io.reactivex.rxjava3.disposables.Disposable
import io.reactivex.rxjava3.subjects.BehaviorSubject
import io.reactivex.rxjava3.subjects.PublishSubject
import java.util.Optional
import java.util.concurrent.TimeUnit

/**
 * Fade length in milliseconds used by fadeIn and fadeOut when no duration is passed.
 */
private const val DEFAULT_ANIMATION_DURATION = 300L
/**
 * Animates alpha from 0 to 1 with ease-in-out. At the end it hands the view's current layout
 * params to the callback and only then sets the view VISIBLE, so any layout change made in the
 * callback lands after the view is already opaque. Start, cancel and repeat events do nothing.
 */
fun View.fadeIn(duration: Long = DEFAULT_ANIMATION_DURATION, onAnimationEnd: (layout: ViewGroup.LayoutParams) -> Unit) {
    val anim = ValueAnimator.ofFloat(0f, 1f).apply {
        addUpdateListener { valueAnimator ->
            alpha = valueAnimator.animatedValue as Float
        }
        addListener(object : Animator.AnimatorListener {
            override fun onAnimationEnd(animator: Animator) {
                onAnimationEnd(layoutParams)
                visibility = View.VISIBLE
            }

            override fun onAnimationStart(animator: Animator) {}

            override fun onAnimationCancel(animator: Animator) {}

            override fun onAnimationRepeat(animator: Animator) {}

        })
        interpolator = AccelerateDecelerateInterpolator()
        this.duration = duration
    }

    anim.start()
}

/**
 * Counterpart of fadeIn, running alpha from 1 to 0. Visibility is left unchanged, so the view
 * keeps its place in layout but stays transparent until something fades it back in.
 */
fun View.fadeOut(duration: Long = DEFAULT_ANIMATION_DURATION, onAnimationEnd: () -> Unit ) {
    val anim = ValueAnimator.ofFloat(1f, 0f).apply {
        addUpdateListener { valueAnimator ->
            alpha = valueAnimator.animatedValue as Float
        }
        addListener(object : Animator.AnimatorListener {
            override fun onAnimationEnd(animator: Animator) {
                onAnimationEnd()
            }

            override fun onAnimationStart(animator: Animator) {}

            override fun onAnimationCancel(animator: Animator) {}

            override fun onAnimationRepeat(animator: Animator) {}

        })
        interpolator = AccelerateDecelerateInterpolator()
        this.duration = duration
    }

    anim.start()
}

class MultiVideoElementLayout @JvmOverloads constructor(
    context: Context,
) : RelativeLayout(context) {

    /**
     * True only when the container is at most a third of the screen on both axes. For a 1080x2400
     * screen the limits are 360 and 800 (integer division), so a 360x800 container is minimized
     * and a 361x800 one is not.
     */
    private fun isMinimizedMode(screenSize: Point, containerSize: Point) =
        containerSize.x <= screenSize.x / 3 &&
            containerSize.y <= screenSize.y / 3

    private val TAG = MultiVideoElementLayout::class.java.simpleName

    /**
     * mutableMapOf keeps insertion order, and setDefaultMode relies on that order to pair the i-th
     * calculated bounds with the i-th view and record.
     */
    private val videoElements: MutableMap<VideoElement, VideoLayoutElement> = mutableMapOf()
    /**
     * Set by addPublisherVideoElement, and its video flag joins the any-video stream.
     */
    private var publisher: CallPublisher? = null
    /**
     * Elements emit (pinned, personId) here, and the subscription in init ignores an immediate
     * repeat of the same pair.
     */
    private val pinObservable: PublishSubject<Pair<Boolean, String>> = PublishSubject.create()
    /**
     * Carries no data: each emission only asks for a relayout, and bursts of them collapse into
     * one run through the 300 ms debounce.
     */
    private val boundsObservable: PublishSubject<Optional<Void>> = PublishSubject.create()
    /**
     * Replays its latest value to each element that subscribes. It starts false and becomes true
     * once a relayout sees more than one element.
     */
    private val canPinObservable: BehaviorSubject<Boolean> = BehaviorSubject.createDefault(false)
    /**
     * Fed both by the width check in updateSubContainerBounds and by the layout-change listener on
     * the subscriber container.
     */
    private val tinyModeObservable: PublishSubject<Boolean> = PublishSubject.create()
    private val resources = CompositeDisposable()
    /**
     * Holds the current combineLatest subscription so it can be removed from resources before a
     * new one is built.
     */
    private var anyVideoStreamObservable: Disposable = Disposable.empty()
    private lateinit var subscriberContainer: RelativeLayout
    internal lateinit var publisherContainer: FrameLayout
        private set
    /**
     * Null until the first container resize or first relayout, then rebuilt on every resize of the
     * subscriber container.
     */
    private var options: VideoContainerLayoutOptions? = null
    private var layoutChangeListener: OnLayoutChangeListener? = null

    /**
     * The layout starts GONE. It becomes visible when a publisher is added, when container bounds
     * are set, or when any stream reports video.
     */
    init {
        inflate(context, R.layout.multi_video_layout, this)
        keepScreenOn = true
        visibility = GONE
        publisherContainer = findViewById(R.id.publisher_container)
        subscriberContainer = findViewById(R.id.sub_container)
        addLayoutChangeListener(subscriberContainer)
        // Pin handling first resets every element to not pinned, visible and not big. On a pin it
        // marks the chosen person's record big, puts every other element into pinned mode, and
        // then requests a relayout. For example, pinning B among A, B and C leaves B big and A and
        // C in pinned mode, while unpinning B only performs the reset.
        resources.addAll(
            pinObservable
                .distinctUntilChanged()
                .subscribe(
                    { (pinned, personId) ->
                        videoElements.keys.forEach { it.setIsPinnedMode(false) }
                        videoElements.keys.forEach { it.visibility = VISIBLE }
                        videoElements.filter { it.value.big }.map {
                            it.value.big = false
                        }
                        if (pinned) {
                            videoElements.keys.firstOrNull { it.personId == personId }
                                .let { videoElements[it]!!.big = true }
                            videoElements.keys.filter { it.personId != personId }
                                .forEach { it.setIsPinnedMode(true) }
                        }
                        boundsObservable.onNext(Optional.empty())
                    },
                    { Logger.e("View", it.message, it.cause) },
                ),
            boundsObservable
                .debounce(300, TimeUnit.MILLISECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe { updateBounds() },
        )
    }

    /**
     * The shared subjects are wired into every element passed in, but only the first element for a
     * given personId is stored and attached. A duplicate is wired and then left out of the layout.
     * The video-status stream is rebuilt in both cases.
     */
    internal fun addVideoElement(videoElement: VideoElement) {
        videoElement.setCanPinObservable(canPinObservable)
        videoElement.setTinyModeObservable(tinyModeObservable)
        videoElement.setPinnedObserver(pinObservable)

        if (videoElements.keys.none { it.personId == videoElement.personId }) {
            // The record starts at the whole layout's size, and the next relayout overwrites it
            // with the calculated tile size.
            videoElements[videoElement] = VideoLayoutElement(Size(width.toFloat(), height.toFloat()), false, videoElement.personId)
            // A view can have only one parent, so the element is detached from any previous one
            // before it is added. It starts transparent until animateToBounds fades it in.
            videoElement.parent?.let { (it as ViewGroup).removeView(videoElement) }
            videoElement.alpha = 0f
            subscriberContainer.addView(videoElement)
            boundsObservable.onNext(Optional.empty())
        }
        observeGlobalVideoStatus()
    }

    /**
     * Rebuilds one combineLatest over every element's video flag plus the publisher's flag,
     * emitting true if any of them is true. combineLatest emits only after every source has
     * emitted once, so visibility stays as it is until all streams have reported.
     */
    private fun observeGlobalVideoStatus() {
        resources.remove(anyVideoStreamObservable)
        val listOfVideoStreams = videoElements.keys.map { it.participant.observeVideo() }
            .toMutableList()
        publisher?.video?.let { listOfVideoStreams.add(it) }
        anyVideoStreamObservable = Observable.combineLatest(listOfVideoStreams) { values ->
            values.any { it as Boolean }
        }.subscribe { anySubHasVideo ->
            adjustCallUiVisibility(anySubHasVideo)
        }
        resources.add(anyVideoStreamObservable)
    }

    fun addPublisherVideoElement(publisher: CallPublisher) {
        this.publisher = publisher
        // The view work is posted so it runs on the UI thread after the container has been
        // measured. The publisher view is sized to the container's current width and height.
        post {
            publisherContainer.removeAllViews()
            // setZOrderMediaOverlay places this surface above the other video surfaces in the
            // window.
            if (publisher.view is SurfaceView) {
                (publisher.view as SurfaceView).setZOrderMediaOverlay(true)
            }

            publisher.view?.layoutParams = ViewGroup.LayoutParams(publisherContainer.width, publisherContainer.height)
            publisherContainer.addView(publisher.view)

            visibility = VISIBLE
        }
        // The publisher container alone is shown or hidden as the publisher's video flag changes.
        // The whole layout stays as it is.
        resources.add(
            publisher.video
                .observeOn(AndroidSchedulers.mainThread()).subscribe { showPublisherView ->
                    publisherContainer.visibility = if (showPublisherView) VISIBLE else GONE
                },
        )
        observeGlobalVideoStatus()
    }

    /**
     * Posts the change because the combined stream is subscribed without a main-thread hop.
     */
    private fun adjustCallUiVisibility(hasVideo: Boolean) {
        post {
            if (hasVideo) {
                visibility = VISIBLE
            } else {
                visibility = GONE
            }
        }
    }

    /**
     * Shows the layout and fades the subscriber container out. Only once the container is
     * transparent does it apply the new margins and size, rebuild options for that size, request a
     * relayout and publish the tiny-mode flag. The relayout later fades the container back in,
     * because its alpha is then 0. Existing params are reused as RelativeLayout params.
     */
    fun updateSubContainerBounds(x: Float, y: Float, width: Float, height: Float) {
        visibility = VISIBLE
        subscriberContainer.fadeOut {
            val layoutParams = if (subscriberContainer.layoutParams == null) {
                LayoutParams(width.toInt(), height.toInt())
            } else {
                subscriberContainer.layoutParams as LayoutParams
            }
            layoutParams.apply {
                leftMargin = x.toInt()
                topMargin = y.toInt()
                this.width = width.toInt()
                this.height = height.toInt()
            }
            subscriberContainer.layoutParams = layoutParams

            createVideoContainerLayoutOptions(layoutParams.width.toFloat(), layoutParams.height.toFloat())

            boundsObservable.onNext(Optional.empty())

            // Tests width alone against the usable screen width. The layout-change listener
            // instead tests both axes against the real screen size.
            tinyModeObservable.onNext(checkTinyMode(width))
        }
    }

    /**
     * With a usable screen width of 1080, any width up to 360 counts as tiny.
     */
    private fun checkTinyMode(width: Float) =
        width <= ScreenUtils.getAppUsableScreenSize(context).x / 3

    /**
     * Sets the ratio range for both normal and big tiles to 0.4 to 0.7 and uses the given
     * container size. Every other setting keeps the Builder default.
     */
    private fun createVideoContainerLayoutOptions(width: Float, height: Float) {
        options =
            applyLayoutOptions(
                VideoContainerLayoutOptions.Builder()
                    .setMinRatio(0.4f)
                    .setMaxRatio(0.7f)
                    .setBigMinRatio(0.4f)
                    .setBigMaxRatio(0.7f)
                    .setContainerWidth(width)
                    .setContainerHeight(height),
            )
    }

    /**
     * Stores the computed tile size in the record, so the record always holds the size from the
     * last relayout.
     */
    private fun updateVideoElement(videoLayoutElement: VideoLayoutElement, width: Float, height: Float) {
        videoLayoutElement.size.width = width
        videoLayoutElement.size.height = height
    }

    /**
     * A positive x or a positive width shows the publisher. The container fades in and then takes
     * the new margins and size, and each child is resized to match. Otherwise the container fades
     * out and only its children are resized, so the container keeps its old margins. For example,
     * (0, 0, 0, 0) takes the fade-out branch, and (0, 0, 120, 160) fades in at the top left.
     */
    fun updatePublisherBounds(x: Float, y: Float, width: Float, height: Float) {
        Logger.d("View", "publisher updatePublisherBounds: $x $y $width $height")
        post {
            if (x > 0f || width > 0f) {
                publisherContainer.fadeIn(300) {
                    // Copies the current size into RelativeLayout params so margins can be set on
                    // them. The margins are then overwritten anyway.
                    val publisherLayoutParams = LayoutParams(publisherContainer.layoutParams)
                    publisherLayoutParams.setMargins(x.toInt(), y.toInt(), 0, 0)
                    publisherLayoutParams.width = width.toInt()
                    publisherLayoutParams.height = height.toInt()
                    publisherContainer.layoutParams = publisherLayoutParams

                    publisherContainer.children.forEach {
                        // Children get FrameLayout params because their parent is a FrameLayout.
                        val layoutParams = FrameLayout.LayoutParams(publisherContainer.layoutParams)
                        layoutParams.width = width.toInt()
                        layoutParams.height = height.toInt()
                        it.layoutParams = layoutParams
                    }
                }
            } else {
                publisherContainer.fadeOut(300) {
                    publisherContainer.children.forEach {
                        val layoutParams = FrameLayout.LayoutParams(publisherContainer.layoutParams)
                        layoutParams.width = width.toInt()
                        layoutParams.height = height.toInt()
                        it.layoutParams = layoutParams
                    }
                }
            }
        }
    }

    /**
     * If the element is pinned, an unpin is emitted first and removal waits 500 ms. That is longer
     * than the 300 ms bounds debounce, so the unpin relayout runs while the element is still
     * present. Otherwise removal is posted with no delay. After removal, a relayout is requested
     * only if any elements remain.
     */
    fun removeVideoElementByPersonId(personId: String) {
        val videoToRemove = videoElements.keys.firstOrNull {
            it.personId == personId
        }
        videoToRemove?.let {
            val pinned = it.pinned
            if (it.pinned) {
                pinObservable.onNext(Pair(false, it.personId))
            }
            postDelayed({
                videoElements.remove(it)
                it.detachItself()
                if (videoElements.isNotEmpty()) {
                    post { boundsObservable.onNext(Optional.empty()) }
                }
            }, if (pinned) 500 else 0)
        }
    }

    /**
     * Returns early for an empty map. Otherwise it lays out every element and allows pinning only
     * when there are at least two.
     */
    private fun updateBounds() {
        if (videoElements.isEmpty()) {
            return
        }
        setDefaultMode()
        canPinObservable.onNext(videoElements.size > 1)
    }

    /**
     * Builds options from the whole layout's size if none exist yet, then asks
     * VideoElementLayoutingUtil for one Bounds per record. Each result is applied by index to the
     * matching record and view, and each view is animated to its rectangle. The subscriber
     * container fades back in if an earlier resize left it transparent.
     */
    private fun setDefaultMode() {
        if (this.options == null) {
            createVideoContainerLayoutOptions(width.toFloat(), height.toFloat())
        }
        val elements = videoElements.values.toTypedArray()
        this.options?.let {
            val calculatedBounds = VideoElementLayoutingUtil.calculateBounds(it, elements)
            calculatedBounds.forEachIndexed { i, bounds ->
                updateVideoElement(videoElements.values.elementAt(i), bounds.width, bounds.height)
                adjustBoundsForDefaultMode(videoElements.keys.elementAt(i), bounds)
            }
            if (subscriberContainer.alpha == 0f) {
                subscriberContainer.fadeIn(400) {}
            }
        }
    }

    /**
     * When the move ends, the element is told its new size in whole pixels.
     */
    private fun adjustBoundsForDefaultMode(
        videoElement: VideoElement,
        bounds: Bounds,
    ) {
        videoElement.animateToBounds(bounds.x, bounds.y, bounds.width, bounds.height) {
            videoElement.updateUi(bounds.width.toInt(), bounds.height.toInt())
        }
    }

    /**
     * Builds the options exactly as the builder was configured and makes no further changes.
     */
    private fun applyLayoutOptions(builder: VideoContainerLayoutOptions.Builder): VideoContainerLayoutOptions =
        builder.build()

    /**
     * Removing the listener, disposing the elements and disposing the subscriptions happen at
     * once. Removing views, emptying the map and detaching from the parent are posted to the UI
     * thread. The pin and bounds pipelines created in init are not recreated afterwards.
     */
    fun clear() {
        subscriberContainer.removeOnLayoutChangeListener(layoutChangeListener)
        videoElements.keys.forEach { it.dispose() }
        resources.clear()
        post {
            removeAllViews()
            videoElements.clear()
            subscriberContainer.removeAllViews()
            publisherContainer.removeAllViews()
            detachItself()
        }
    }

    /**
     * Does nothing when the layout has no parent.
     */
    private fun detachItself() {
        (parent as ViewGroup?)?.removeView(this@MultiVideoElementLayout)
    }

    /**
     * After every layout pass of the subscriber container, publishes whether it is at most a third
     * of the real screen on both axes. The listener is kept in a field so that clear can remove
     * it.
     */
    private fun addLayoutChangeListener(subscriberContainer: RelativeLayout) {
        Logger.d(TAG, "onLayoutChange width: ${subscriberContainer.width} | height: ${subscriberContainer.height}")
        layoutChangeListener =
            OnLayoutChangeListener { _, _, _, _, _, _, _, _, _ ->
                val screenSize = ScreenUtils.getRealScreenSize(context)
                val containerSize = Point(subscriberContainer.width, subscriberContainer.height)

                tinyModeObservable.onNext(isMinimizedMode(screenSize, containerSize))
            }
        subscriberContainer.addOnLayoutChangeListener(layoutChangeListener)
    }

    /**
     * Fades the view out over half the duration, writes the new size and margins into its layout
     * params, and then uses one animator to fade it back in while moving left and top from the old
     * margins to the target. With the default 300 ms, that is a 150 ms fade-out followed by a 300
     * ms fade-and-slide. The callback fires when the second animator ends.
     */
    fun View.animateToBounds(
        x: Float,
        y: Float,
        width: Float,
        height: Float,
        duration: Long = 300L,
        onAnimationEnd: (Any) -> Unit,
    ) {
        // The old margins are read as start values before they are overwritten below, so the
        // slide starts from the previous position.
        val params = if (layoutParams == null) LayoutParams(width.toInt(), height.toInt())
        else layoutParams as LayoutParams
        animate()
            .alpha(0f)
            .setDuration(duration / 2).setListener(object : AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: Animator) {
                    val fadeAnim = PropertyValuesHolder.ofFloat(
                        View.ALPHA,
                        0f,
                        1f,
                    )
                    val leftAnim = PropertyValuesHolder.ofFloat(
                        "left",
                        params.leftMargin.toFloat(),
                        x,
                    )
                    val topAnim = PropertyValuesHolder.ofFloat(
                        "top",
                        params.topMargin.toFloat(),
                        y,
                    )
                    params.apply {
                        this.width = width.toInt()
                        this.height = height.toInt()
                        leftMargin = x.toInt()
                        topMargin = y.toInt()
                    }
                    this@animateToBounds.layoutParams = params
                    val animator =
                        ObjectAnimator.ofPropertyValuesHolder(
                            this@animateToBounds,
                            fadeAnim,
                            leftAnim,
                            topAnim,
                        )
                    animator.interpolator = AccelerateDecelerateInterpolator()
                    animator.addListener(object : AnimatorListenerAdapter() {
                        override fun onAnimationEnd(animation: Animator) {
                            onAnimationEnd(animation)
                        }
                    })
                    animator.duration = duration
                    animator.start()
                }
            })
    }
}
