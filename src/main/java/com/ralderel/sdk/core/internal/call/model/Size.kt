/*
 * Width and height are stored in Vector2D's x and y. The subtract overrides only narrow the return
 * type to Size; the casts hold because the base methods return this.
 */
package com.ralderel.sdk.core.internal.call.model

class Size(width: Float, height: Float) : Vector2D(width, height) {
    var width: Float
        get() = this.x
        set(value) {
            this.x = value
        }
    var height: Float
        get() = this.y
        set(value) {
            this.y = value
        }

    public override fun subtract(x: Float, y: Float): Size = super.subtract(x, y) as Size

    public override fun subtractX(value: Float): Size = super.subtractX(value) as Size

    public override fun subtractY(value: Float): Size = super.subtractY(value) as Size

    public override fun copy(): Size = Size(x, y)

    override fun toString() = "$width, $height"
}
