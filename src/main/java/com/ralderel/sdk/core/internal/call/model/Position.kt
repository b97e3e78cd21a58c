/*
 * Represents a 2D point whose Euclidean distance is computed in Float and then widened to Double,
 * so (0, 0) to (3, 4) gives 5.
 */
package com.ralderel.sdk.core.internal.call.model

import kotlin.math.sqrt

class Position(x: Float, y: Float) : Vector2D(x, y) {
    fun calculateDistance(that: Position): Double {
        val dx = that.x - x
        val dy = that.y - y
        return sqrt(((dx * dx) + (dy * dy)).toDouble())
    }

    public override fun copy() = Position(x, y)

    override fun toString() = "x: ${this.x} y: ${this.y}"
}
