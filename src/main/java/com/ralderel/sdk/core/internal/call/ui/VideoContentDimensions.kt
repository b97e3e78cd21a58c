/*
 * Immutable result of a grid fit: area, columns, rows, tile size and ratio.
 */
package com.ralderel.sdk.core.internal.call.ui

class VideoContentDimensions(
        val maxArea: Float,
        val targetCols: Int,
        val targetRows: Int,
        val targetHeight: Float,
        val targetWidth: Float,
        val ratio: Float
)
