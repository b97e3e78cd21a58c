/*
 * Carries the fixed inputs for laying out video tiles in a container: aspect-ratio bounds, whether
 * the ratio is fixed, container size, offsets, item alignment, size caps, and whether short rows
 * grow.
 */
package com.ralderel.sdk.core.internal.call.ui

import com.ralderel.sdk.core.internal.call.ui.VideoContainerLayoutOptions.EItemAlignment
import java.util.Optional

/**
 * The class takes eleven constructor parameters, so the long-parameter-list warning is suppressed
 * here.
 */
@Suppress("LongParameterList")
internal class VideoLayoutOptions(
    val maxRatio: Float,
    val minRatio: Float,
    val fixedRatio: Boolean,
    val containerWidth: Float,
    val containerHeight: Float,
    val growShortRows: Boolean,
    offsetLeft: Float,
    offsetTop: Float,
    alignItems: EItemAlignment,
    maxWidth: Int,
    maxHeight: Int
) {
    val offsetLeft: Float = Optional.ofNullable(offsetLeft).orElse(0f)
    val offsetTop: Float = Optional.ofNullable(offsetTop).orElse(0f)
    val alignItems: EItemAlignment = Optional.ofNullable(alignItems).orElse(EItemAlignment.CENTER)
    val maxWidth: Int = Optional.ofNullable(maxWidth).orElse(Int.MAX_VALUE)
    val maxHeight: Int = Optional.ofNullable(maxHeight).orElse(Int.MAX_VALUE)
}
