/*
 * Draws one participant's overlay inside a video tile: a centred circular avatar that appears and
 * disappears on a flag, and a status bar at the bottom left with a mic indicator, the name, and a
 * pin button that animates in and out. VideoElementUi reads the tile size from the status's
 * dpViewSize pair (width first, height second, in dp). From that size it derives the bar height
 * and the avatar diameter, and turns the bar height into a font size for
 * VideoElementStatusIndicator. All observed state comes from the same VideoElementStatus holders,
 * so mutating their values from outside is what drives recomposition; the preview sets them before
 * composing.
 */
package com.ralderel.sdk.core.internal.call.ui

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.expandHorizontally
import androidx.compose.animation.shrinkHorizontally
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Icon
import androidx.compose.material.IconButton
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.vectorResource
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.compose.ui.zIndex

import coil.compose.rememberAsyncImagePainter

import com.ralderel.sdk.core.R
import com.ralderel.sdk.core.internal.call.model.CallUiProperties
import com.ralderel.sdk.core.internal.utils.ScreenUtils

import unnamed.color

import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

/**
 * Lays out the tile at the exact dpViewSize and stacks the avatar in the centre with the status
 * bar above it on the z axis; the caller's modifier goes to the status bar, not to the outer box.
 */
@Composable
internal fun VideoElementUi(
    modifier: Modifier = Modifier,
    videoElementStatus: VideoElementStatus,
    callUiProperties: CallUiProperties,
    onPinClicked: () -> Unit,
) {
    // Each state holder is remembered once with no key, so later recompositions keep reading the
    // holders taken from the first status passed in.
    val showAvatar = remember { videoElementStatus.showAvatar }
    val initials = remember { videoElementStatus.initials }
    val url = remember { videoElementStatus.avatarUrl }
    val viewSize = remember { videoElementStatus.dpViewSize }
    val avatarColor = remember { videoElementStatus.avatarColor }

    // The bar width is 60% of the tile width, and its height is 7% of the tile height clamped to
    // 40..60 dp. For a 400x250 tile, 0.07*250 = 17.5 is raised to 40 dp and the width is 240 dp; a
    // 1000 dp tall tile gives 70, which is capped at 60.
    val barSize by remember {
        derivedStateOf {
            val height =
                max(40f, min(0.07 * abs(viewSize.value.second), 60.0).toFloat()).dp
            Pair((viewSize.value.first * 0.6).toFloat().dp, height)
        }
    }

    // A landscape tile uses 20% of its width and any other tile uses 10% of its height, so 400x250
    // gives 80 dp and 250x400 gives 40 dp; a square tile takes the else branch.
    val avatarSize by remember {
        derivedStateOf {
            if (viewSize.value.first > viewSize.value.second) {
                (viewSize.value.first * 0.2).toFloat().dp
            } else {
                (viewSize.value.second * 0.1).toFloat().dp
            }
        }
    }

    Box(
        modifier = Modifier
            .width(viewSize.value.first.dp)
            .height(viewSize.value.second.dp)
    ) {
        AnimatedVisibility(
            visible = showAvatar.value,
            modifier = Modifier.align(Alignment.Center)
        ) {
            CircleAvatar(
                Modifier.size(avatarSize),
                name = initials.value,
                url = url.value,
                size = avatarSize,
                backgroundColor = avatarColor.value.color
            )
        }

        // The bar height is never below 40 dp, so half of it is at least 20, and min(..., 18)
        // therefore always yields 18 here.
        VideoElementStatusIndicator(
            modifier = modifier
                .height(barSize.second)
                .fillMaxWidth(0.5f)
                .zIndex(2f)
                .align(Alignment.BottomStart)
                .alpha(0.8f),
            videoElementStatus = videoElementStatus,
            callUiProperties = callUiProperties,
            fontSize = min(barSize.second.value.toInt() / 2, 18),
            onPinClicked = { onPinClicked() }
        )
    }
}

/**
 * Fills a circle with the background colour and shows either the image loaded from the url or the
 * initials text on top of it.
 */
@Composable
internal fun CircleAvatar(
    modifier: Modifier,
    name: String,
    url: String,
    size: Dp = 18.dp,
    backgroundColor: Color
) {
    // The text colour is black or white to contrast with the background, and it is recomputed only
    // when the background colour changes.
    val textColor = remember(backgroundColor) {
        if (ScreenUtils.isColorDark(backgroundColor.toArgb())) Color.White else Color.Black
    }

    Box(
        modifier.background(backgroundColor, CircleShape)
    ) {
        // Any non-empty url is loaded asynchronously through Coil; an empty url falls back to the
        // name text.
        if (url.isNotEmpty()) {
            val painter =
                rememberAsyncImagePainter(model = url)
            // FillBounds stretches the image to the box without keeping its aspect ratio, and clip
            // makes it round; the circle background stays visible behind it while it loads.
            Image(
                modifier = Modifier
                    .fillMaxSize()
                    .background(backgroundColor, CircleShape)
                    .clip(CircleShape),
                painter = painter,
                contentDescription = "avatar",
                contentScale = ContentScale.FillBounds,
            )
        } else {
            // The font size is half the diameter, so an 80 dp avatar gets 40 sp text.
            Text(
                modifier = Modifier.align(Alignment.Center),
                text = name,
                color = textColor,
                fontSize = (size.value / 2).sp,
                fontFamily = FontFamily(Font(R.font.rubik_medium)),
            )
        }
    }
}

/**
 * Builds the name label and pin button along the bottom edge of the bar area, with the whole row
 * hidden while tinyMode is true.
 */
@Composable
internal fun VideoElementStatusIndicator(
    modifier: Modifier = Modifier,
    videoElementStatus: VideoElementStatus,
    callUiProperties: CallUiProperties,
    fontSize: Int = 15,
    onPinClicked: () -> Unit
) {
    val name = remember { videoElementStatus.nameState }
    val audioEnabled = remember { videoElementStatus.audioEnabled }
    val isBig = remember { videoElementStatus.isBig }
    val tinyMode = remember { videoElementStatus.tinyMode }
    val pinVisible = remember { videoElementStatus.pinVisibleState }
    val viewSize = remember { videoElementStatus.dpViewSize }
    val audioLevelView = remember { videoElementStatus.audioLevelIndicatorView }

    AnimatedVisibility(
        visible = !tinyMode.value,
        modifier = modifier.background(Color.Transparent),
    ) {
        Row(
            Modifier.padding(horizontal = 4.dp, vertical = 4.dp).fillMaxSize(),
            verticalAlignment = Alignment.Bottom
        )
        {
            // The label box takes half the bar height and only as much width as the mic icon and
            // name need.
            Box(
                modifier = Modifier.fillMaxHeight(0.5f)
                    .wrapContentWidth()
                    .align(Alignment.Bottom)
                    .background(
                        Color(callUiProperties.videoLabelBackgroundColor),
                        RoundedCornerShape(4.dp)
                    )
            ) {
                Row(
                    modifier = Modifier.align(Alignment.Center).wrapContentWidth(),
                    verticalAlignment = Alignment.Top
                )
                {
                    if (audioEnabled.value) {
                        // The factory runs only when the view is first created. It reuses the
                        // status's audio level widget if one is set, and otherwise builds a new
                        // one that is not stored back into the status. Changing
                        // audioLevelView.value later does not swap the view while this branch
                        // stays composed.
                        AndroidView(factory = { context ->
                            audioLevelView.value ?: AudioLevelIndicatorWidget(
                                context
                            )
                        },
                            modifier = Modifier.aspectRatio(0.8f, true)
                                .padding(start = 4.dp, top = 4.dp)
                                .align(Alignment.Bottom)
                        )
                    } else {
                        Icon(
                            ImageVector.vectorResource(R.drawable.ic_microphone_off),
                            "muted",
                            Modifier.aspectRatio(0.8f, true).padding(start = 4.dp)
                                .align(Alignment.CenterVertically),
                            tint = Color(callUiProperties.videoLabelForegroundColor)
                        )
                    }
                    Spacer(Modifier.width(4.dp))
                    // The text is 0.7 of the passed font size, so the usual 18 becomes 12.6 sp,
                    // and it is kept to one line.
                    Text(
                        text = name.value,
                        color = Color(callUiProperties.videoLabelForegroundColor),
                        fontFamily = FontFamily(Font(R.font.rubik_medium)),
                        modifier = Modifier.padding(end = 4.dp).align(Alignment.CenterVertically),
                        fontSize = (fontSize * 0.7).toFloat().sp,
                        maxLines = 1,
                    )
                }
            }
            Spacer(Modifier.width(4.dp))

            // initial width in pixels of the pin button while it expands
            val pinInitialWidth = with(LocalDensity.current) { (viewSize.value.first * 0.1).toFloat().dp.toPx().toInt() }

            // On entry the button grows from pinInitialWidth px, which is 10% of the tile width
            // converted from dp; a 400 dp tile gives 40 dp, or 80 px at density 2. On exit it
            // shrinks toward its end edge down to zero width.
            AnimatedVisibility(
                visible = pinVisible.value,
                modifier = Modifier.align(Alignment.Bottom),
                enter = expandHorizontally(initialWidth = { pinInitialWidth }),
                exit = shrinkHorizontally(shrinkTowards = Alignment.End, targetWidth = { 0 })
            ) {
                // The button is a square whose side is half the bar height, so its top lines up
                // with the label box beside it.
                Column(
                    modifier = Modifier.fillMaxHeight(0.5f)
                        .aspectRatio(1f, true)
                        .align(Alignment.Bottom)
                        .background(
                            Color(callUiProperties.videoLabelBackgroundColor),
                            RoundedCornerShape(4.dp)
                        )
                ) {
                    IconButton(onClick = onPinClicked, modifier = Modifier)
                    {
                        // A big tile shows the unpin icon and any other tile shows the pin icon;
                        // onPinClicked itself receives no state.
                        val pinIcon =
                            if (isBig.value) R.drawable.ic_unpin else R.drawable.ic_pin
                        Icon(
                            ImageVector.vectorResource(pinIcon),
                            "pin state",
                            Modifier.fillMaxWidth(0.5f).fillMaxHeight(0.5f),
                            tint = Color(callUiProperties.videoLabelForegroundColor)
                        )
                    }
                }
            }
        }
    }
}

/**
 * Shows the full tile with sample values, with the status fields set before VideoElementUi first
 * reads them.
 */
@Preview
@Composable
internal fun PreviewVideoElementStatusIndicator() {
    val status = VideoElementStatus()
    status.nameState.value = "asdsadsadsadLD"
    status.pinVisibleState.value = true
    // A 400x250 size gives an 80 dp avatar, a 240x40 dp bar, and an 18 font size.
    status.dpViewSize.value = Pair(400, 250)
    status.audioEnabled.value = false
    status.showAvatar.value = true
    VideoElementUi(
        modifier = Modifier,
        videoElementStatus = status,
        callUiProperties = CallUiProperties(),
        onPinClicked = {}
    )
}
