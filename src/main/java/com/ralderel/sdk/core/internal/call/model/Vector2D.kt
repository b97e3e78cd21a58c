/*
 * Implements a mutable 2D vector whose arithmetic helpers change it in place and return this for
 * chaining, so callers that need the old value must copy first. Position and Size build on it.
 * Equality compares both components and requires the exact same runtime class.
 */
package com.ralderel.sdk.core.internal.call.model

open class Vector2D(x: Float, y: Float) {
    /**
     * The setter always stores the new value but calls applyY only when isEqual reports a change.
     */
    var y: Float = y
        set(value) {
            val oldValue = field
            val didChange = !isEqual(oldValue, value)
            field = value
            if (didChange) applyY(value, oldValue)
        }

    var x: Float = x
        set(value) {
            val oldValue = field
            val didChange = !isEqual(oldValue, value)
            field = value
            if (didChange) {
                applyX(value, oldValue)
            }
        }

    fun addX(value: Float) = this.apply { this.x += value }

    fun addY(value: Float) = this.apply { this.y += value }

    open fun subtractX(value: Float) = this.apply { this.x -= value }

    open fun subtractY(value: Float) = this.apply { this.y -= value }

    open fun subtract(x: Float, y: Float) = this.apply {
        this.x -= x
        this.y -= y
    }

    /**
     * Clamps each component down to the matching component of that, never raising it; (5, 8)
     * truncated to (6, 3) becomes (5, 3).
     */
    fun truncateTo(that: Vector2D): Vector2D {
        if (x > that.x) {
            x = that.x
        }
        if (y > that.y) {
            y = that.y
        }
        return this
    }

    /**
     * A null argument throws NullPointerException through !!, whereas max and min below ignore
     * null.
     */
    fun add(that: Vector2D?) = this.apply {
        x += that!!.x
        y += that.y
    }

    fun subtract(that: Vector2D?) = this.apply {
        x -= that!!.x
        y -= that.y
    }

    fun multiply(factor: Float) = this.apply {
        x *= factor
        y *= factor
    }

    /**
     * Float division by zero yields infinity or NaN instead of throwing.
     */
    fun divide(factor: Float) = this.apply {
        x /= factor
        y /= factor
    }

    fun max(that: Vector2D?) = this.apply {
        that?.let {
            x = maxOf(x, that.x)
            y = maxOf(y, that.y)
        }
    }

    fun min(that: Vector2D?) = this.apply {
        that?.let {
            x = minOf(x, that.x)
            y = minOf(y, that.y)
        }
    }

    /**
     * Combines both component hashes, consistent with equals comparing x and y.
     */
    override fun hashCode(): Int {
        var result = 1
        result = 31 * result + x.hashCode()
        result = 31 * result + y.hashCode()
        return result
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) {
            return true
        }
        if (other == null) {
            return false
        }
        // Requiring the same runtime class keeps Position(1, 2) and Size(1, 2) unequal.
        if (javaClass != other.javaClass) {
            return false
        }
        val castedOther = other as Vector2D
        if (x == castedOther.x) {
            return if (y == castedOther.y) {
                true
            } else false
        }
        return false
    }

    protected fun applyY(newValue: Float?, oldValue: Float?) {}

    protected fun applyX(newValue: Float?, oldValue: Float?) {}

    open fun copy(): Vector2D {
        return Vector2D(x, y)
    }

    override fun toString(): String {
        return "x: $x y: $y"
    }

    companion object {
        const val PROPERTY_X = "x"
        const val PROPERTY_Y = "y"
        /**
         * Returns true for identical references or two nulls, and otherwise falls back to ==.
         */
        fun isEqual(a: Any?, b: Any?): Boolean {
            return when {
                a === b -> true
                a == null && b == null -> true
                a == null && b != null -> false
                a != null && b == null -> a == b
                else -> a == b
            }
        }
    }
}
