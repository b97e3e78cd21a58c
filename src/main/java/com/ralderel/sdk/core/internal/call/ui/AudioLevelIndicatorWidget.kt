/*
 * Draws a five-bar audio meter whose heights follow a smoothed, log-scaled level fed from an
 * RxJava Observable of floats. Each value passes through setAudioLevel, which keeps a decaying
 * peak, maps it into 0..1 and invalidates the view only when that mapped level changes. onDraw
 * then reads the stored level. The caller owns the returned Disposable and stops updates by
 * disposing it.
 */
package com.ralderel.sdk.core.internal.call.ui

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View
import com.ralderel.sdk.core.internal.utils.Logger
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.disposables.Disposable
import kotlin.math.ln
import kotlin.math.max
import kotlin.math.min

class AudioLevelIndicatorWidget : View {

    private val LOG_TAG = "AudioLevelIndicatorWidget"
    private var audioLevel: Float = 0f
    private var movingAverage: Double = 0.0
    private var logLevel: Double = 0.0
    private var spacingBetweenBars: Float = 2.5f
    private var audioBarColor: Int = 0

    constructor(context: Context?, attrs: AttributeSet?) : super(context, attrs) {
        // Makes sure onDraw is called for this view.
        this.setWillNotDraw(false)
    }

    constructor(context: Context) : this(context, null)

    private fun setAudioLevel(value: Float) {
        val raw = value.toDouble()
        // A rise jumps straight to the raw value, while a fall keeps 70% of the old average on
        // each update, e.g. average 1.0 with raw 0.0 gives 0.7, then 0.49.
        if (movingAverage <= raw) {
            movingAverage = raw
        } else {
            movingAverage = movingAverage * 0.7 + raw * 0.3
        }
        // Computes log10(average)/1.5 + 1 clamped to 0..1, so 1.0 maps to 1, 0.1 to about 0.33,
        // and anything at or below 10^-1.5 to 0. ln(0) is negative infinity, which the max clamps
        // to 0.
        setLogLevel(min(max(ln(movingAverage) / ln(10.0) / 1.5 + 1, 0.0), 1.0))
        audioLevel = value
    }

    private fun setLogLevel(value: Double) {
        // Skips the redraw when the level has not changed, e.g. while the level is silent and
        // clamped at 0.
        if (value == logLevel) {
            return
        }
        logLevel = value
        invalidate()
    }

    fun setAudioLevelSource(audioLevelObservable: Observable<Float>): Disposable {
        return subscribeToAudioLevel(audioLevelObservable)
    }

    private fun subscribeToAudioLevel(audioLevelObservable: Observable<Float>): Disposable {
        // An error is logged and ends the subscription, so no further levels arrive after it.
        return audioLevelObservable.subscribe(
            { value -> setAudioLevel(value) },
            { error ->
                Logger.e(
                    LOG_TAG,
                    "Error parsing audio level " + error.message
                )
            }
        )
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val barPaint = Paint()
        barPaint.color = audioBarColor
        barPaint.style = Paint.Style.STROKE
        barPaint.strokeWidth = 6.0f
        barPaint.strokeCap = Paint.Cap.ROUND

        // There are four gaps between five bars, e.g. width 100 gives a usable width of 90 and a
        // barWidth of 18.
        val usableWidth = width - spacingBetweenBars * 4
        val barWidth = usableWidth / 5

        // The outer bars use the level minus 0.3 and minus 0.6, and every height has a floor of
        // 4px, e.g. height 40 at level 0.8 gives 32, 20 and 8.
        val centerHeight = Math.max(4.0f, height.toFloat() * logLevel.toFloat())
        val smallerHeight =
            Math.max(4.0f, height.toFloat() * (logLevel - 0.3).toFloat())
        val smallestHeight =
            Math.max(4.0f, height.toFloat() * (logLevel - 0.6).toFloat())

        // The first bar's x sits half a bar-plus-gap from the left edge, and each later bar moves
        // one full bar-plus-gap to the right.
        var startPos = (barWidth + spacingBetweenBars) / 2.0f
        for (bar in 0..4) {
            var barHeight: Float
            when (bar) {
                0 -> barHeight = smallestHeight
                1 -> barHeight = smallerHeight
                2 -> barHeight = centerHeight
                3 -> barHeight = smallerHeight
                4 -> barHeight = smallestHeight
                else -> return
            }

            val top = (this.height - barHeight) / 2.0f
            val bottom = top + barHeight

            // When the centre bar is at its 4px floor, every bar is drawn as a small circle at its
            // top instead of a line.
            if (centerHeight > 4) {
                canvas.drawLine(startPos, top, startPos, bottom, barPaint)
            } else {
                canvas.drawCircle(startPos, top, 0.5f, barPaint)
            }
            startPos += barWidth + spacingBetweenBars
        }
    }

    /**
     * Scales by screen density and rounds up, while zero stays zero, e.g. 1.3 at density 2 gives
     * 2.6, which becomes 3.
     */
    fun dp(value: Float): Int {
        return if (value == 0f) {
            0
        } else Math.ceil((context.resources.displayMetrics.density * value).toDouble())
            .toInt()
    }

    /**
     * Does not invalidate the view, so the colour shows on the next redraw; until it is set the
     * colour is 0, which is transparent.
     */
    fun setAudioBarColor(audioBarColor: Int) {
        this.audioBarColor = audioBarColor
    }
}
