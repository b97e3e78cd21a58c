/*
 * A LinearLayout that draws the indicator in a ComposeView and shows a popup menu below it when
 * toggled. The init block inflates the container, sets the Compose content and builds the popup,
 * so popupWindow is ready before toggleExpandState can run. The collapsed flag is shared by
 * toggleExpandState and the popup's dismiss listener. Clicking the popup invokes onMenuItemClicked
 * and closes the popup.
 */
package com.ralderel.sdk.module.mobilecobrowsing.internal.cbindicator.ui

import android.content.Context
import android.view.Gravity
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.PopupWindow
import android.widget.TextView
import androidx.compose.ui.platform.ComposeView
import androidx.core.graphics.drawable.toDrawable
import androidx.core.widget.PopupWindowCompat
import com.ralderel.sdk.core.internal.model.MobileCoBrowsingIndicatorConfiguration
import com.ralderel.sdk.module.mobilecobrowsing.R

internal class CoBrowsingIndicator(
    context: Context,
    private val mobileCoBrowsingIndicatorConfiguration: MobileCoBrowsingIndicatorConfiguration,
    val onMenuItemClicked: () -> Unit,
) : LinearLayout(context) {
    /**
     * Starts true, so the first toggle shows the popup.
     */
    private var collapsed: Boolean = true

    var composeView: ComposeView
    private lateinit var popupWindow: PopupWindow

    init {
        // Passing this as root attaches the inflated children here, so the next findViewById can
        // find compose_view.
        LayoutInflater.from(this.context).inflate(R.layout.indicator_container, this)
        composeView = findViewById(R.id.compose_view)
        composeView.setContent {
            CobrowsingIndicator(this.context, mobileCoBrowsingIndicatorConfiguration)
        }

        createPopup()
    }

    fun toggleExpandState() {
        collapsed = !collapsed
        // run executes the block at once on the calling thread, with the Looper as receiver.
        context.mainLooper.run {
            if (collapsed) {
                popupWindow.dismiss()
            } else {
                // Anchored below composeView with zero offsets and centered gravity.
                PopupWindowCompat.showAsDropDown(
                    popupWindow,
                    composeView,
                    0,
                    0,
                    Gravity.CENTER,
                )
                popupWindow.update()
            }
        }
    }

    private fun createPopup() {
        val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val popupView = inflater.inflate(R.layout.popup_window, null)
        // A click anywhere on the popup fires the callback and then dismisses, which also resets
        // collapsed.
        popupView.setOnClickListener {
            onMenuItemClicked()
            popupWindow.dismiss()
        }
        // Nullable lookup: if the layout has no such button, its text and color are skipped.
        val cobrowseButton = popupView.findViewById<TextView?>(R.id.cobrowsing_button)
        cobrowseButton?.let {
            it.text = mobileCoBrowsingIndicatorConfiguration.actionStop
        }
        cobrowseButton?.setTextColor(
            mobileCoBrowsingIndicatorConfiguration.mobileCoBrowsingPopUpMenuTextColor.toInt(),
        )
        popupView.background =
            mobileCoBrowsingIndicatorConfiguration.mobileCoBrowsingPopUpMenuBackgroundColor
                .toInt()
                .toDrawable()

        // The trailing true makes the popup focusable.
        popupWindow = PopupWindow(popupView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true)

        popupWindow.elevation = 10f

        // Keeps collapsed in sync when the popup closes other than through toggleExpandState, so
        // the next toggle shows it again.
        popupWindow.setOnDismissListener {
            collapsed = true
        }
    }
}
