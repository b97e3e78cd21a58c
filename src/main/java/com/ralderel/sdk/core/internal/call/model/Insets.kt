package com.ralderel.sdk.core.internal.call.model

/**
 * Constructor order is top, left, right, bottom, so positional callers must follow it.
 */
class Insets(top: Float, left: Float, right: Float, bottom: Float) :
    Vector2DPair(Position(left, top), Position(right, bottom)) {
    val tL get() = this.a

    val bR get() = this.b

    var top: Float get() = tL!!.y; set(value) { tL!!.y = value }
    var left: Float get() = tL!!.x; set(value) { tL!!.x = value }
    var right: Float get() = bR!!.x; set(value) { bR!!.x = value }
    var bottom: Float get() = bR!!.y; set(value) { bR!!.y = value }

    override fun copy(): Insets = Insets(this.top, this.left, this.right, this.bottom)

    override fun max(that: Vector2DPair): Insets = super.max(that) as Insets

    override fun toString() = "top: ${this.top} left: ${this.left} right: ${this.right} bottom: ${this.bottom}"

    val horizontalSum: Float get() = this.let { it.left + it.right }
    val verticalSum: Float get() = this.let { it.top + it.bottom }
}
