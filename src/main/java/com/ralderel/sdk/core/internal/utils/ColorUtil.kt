/*
 * Normalizes color strings to hex. A string matching the hex pattern is returned as is, an
 * rgba(...) string becomes an #aarrggbb string, and anything else is logged and yields null. It
 * also wraps a device color stub's int value as a Compose Color.
 */
package com.ralderel.sdk.core.internal.utils

import androidx.compose.ui.graphics.Color
import com.ralderel.sdk.core.internal.model.DeviceColorStub
import java.util.IllegalFormatException
import java.util.Objects
import java.util.regex.Pattern

internal object ColorUtil {
    val HEX_PATTERN: Pattern = Pattern.compile("^#(?:[0-9a-fA-F]{3,8})$")
    /**
     * The alpha group needs a decimal point, so "rgba(1,2,3,1)" does not match while
     * "rgba(1,2,3,1.0)" does.
     */
    val RGB_PATTERN: Pattern = Pattern.compile("rgba *\\( *([0-9]+), *([0-9]+), *([0-9]+) *, *([0-9]*\\.[0-9]+) *\\)")

    @JvmStatic
    fun parseColor(colorString: String): String? {
        if(HEX_PATTERN.matcher(colorString).matches()) return colorString
        val matcher = RGB_PATTERN.matcher(colorString)

        return if(matcher.matches()){
            // Parse the alpha value from the rgba color
            val a = Objects.requireNonNull(matcher.group(4)).toFloat() * 255.99f

            try{
                // Parse the color channels and convert them to a hex color code string (alpha first)
                val r = Objects.requireNonNull(matcher.group(1)).toInt()
                val g = Objects.requireNonNull(matcher.group(2)).toInt()
                val b = Objects.requireNonNull(matcher.group(3)).toInt()
                // Example: "rgba(255, 0, 0, 0.5)" gives alpha 0.5 × 255.99 = 127.995, which is
                // truncated to 127, so the result is "#7fff0000".
                String.format("#%02x%02x%02x%02x", a.toInt(), r, g, b)
            }catch (e: IllegalFormatException){
                Logger.e("ColorUtil", "Could not parse color"," ", colorString," ", e.message)
                null
            }
        }else{
            Logger.e("ColorUtil", "Could not parse color. invalid value"," ", colorString)
            null
        }
    }

    fun color(stub: DeviceColorStub): Color{
        return Color(stub.toInt())
    }
}
