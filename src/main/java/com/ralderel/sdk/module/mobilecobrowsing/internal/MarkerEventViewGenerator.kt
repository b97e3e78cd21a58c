/*
 * Draws a short pulsing marker overlay on the active activity's window for each marker event. An
 * init subscription keeps activeActivity current. onMarkerEvent cancels the running animation,
 * builds a full-screen pass-through panel holding a MarkerView placed by margins, and plays four
 * 500 ms steps. When the steps end, it waits for a present activity and removes the panel.
 * onMarkerEvent, destroy and the removal block share the instance lock.
 */
package com.ralderel.sdk.module.mobilecobrowsing.internal

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.animation.PropertyValuesHolder
import android.app.Activity
import android.content.Context
import android.graphics.BlurMaskFilter
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.RectF
import android.os.Build
import android.util.DisplayMetrics
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.RelativeLayout
import com.ralderel.sdk.core.R
import com.ralderel.sdk.core.internal.model.DeviceColorStub
import com.ralderel.sdk.core.internal.utils.ApplicationProviderUtil
import com.ralderel.sdk.core.internal.utils.IApplicationStateProvider
import com.ralderel.sdk.core.internal.utils.Logger
import com.ralderel.sdk.module.mobilecobrowsing.internal.model.MarkerEventStub
import io.reactivex.rxjava3.disposables.CompositeDisposable
import io.reactivex.rxjava3.functions.Consumer

class MarkerEventViewGenerator {
    /**
     * Read once, at construction.
     */
    private val applicationStateProvider: IApplicationStateProvider = ApplicationProviderUtil.getApplicationStateProvider()
    private var activeActivity: Activity? = null
    /**
     * Refers only to the latest sequence.
     */
    private var animatorSet: AnimatorSet? = null
    /**
     * Holds the activity subscription and every pending overlay removal.
     */
    private val resources: CompositeDisposable = CompositeDisposable()

    init {
        // Seeded with the current activity, then kept in sync. An absent value clears it, so no
        // marker is added to a paused or destroyed activity's window.
        activeActivity = applicationStateProvider.activeActivityValue
        resources.add(
            applicationStateProvider.activeActivity
                .subscribe { activeActivityOrAbsent ->
                    activeActivity = activeActivityOrAbsent.orElse(null)
                    if (activeActivity == null) {
                        Logger.d("MarkerEventViewGenerator", "animation canceled")
                        // Cancelling ends the sequence early. This runs its end listener, which
                        // queues the overlay's removal.
                        animatorSet?.cancel()
                    }
                }
        )
    }

    @Synchronized
    fun onMarkerEvent(markerEvent: MarkerEventStub) {
        // Cancel also calls onAnimationEnd, so the previous marker is cut short and its removal is
        // queued.
        animatorSet?.cancel()
        // With no activity, the event is dropped.
        val currentActivity = activeActivity ?: return
        val rootLayout = (LayoutInflater.from(currentActivity)
            .inflate(R.layout.marker_overlay_container, null) as RelativeLayout)
        // Full screen, untouchable and unfocusable, so touches pass through to the app underneath.
        val params = WindowManager.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT,
            WindowManager.LayoutParams.TYPE_APPLICATION_PANEL,
            (WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                    or WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                    or WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN),
            PixelFormat.TRANSLUCENT
        )
        // Lets the overlay extend into short-edge display cutouts.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            params.layoutInDisplayCutoutMode =
                WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
        }
        // The view's size is the event size plus the shadow.
        val view = MarkerView(
            rootLayout.context,
            markerEvent.isPoint(),
            markerEvent.getWidth(),
            markerEvent.getHeight(),
            markerEvent.getColor()
        )
        val x: Int
        val y: Int
        // A point marker is centered on its position, an area marker starts at it
        if (markerEvent.isPoint()) {
            // For example, posX 100 with definedWidth 66 gives x = 100 - 33 = 67, which centers
            // the marker including its shadow.
            x = markerEvent.getPosX() - view.definedWidth / 2
            y = markerEvent.getPosY() - view.definedHeight / 2
        } else {
            x = markerEvent.getPosX()
            y = markerEvent.getPosY()
        }

        // Adding the view gives it RelativeLayout.LayoutParams, which the cast below relies on.
        rootLayout.addView(view)
        val lp = view.layoutParams as RelativeLayout.LayoutParams
        lp.width = view.definedWidth
        lp.height = view.definedHeight
        lp.setMargins(x, y, 0, 0)
        currentActivity.windowManager.addView(rootLayout, params)
        // Starting state for the first step: slightly shrunk and invisible.
        view.scaleX = 0.8f
        view.scaleY = 0.8f
        view.alpha = 0f
        // The sequence goes 0.8/0 to 1.2/0.6, then 1/0.5, then 1.2/0.6, then 1/0 (scale/alpha),
        // 2000 ms in all.
        val pulseUp = ObjectAnimator.ofPropertyValuesHolder(
            view,
            PropertyValuesHolder.ofFloat(PROPERTY_SCALE_X, 1.2f),
            PropertyValuesHolder.ofFloat(
                PROPERTY_SCALE_Y, 1.2f
            ),
            PropertyValuesHolder.ofFloat(PROPERTY_ALPHA, 0.6f)
        )
        pulseUp.setDuration(500)
        val settle = ObjectAnimator.ofPropertyValuesHolder(
            view,
            PropertyValuesHolder.ofFloat(PROPERTY_SCALE_X, 1f),
            PropertyValuesHolder.ofFloat(
                PROPERTY_SCALE_Y, 1f
            ),
            PropertyValuesHolder.ofFloat(PROPERTY_ALPHA, 0.5f)
        )
        settle.setDuration(500)
        val pulseUpAgain = ObjectAnimator.ofPropertyValuesHolder(
            view,
            PropertyValuesHolder.ofFloat(PROPERTY_SCALE_X, 1.2f),
            PropertyValuesHolder.ofFloat(
                PROPERTY_SCALE_Y, 1.2f
            ),
            PropertyValuesHolder.ofFloat(PROPERTY_ALPHA, 0.6f)
        )
        pulseUpAgain.setDuration(500)
        val fadeOut = ObjectAnimator.ofPropertyValuesHolder(
            view,
            PropertyValuesHolder.ofFloat(PROPERTY_SCALE_X, 1f),
            PropertyValuesHolder.ofFloat(
                PROPERTY_SCALE_Y, 1f
            ),
            PropertyValuesHolder.ofFloat(PROPERTY_ALPHA, 0f)
        )
        fadeOut.setDuration(500)
        animatorSet = AnimatorSet().apply {
            addListener(
                object : AnimatorListenerAdapter() {
                    // Runs both on normal completion and after a cancel.
                    override fun onAnimationEnd(animation: Animator) {
                        super.onAnimationEnd(animation)
                        // Remove the overlay once an activity is available again
                        resources.add(
                            applicationStateProvider.activeActivity
                                .filter { it.isPresent }
                                .map { it.get() }
                                .take(1)
                                .subscribe(
                                    Consumer { activity: Activity ->
                                        synchronized(this@MarkerEventViewGenerator) {
                                            // The panel is removed through whichever activity is
                                            // present at this point. A container no longer
                                            // attached is only hidden.
                                            if (rootLayout.isAttachedToWindow) {
                                                activity.windowManager.removeView(rootLayout)
                                            } else {
                                                rootLayout.visibility = View.GONE
                                            }
                                        }
                                    }
                                )
                        )
                    }
                }
            )
            playSequentially(
                pulseUp, settle, pulseUpAgain, fadeOut
            )
            start()
        }
    }

    @Synchronized
    fun destroy() {
        // Disposes the activity tracking and any removal still waiting for an activity. After
        // this, activeActivity stays null, so later events are dropped.
        resources.clear()
        activeActivity = null
    }

    private class MarkerView(
        context: Context,
        private val isPoint: Boolean, width: Int, height: Int, color: DeviceColorStub
    ) : View(context) {
        /**
         * 8 dp in pixels, truncated to an Int.
         */
        private val shadowSize: Int

        val definedWidth: Int
        val definedHeight: Int
        private val paint: Paint

        private val innerRect: RectF

        init {
            // Software rendering is needed for BlurMaskFilter to draw.
            setLayerType(LAYER_TYPE_SOFTWARE, null)
            val displayMetrics = context.resources.displayMetrics
            shadowSize = getShadowSize(displayMetrics).toInt()
            // For example, 50 px on a 2.0 density screen gives 16 px of shadow and a definedWidth
            // of 66.
            definedWidth = width + shadowSize
            definedHeight = height + shadowSize

            paint = Paint().apply {
                this.color = color.toInt()
                style = Paint.Style.FILL
                maskFilter = BlurMaskFilter(shadowSize / 2f, BlurMaskFilter.Blur.NORMAL)
            }
            // Inset by half the shadow on each side so the blur stays in bounds. With the numbers
            // above, this spans 8 to 58.
            innerRect =
                RectF(
                    shadowSize / 2f,
                    shadowSize / 2f,
                    definedWidth - shadowSize / 2f,
                    definedHeight - shadowSize / 2f
                )
            id = R.id.marker_overlay
        }

        /**
         * Requests the defined size, limited by the parent's spec.
         */
        override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
            setMeasuredDimension(
                resolveSizeAndState(
                    definedWidth, widthMeasureSpec, 1
                ),
                resolveSizeAndState(
                    definedHeight, heightMeasureSpec, 1
                )
            )
        }

        /**
         * A point uses half the size as radii, giving an ellipse. An area uses shadowSize as its
         * corner radius.
         */
        override fun onDraw(canvas: Canvas) {
            canvas.drawRoundRect(
                innerRect,
                if (isPoint) definedWidth / 2f else shadowSize.toFloat(),
                if (isPoint) definedHeight / 2f else shadowSize.toFloat(),
                paint
            )
        }

        companion object {
            private fun getShadowSize(metrics: DisplayMetrics): Float {
                return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8f, metrics)
            }
        }
    }

    /**
     * ObjectAnimator matches these names to the View's setAlpha, setScaleX and setScaleY.
     */
    companion object {
        private const val PROPERTY_ALPHA = "alpha"
        private const val PROPERTY_SCALE_X = "scaleX"
        private const val PROPERTY_SCALE_Y = "scaleY"
    }
}
