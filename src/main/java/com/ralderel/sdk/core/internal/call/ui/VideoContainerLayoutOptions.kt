/*
 * Holds the immutable settings for one tiled video layout. These are the container size, the ratio
 * limits and size caps for ordinary tiles, a separate set of limits for the big tile along with
 * its share and position, and caps and alignment for the small tiles. The constructor is private,
 * so instances come only from Builder. Each setter changes one field and returns the same builder
 * for chaining, and build copies every field into a new instance. Any field that is never set
 * keeps its Builder default.
 */
package com.ralderel.sdk.core.internal.call.ui

class VideoContainerLayoutOptions private constructor(
        val maxRatio: Float,
        val minRatio: Float,
        val fixedRatio: Boolean,
        val containerWidth: Float,
        val containerHeight: Float,
        val maxWidth: Int,
        val maxHeight: Int,
        val growShortRows: Boolean,
         val alignItems: EItemAlignment,
        val bigPercentage: Float,
        val bigMaxRatio: Float,
        val bigMinRatio: Float,
        val bigFixedRatio: Boolean,
        val bigPosition: EBigPosition,
        val bigMaxWidth: Int,
        val bigMaxHeight: Int,
        val bigAlignItems: EItemAlignment,
        val smallMaxWidth: Int,
        val smallMaxHeight: Int,
        val smallAlignItems: EItemAlignment
        ) {

    /**
     * Defaults: ratios between 9/16 (0.5625) and 3/2 (1.5), a 640 by 480 container, no width or
     * height caps, short rows grown, centered alignment, and a big share of 0.8 placed first.
     */
    class Builder {
        /**
         * 3 / 2f is float division and gives 1.5. Written as 3 / 2, it would be integer division
         * and give 1.
         */
        private var maxRatio: Float = 3 / 2f
        private var minRatio: Float = 9f / 16
        private var fixedRatio: Boolean = false
        /**
         * This container size applies unless the size setters are called. MultiVideoElementLayout
         * sets both width and height.
         */
        private var containerWidth: Float = 640f
        private var containerHeight: Float = 480f
        /**
         * Int.MAX_VALUE leaves the dimension uncapped.
         */
        private var maxWidth: Int = Int.MAX_VALUE
        private var maxHeight: Int = Int.MAX_VALUE
        private var growShortRows: Boolean = true
        private var alignItems: EItemAlignment = EItemAlignment.CENTER
        private var bigPercentage: Float = 0.8f
        private var bigMaxRatio: Float = 3 / 2f
        private var bigMinRatio: Float = 9f / 16
        private var bigFixedRatio: Boolean = false
        private var bigPosition: EBigPosition = EBigPosition.FIRST
        private var bigMaxWidth: Int = Int.MAX_VALUE
        private var bigMaxHeight: Int = Int.MAX_VALUE
        private var bigAlignItems: EItemAlignment = EItemAlignment.CENTER
        private var smallMaxWidth: Int = Int.MAX_VALUE
        private var smallMaxHeight: Int = Int.MAX_VALUE
        private var smallAlignItems: EItemAlignment = EItemAlignment.CENTER

        /**
         * Returns a new builder rather than this one, seeded from the given options. Only
         * maxRatio, minRatio, fixedRatio, containerWidth and maxWidth are copied, and every other
         * field takes its default.
         */
        fun from(options: VideoContainerLayoutOptions) : Builder{
            return Builder()
                .setMaxRatio( options.maxRatio)
                .setMinRatio( options.minRatio)
                .setFixedRatio( options.fixedRatio)
                .setContainerWidth( options.containerWidth)
                .setMaxWidth( options.maxWidth)
        }

        /**
         * Arguments are passed by position, so they must stay in the same order as the
         * constructor's parameters.
         */
        fun build(): VideoContainerLayoutOptions =
            VideoContainerLayoutOptions(
                maxRatio,
                minRatio,
                fixedRatio,
                containerWidth,
                containerHeight,
                maxWidth,
                maxHeight,
                growShortRows,
                alignItems,
                bigPercentage,
                bigMaxRatio,
                bigMinRatio,
                bigFixedRatio,
                bigPosition,
                bigMaxWidth,
                bigMaxHeight,
                bigAlignItems,
                smallMaxWidth,
                smallMaxHeight,
                smallAlignItems
            )
        fun setAlignItems(alignItems: EItemAlignment): Builder {
            this.alignItems = alignItems
            return this
        }

        fun setBigAlignItems(bigAlignItems: EItemAlignment): Builder {
            this.bigAlignItems = bigAlignItems
            return this
        }

        fun setBigFixedRatio(bigFixedRatio: Boolean): Builder {
            this.bigFixedRatio = bigFixedRatio
            return this
        }

        fun setBigMaxHeight(bigMaxHeight: Int): Builder {
            this.bigMaxHeight = bigMaxHeight
            return this
        }

        fun setBigMaxRatio(bigMaxRatio: Float): Builder {
            this.bigMaxRatio = bigMaxRatio
            return this
        }

        fun setBigMaxWidth(bigMaxWidth: Int): Builder {
            this.bigMaxWidth = bigMaxWidth
            return this
        }

        fun setBigMinRatio(bigMinRatio: Float): Builder {
            this.bigMinRatio = bigMinRatio
            return this
        }

        /**
         * Stored as a fraction, so the default is 0.8 rather than 80.
         */
        fun setBigPercentage(bigPercentage: Float): Builder {
            this.bigPercentage = bigPercentage
            return this
        }

        fun setBigPosition(bigPosition: EBigPosition): Builder {
            this.bigPosition = bigPosition
            return this
        }

        fun setContainerHeight(containerHeight: Float): Builder {
            this.containerHeight = containerHeight
            return this
        }

        fun setContainerWidth(containerWidth: Float): Builder {
            this.containerWidth = containerWidth
            return this
        }

        fun setFixedRatio(fixedRatio: Boolean): Builder {
            this.fixedRatio = fixedRatio
            return this
        }

        fun setGrowShortRows(growShortRows: Boolean): Builder {
            this.growShortRows = growShortRows
            return this
        }

        fun setMaxHeight(maxHeight: Int): Builder {
            this.maxHeight = maxHeight
            return this
        }

        fun setMaxRatio(maxRatio: Float): Builder {
            this.maxRatio = maxRatio
            return this
        }

        fun setMaxWidth(maxWidth: Int): Builder {
            this.maxWidth = maxWidth
            return this
        }

        fun setMinRatio(minRatio: Float): Builder {
            this.minRatio = minRatio
            return this
        }

        fun setSmallAlignItems(smallAlignItems: EItemAlignment): Builder {
            this.smallAlignItems = smallAlignItems
            return this
        }

        fun setSmallMaxHeight(smallMaxHeight: Int): Builder {
            this.smallMaxHeight = smallMaxHeight
            return this
        }

        fun setSmallMaxWidth(smallMaxWidth: Int): Builder {
            this.smallMaxWidth = smallMaxWidth
            return this
        }





    }
    enum class EItemAlignment {
        CENTER,
        START,
        END;
    }
    enum class EBigPosition {
        FIRST,
        LAST,
        FIRST_IF_COLUMN,
        FIRST_IF_ROW;
    }


}
