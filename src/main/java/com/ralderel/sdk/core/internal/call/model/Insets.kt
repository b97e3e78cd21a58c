/*
 * Stores four edge insets as two Positions, with left and top in slot a and right and bottom in
 * slot b; x holds the horizontal edge and y the vertical one.
 */
package com.ralderel.sdk.core.internal.call.model

/**
 * Parameters run top, left, right, bottom, so Insets(1, 2, 3, 4) has left 2 and bottom 4.
 */
class Insets(top: Float, left: Float, right: Float, bottom: Float) :
    Vector2DPair(Position(left, top), Position(right, bottom)) {
    val topLeft get() = this.a

    val bottomRight get() = this.b

    var top: Float get() = topLeft!!.y; set(value) { topLeft!!.y = value }
    var left: Float get() = topLeft!!.x; set(value) { topLeft!!.x = value }
    var right: Float get() = bottomRight!!.x; set(value) { bottomRight!!.x = value }
    var bottom: Float get() = bottomRight!!.y; set(value) { bottomRight!!.y = value }

    override fun copy(): Insets = Insets(this.top, this.left, this.right, this.bottom)

    override fun max(that: Vector2DPair): Insets = super.max(that) as Insets

    override fun toString() = "top: ${this.top} left: ${this.left} right: ${this.right} bottom: ${this.bottom}"

    /**
     * Bounds subtracts these sums from its width and height when shrinking.
     */
    val horizontalSum: Float get() = this.let { it.left + it.right }
    val verticalSum: Float get() = this.let { it.top + it.bottom }
}
