/*
 * Models a mutable rectangle as a Position for the top-left corner and a Size, held in the pair
 * slots a and b. Setters and the inset and crop helpers change the rectangle in place and return
 * it for chaining. The right and bottom edges are derived from position plus size, so assigning
 * them changes only width or height. Call copy before mutating a rectangle that other code also
 * holds.
 */
package com.ralderel.sdk.core.internal.call.model

import kotlin.math.max
import kotlin.math.min

class Bounds(x: Float, y: Float, width: Float, height: Float) :
    Vector2DPair(Position(x, y), Size(width, height)) {

    val x: Float
        get() = position.x
    val y: Float
        get() = position.y
    val position: Position
        get() = this.a as Position
    val size: Size get() = this.b as Size

    val width: Float
        get() = size.width
    val height: Float
        get() = size.height
    var right: Float
        get() = x + width
        set(value) {
            setWidth(value - x)
        }
    var bottom: Float
        get() = y + height
        set(value) {
            setHeight(value - y)
        }
    /**
     * Builds a new Position and leaves this one untouched; for x 10, y 20, width 30 and height 40
     * the result is (40, 60).
     */
    val bottomRight: Position
        get() {
            val output = position.copy()
            output.add(size)
            return output
        }

    fun setPosition(position: Position): Bounds {
        this.a = position
        return this
    }

    fun setSize(size: Size): Bounds {
        this.b = size
        return this
    }

    fun setX(x: Float): Bounds {
        this.position.x = x
        return this
    }

    fun setY(y: Float): Bounds {
        this.position.y = y
        return this
    }

    fun setWidth(width: Float): Bounds {
        this.size.width = width
        return this
    }

    fun setHeight(height: Float): Bounds {
        this.size.height = height
        return this
    }

    /**
     * Moves the top-left corner inward and subtracts both inset sums, so bounds (0, 0, 100, 50)
     * with left 10, right 5, top 2 and bottom 3 become (10, 2, 85, 45); insets larger than the
     * size leave a negative width or height.
     */
    fun shrinkByInsets(insets: Insets): Bounds {
        setX(this.x + insets.left)
        setY(this.y + insets.top)

        setWidth(this.width - insets.horizontalSum)
        setHeight(this.height - insets.verticalSum)
        return this
    }

    fun growByInsets(insets: Insets): Bounds {
        setX(this.x - insets.left)
        setY(this.y - insets.top)

        setWidth(this.width + insets.left + insets.right)
        setHeight(this.height + insets.top + insets.bottom)
        return this
    }

    /**
     * Translates the rectangle so its coordinates become relative to the given origin, e.g. x 30
     * minus an origin x of 10 gives 20; the size is unchanged.
     */
    fun subtractPosition(position: Position): Bounds {
        this.position.subtractX(position.x)
        this.position.subtractY(position.y)
        return this
    }

    fun cropTo(bounds: Bounds): Bounds {
        // All edges are computed from the original values before any of them is changed
        val newX = min(max(x, bounds.x), bounds.right)
        val newRight = min(max(right, bounds.x), bounds.right)
        val newY = min(max(y, bounds.y), bounds.bottom)
        val newBottom = min(max(bottom, bounds.y), bounds.bottom)
        // setX must run before right is assigned, because the right setter derives width from the
        // current x; for example, cropping (-10, 0, 50, 20) to (0, 0, 30, 30) gives x 0 and width
        // 30.
        setX(newX)
        this.right = newRight
        setY(newY)
        this.bottom = newBottom
        return this
    }

    operator fun contains(position: Position): Boolean {
        val positionX = position.x
        val positionY = position.y
        // Ordering the edges first lets rectangles with a negative width or height still test
        // correctly; points on any edge count as inside.
        val minX = min(this.x, this.right)
        val maxX = max(this.x, this.right)
        val minY = min(this.y, this.bottom)
        val maxY = max(this.y, this.bottom)
        return minX <= positionX && positionX <= maxX && positionY >= minY && positionY <= maxY
    }

    override fun toString(): String {
        return "x: ${this.x} y: ${this.y} width: ${this.width} height: ${this.height}"
    }

    public override fun copy(): Bounds {
        return Bounds(this.x, this.y, this.width, this.height)
    }

    companion object {
        fun fromSizeAndInsets(size: Size, insets: Insets): Bounds = Bounds(
            insets.left,
            insets.top,
            size.width - insets.left - insets.right,
            size.height - insets.top - insets.bottom
        )

        fun fromPositionAndSize(position: Position, size: Size): Bounds =
            Bounds(position.x, position.y, size.width, size.height)
    }
}
