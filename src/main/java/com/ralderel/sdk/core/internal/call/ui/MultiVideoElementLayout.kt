package com.ralderel.sdk.core.internal.call.ui

import android.animation.Animator
import android.animation.ValueAnimator
import android.view.View
import android.view.ViewGroup
import android.view.animation.AccelerateDecelerateInterpolator

/**
 * Milliseconds, as passed to ValueAnimator duration.
 */
private const val DEFAULT_ANIMATION_DURATION = 300L
/**
 * Animates alpha from 0 to 1. The callback gets the view's current layout params and runs before
 * the view is set VISIBLE.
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
 * Animates alpha from 1 to 0. Visibility is never changed here, so hiding or removing the view is
 * left to onAnimationEnd.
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
