package com.ralderel.sdk.core.internal.call.ui

import com.ralderel.sdk.core.internal.call.model.Bounds
import com.ralderel.sdk.core.internal.call.model.VideoLayoutElement
import com.ralderel.sdk.core.internal.call.ui.VideoContainerLayoutOptions.EBigPosition
import com.ralderel.sdk.core.internal.call.ui.VideoContainerLayoutOptions.EItemAlignment
import kotlin.math.ceil

/**
 * Lays the video elements out in rows over the container. A ratio is width / height. The elements
 * marked big share bigPercentage of the container: beside the small ones when the container is
 * wider than the first big element, else above or below them. Each group takes the grid of columns
 * and rows that gives its elements the largest area within its ratio limits and maximum sizes.
 */
internal object VideoElementLayoutingUtil {

    /**
     * One Bounds per element, in the elements' order, relative to the container.
     */
    fun calculateBounds(options: VideoContainerLayoutOptions, elements: Array<VideoLayoutElement>): List<Bounds> {
        val bounds = arrayOfNulls<Bounds>(elements.size)
        val big = elements.indices.filter { elements[it].big }
        val small = elements.indices.filter { !elements[it].big }
        val width = options.containerWidth
        val height = options.containerHeight
        if (big.isEmpty() || small.isEmpty()) {
            place(elements, elements.indices.toList(), VideoLayoutOptions(options.maxRatio, options.minRatio, options.fixedRatio,
                width, height, options.growShortRows, 0f, 0f, options.alignItems, options.maxWidth, options.maxHeight), bounds)
            return bounds.map { it!! }
        }
        val beside = width / height > ratio(elements[big[0]])
        val bigFirst = when (options.bigPosition) {
            EBigPosition.FIRST -> true
            EBigPosition.LAST -> false
            EBigPosition.FIRST_IF_COLUMN -> beside
            EBigPosition.FIRST_IF_ROW -> !beside
        }
        // The big group's share along the split, then where each group starts
        val bigSize = (if (beside) width else height) * options.bigPercentage
        val smallSize = (if (beside) width else height) - bigSize
        val bigStart = if (bigFirst) 0f else smallSize
        val smallStart = if (bigFirst) bigSize else 0f
        place(elements, big, VideoLayoutOptions(options.bigMaxRatio, options.bigMinRatio, options.bigFixedRatio,
            if (beside) bigSize else width, if (beside) height else bigSize, options.growShortRows,
            if (beside) bigStart else 0f, if (beside) 0f else bigStart, options.bigAlignItems, options.bigMaxWidth, options.bigMaxHeight), bounds)
        place(elements, small, VideoLayoutOptions(options.maxRatio, options.minRatio, options.fixedRatio,
            if (beside) smallSize else width, if (beside) height else smallSize, options.growShortRows,
            if (beside) smallStart else 0f, if (beside) 0f else smallStart, options.smallAlignItems, options.smallMaxWidth, options.smallMaxHeight), bounds)
        return bounds.map { it!! }
    }

    private fun ratio(element: VideoLayoutElement) = element.size.width / element.size.height

    /**
     * Fills bounds at the given indices: rows of the best grid, a short row grown into the spare
     * height when growShortRows is set, the rows aligned within the area as alignItems says.
     */
    private fun place(elements: Array<VideoLayoutElement>, indices: List<Int>, options: VideoLayoutOptions, bounds: Array<Bounds?>) {
        if (indices.isEmpty()) return
        val elementRatios = indices.map { ratio(elements[it]) }
        val dimensions = if (options.fixedRatio) bestDimensions(elementRatios[0], elementRatios[0], options, indices.size)
            else bestDimensions(options.minRatio, options.maxRatio, options, indices.size)
        val rows = elementRatios.chunked(dimensions.targetCols).map { rowRatios ->
            VideoLayoutRow().apply {
                ratios.addAll(if (options.fixedRatio) rowRatios else rowRatios.map { dimensions.ratio })
                height = dimensions.targetHeight
                width = ratios.sum() * height
                if (width > options.containerWidth) {
                    height *= options.containerWidth / width
                    width = options.containerWidth
                }
            }
        }
        var spare = options.containerHeight - rows.map { it.height }.sum()
        if (options.growShortRows) rows.filter { it.width < options.containerWidth }.forEach { row ->
            val grown = minOf(row.height * options.containerWidth / row.width, row.height + spare,
                options.maxHeight.toFloat(), options.maxWidth / row.ratios.max())
            if (grown > row.height) {
                spare -= grown - row.height
                row.width *= grown / row.height
                row.height = grown
            }
        }
        var y = options.offsetTop + align(options.alignItems, options.containerHeight - rows.map { it.height }.sum())
        var i = 0
        rows.forEach { row ->
            var x = options.offsetLeft + align(options.alignItems, options.containerWidth - row.width)
            row.ratios.forEach { ratio ->
                bounds[indices[i++]] = Bounds(x, y, ratio * row.height, row.height)
                x += ratio * row.height
            }
            y += row.height
        }
    }

    /**
     * Tries every column count and keeps the grid whose elements cover the largest area, each
     * element's ratio held within minRatio..maxRatio and its size within maxWidth/maxHeight; of
     * equal areas the grid with fewer empty cells wins.
     */
    private fun bestDimensions(minRatio: Float, maxRatio: Float, options: VideoLayoutOptions, count: Int): VideoContentDimensions {
        var best: VideoContentDimensions? = null
        for (cols in 1..count) {
            val rows = ceil(count / cols.toFloat()).toInt()
            var width = options.containerWidth / cols
            var height = options.containerHeight / rows
            var ratio = width / height
            if (ratio > maxRatio) {
                ratio = maxRatio
                width = height * ratio
            } else if (ratio < minRatio) {
                ratio = minRatio
                height = width / ratio
            }
            if (width > options.maxWidth) {
                width = options.maxWidth.toFloat()
                height = width / ratio
            }
            if (height > options.maxHeight) {
                height = options.maxHeight.toFloat()
                width = height * ratio
            }
            val area = width * height * count
            if (best == null || area > best.maxArea || (area == best.maxArea && cols * rows < best.targetCols * best.targetRows)) {
                best = VideoContentDimensions(area, cols, rows, height, width, ratio)
            }
        }
        return best!!
    }

    private fun align(alignment: EItemAlignment, space: Float) = when (alignment) {
        EItemAlignment.START -> 0f
        EItemAlignment.CENTER -> space / 2
        EItemAlignment.END -> space
    }
}
