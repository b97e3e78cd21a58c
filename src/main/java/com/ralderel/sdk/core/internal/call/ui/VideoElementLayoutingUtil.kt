package com.ralderel.sdk.core.internal.call.ui

import com.ralderel.sdk.core.internal.call.model.Bounds
import com.ralderel.sdk.core.internal.call.model.VideoLayoutElement
import kotlin.math.ceil
import kotlin.math.min
import kotlin.math.sqrt

/**
 * Lays the video elements out in an even grid over the container: as many columns as the square
 * root of the count, rounded up, each tile capped by maxWidth/maxHeight and centred in its cell.
 */
internal object VideoElementLayoutingUtil {

    /**
     * One Bounds per element, in the elements' order, relative to the container.
     */
    fun calculateBounds(options: VideoContainerLayoutOptions, elements: Array<VideoLayoutElement>): List<Bounds> {
        if (elements.isEmpty()) return emptyList()
        val cols = ceil(sqrt(elements.size.toDouble())).toInt()
        val rows = ceil(elements.size / cols.toDouble()).toInt()
        val cellWidth = options.containerWidth / cols
        val cellHeight = options.containerHeight / rows
        val width = min(cellWidth, options.maxWidth.toFloat())
        val height = min(cellHeight, options.maxHeight.toFloat())
        return elements.indices.map { i ->
            Bounds(
                (i % cols) * cellWidth + (cellWidth - width) / 2,
                (i / cols) * cellHeight + (cellHeight - height) / 2,
                width,
                height
            )
        }
    }
}
