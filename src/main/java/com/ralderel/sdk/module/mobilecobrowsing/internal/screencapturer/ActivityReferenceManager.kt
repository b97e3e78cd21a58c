/*
 * Holds an activity only weakly and hands it back only while it is still alive, being neither
 * finishing nor destroyed.
 */
package com.ralderel.sdk.module.mobilecobrowsing.internal.screencapturer

import android.app.Activity

import java.lang.ref.WeakReference

class ActivityReferenceManager {

    private var activity: WeakReference<Activity>? = null

    fun setActivity(activity: Activity) {
        this.activity = WeakReference(activity)
    }

    val validatedActivity: Activity?
        get() {
            // Null if no activity was set, it was garbage collected, or it is finishing or
            // destroyed.
            return activity?.get()?.takeIf { isActivityValid(it) }
        }

    private fun isActivityValid(activity: Activity?): Boolean {
        return if (activity == null) false else !activity.isFinishing && !activity.isDestroyed
    }
}
