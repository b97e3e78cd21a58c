/*
 * Holds two nullable Vector2D values, a and b, and applies each arithmetic operation to both at
 * once, returning this pair so calls can be chained. Setting either property first compares the
 * old and new value with Vector2D.isEqual and calls the matching protected apply method only when
 * they differ. Equality and hashing depend on the exact class and on both vectors.
 */
package com.ralderel.sdk.core.internal.call.model

open class Vector2DPair(a: Vector2D?, b: Vector2D?) {

    var a: Vector2D? = a
        set(value) {
            val doApply = !Vector2D.isEqual(field, value)
            field = value
            if(doApply) applyA(field, value)
        }

    var b: Vector2D? = b
        set(value) {
            val doApply = !Vector2D.isEqual(field, value)
            field = value
            if(doApply) applyB(field, value)
        }

    init {
        this.a = a
        this.b = b
    }

    /**
     * Throws NullPointerException when a or b is null.
     */
    open fun copy(): Any = Vector2DPair(a = a!!.copy(), b = b!!.copy())

    // The operations below mutate the held vectors in place.
    fun add(that: Vector2DPair) = apply {
        // Both vectors of this pair must be non-null or the !! throws, while the other pair's
        // vectors are handed on as they are, null or not.
        a!!.add(that.a)
        b!!.add(that.b)
    }

    fun subtract(that: Vector2DPair) = apply {
        a!!.subtract(that.a)
        b!!.subtract(that.b)
    }

    fun multiply(factor: Float) = apply {
        a!!.multiply(factor)
        b!!.multiply(factor)
    }

    open fun max(that: Vector2DPair) = apply {
        a!!.max(that.a)
        b!!.max(that.b)
    }

    fun min(that: Vector2DPair) = apply {
        a!!.min(that.a)
        b!!.min(that.b)
    }

    override fun hashCode(): Int {
        var result = 1
        // In Kotlin, hashCode on a null reference gives 0, so a pair with unset vectors can still
        // be hashed.
        result = 31 * result + a.hashCode()
        result = 31 * result + b.hashCode()
        return result
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other == null) return false
        // The classes must match exactly, so a subclass instance never equals a plain Vector2DPair
        // that holds the same vectors.
        if (javaClass != other.javaClass) return false
        other as Vector2DPair
        if (a != other.a) return false
        if (b != other.b) return false
        return true
    }

    /**
     * Called from the a setter only after isEqual reports a change; the body is empty.
     */
    protected fun applyA(
            newValue: Vector2D?,
            oldValue: Vector2D?
    ) {
    }

    protected fun applyB(
            newValue: Vector2D?,
            oldValue: Vector2D?
    ) {
    }

    companion object {
        const val PROPERTY_A = "a"
        const val PROPERTY_B = "b"
    }
}
