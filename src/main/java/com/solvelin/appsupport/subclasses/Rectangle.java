/*
 * Stores an integer rectangle both as edges and as width and height, and converts to and from
 * android.graphics.Rect. The center is computed on first request and cached, with NaN marking "not
 * computed"; set and the Rect constructor reset that cache. After changing edges directly,
 * updateWidth and updateHeight re-derive the size.
 */
package com.solvelin.appsupport.subclasses;

import android.graphics.Rect;

public class Rectangle {
    public int left, top, right, bottom;
    public int width, height;
    /**
     * NaN means not yet computed; getCenterX and getCenterY fill these in on first use.
     */
    float centerX = Float.NaN;
    float centerY = Float.NaN;

    public Rectangle(int x, int y, int width, int height) {
        set(x, y, width, height);
    }

    public Rectangle(Rect rectangle) {
        left = rectangle.left;
        top = rectangle.top;
        right = rectangle.right;
        bottom = rectangle.bottom;
        width = rectangle.width();
        height = rectangle.height();
        resetTempVars();
    }

    /**
     * Copies through set, so right and bottom are recomputed from left plus width and top plus
     * height.
     */
    public Rectangle(Rectangle rectangle) {
        set(rectangle.left, rectangle.top, rectangle.width, rectangle.height);
    }


    public int getX() {
        return left;
    }

    public int getY() {
        return top;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public void updateWidth() {
        width = right - left;
    }

    public void updateHeight() {
        height = bottom - top;
    }

    /* LEFT, TOP, WIDTH, HEIGHT */
    public void set(int x, int y, int width, int height) {
        left = x;
        top = y;
        // For set(10, 20, 30, 40), right is 40 and bottom is 60, so right - left matches width as
        // updateWidth expects.
        right = x + width;
        bottom = y + height;
        this.width = width;
        this.height = height;
        resetTempVars();
    }

    private void resetTempVars() {
        centerX = Float.NaN;
        centerY = Float.NaN;
    }

    public int getRight() {
        return right;
    }

    public int getBottom() {
        return bottom;
    }

    public float getCenterX() {
        // Float division keeps the half for odd sizes: left 10 with width 5 gives 12.5.
        if (Float.isNaN(centerX))
            centerX = (left + width / 2f);
        return centerX;
    }

    public float getCenterY() {
        if (Float.isNaN(centerY))
            centerY = (top + height / 2f);
        return centerY;
    }

    public Rect getRect() {
        return new Rect(left, top, right, bottom);
    }
}
