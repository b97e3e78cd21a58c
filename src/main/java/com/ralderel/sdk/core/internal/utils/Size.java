/*
 * A mutable pair of int width and height with no checks, so zero or negative values are stored as
 * given.
 */
package com.ralderel.sdk.core.internal.utils;

/**
 * A mutable width and height in whole pixels.
 */
public class Size {

    private int width;
    private int height;

    public Size(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public Size copy() {
        // Returns a separate instance with the same values, so later setter calls on either one
        // leave the other unchanged.
        return new Size(width, height);
    }
}
