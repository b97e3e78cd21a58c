package com.ralderel.sdk.module.mobilecobrowsing;

/**
 * A screen rectangle (in pixels) that is masked in co-browsing captures. Instances are changed in
 * place and compared by identity.
 */
public class PrivateArea {

    private int x;
    private int y;
    private int width;
    private int height;

    public PrivateArea(int x, int y, int width, int height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public PrivateArea setX(int x) {
        this.x = x;
        return this;
    }

    public PrivateArea setY(int y) {
        this.y = y;
        return this;
    }

    public PrivateArea setWidth(int width) {
        this.width = width;
        return this;
    }

    public PrivateArea setHeight(int height) {
        this.height = height;
        return this;
    }
}
