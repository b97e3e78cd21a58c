package com.ralderel.sdk.core.internal.call.model

/**
 * Constructor order is top, left, right, bottom, so positional callers must follow it.
 */
class Insets(var top: Float, var left: Float, var right: Float, var bottom: Float) :
    Vector2DPair(null, null) {
    val tL get() = this.a

    val bR get() = this.b

    override fun copy(): Insets = Insets(this.top, this.left, this.right, this.bottom)

    override fun max(that: Vector2DPair): Insets = super.max(that) as Insets

    override fun toString() = "top: ${this.top} left: ${this.left} right: ${this.right} bottom: ${this.bottom}"

    val horizontalSum: Float get() = this.let { it.left + it.right }
    val verticalSum: Float get() = this.let { it.top + it.bottom }
}
