package com.ralderel.sdk.module.mobilecobrowsing.internal.screenshot

import android.annotation.SuppressLint
import android.app.Activity
import android.view.View
import android.view.WindowManager
import com.ralderel.sdk.core.internal.utils.Logger

/**
 * Reads the window roots of the process from WindowManagerGlobal by reflection.
 */
internal object FieldHelper {

    private const val TAG = "FieldHelper"

    /**
     * The activity's own window and the dialogs and panels attached to it, in the order they were
     * added (bottom first). Falls back to the decor view alone when the roots cannot be read.
     */
    @SuppressLint("PrivateApi")
    fun getRootViews(activity: Activity): List<RootViewInfo> {
        val decorView = activity.window.decorView
        val appToken = activity.window.attributes.token
        val roots = try {
            val globalClass = Class.forName("android.view.WindowManagerGlobal")
            val global = globalClass.getMethod("getInstance").invoke(null)
            val views = readField(globalClass, global, "mViews") as List<*>
            val params = readField(globalClass, global, "mParams") as List<*>
            views.indices.mapNotNull { i ->
                val view = views[i] as? View ?: return@mapNotNull null
                val layoutParams = params.getOrNull(i) as? WindowManager.LayoutParams
                val token = layoutParams?.token
                if (view === decorView || (token != null && (token === appToken || token === decorView.windowToken))) {
                    RootViewInfo(view, layoutParams)
                } else {
                    null
                }
            }
        } catch (e: ReflectiveOperationException) {
            Logger.e(TAG, "Could not read the window roots", e)
            emptyList()
        }
        return roots.ifEmpty { listOf(RootViewInfo(decorView, activity.window.attributes)) }
    }

    private fun readField(owner: Class<*>, instance: Any?, name: String): Any? {
        val field = owner.getDeclaredField(name)
        field.isAccessible = true
        return field.get(instance)
    }
}
