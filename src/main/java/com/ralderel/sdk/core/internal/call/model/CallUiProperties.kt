/*
 * Mutable color ints for call UI parts, parsed from hex string defaults at construction.
 */
package com.ralderel.sdk.core.internal.call.model

import android.graphics.Color

class CallUiProperties {
    var audioBarColor = Color.parseColor("#00cc66")
    var videoLabelForegroundColor = Color.parseColor("#FFFFFF")
    var videoBackgroundColor = Color.parseColor("#66000000")
    var videoLabelBackgroundColor = Color.parseColor("#CC000000")
}
