/*
 * Draws one line of text in Rubik Medium, centred in a 50dp-high box that is 80% of the screen
 * width, and shrinks the font size in proportion to the text's length once it passes a limit set
 * per type.
 */
package unnamed

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ralderel.sdk.core.R

private const val TEXT_SCALE_REDUCTION_INTERVAL = 0.9f

/**
 * Relies on android.graphics.Color.parseColor, which throws IllegalArgumentException for strings
 * it cannot parse.
 */
val String.color: Color
    get() {
        //Convert String to Compose Color
        return Color(android.graphics.Color.parseColor(this))
    }

@Composable
fun DynamicTextSize(text: String, color: Color, textType: TextType) {
    val configuration = LocalConfiguration.current
    val boxWidth = (configuration.screenWidthDp * 0.8).toInt()

    // Each type pairs a base font size with the character count it fits before shrinking.
    val textSize = when (textType) {
        TextType.Title -> 40.sp to 10
        TextType.Body -> 25.sp to 15
    }

    // Scales by limit over length, so a 20-character Title gets 40sp × 10/20 = 20sp.
    val adjustedTextSize = if (text.length > textSize.second) {
        textSize.first * (textSize.second.toFloat() / text.length)
    } else {
        textSize.first
    }

    Box (
        modifier = Modifier
            .height(50.dp)
            .width(boxWidth.dp),
        contentAlignment = Alignment.Center
    ) {
        Text(
            text = text,
            maxLines = 1,
            style = TextStyle(
                color = color,
                fontSize = adjustedTextSize,
                fontFamily = FontFamily(Font(R.font.rubik_medium)),
            ),
        )
    }
}
