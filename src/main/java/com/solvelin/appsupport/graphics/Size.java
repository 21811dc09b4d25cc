/*
 * Mutable pair of integer width and height values.
 */
package com.solvelin.appsupport.graphics;

public class Size
{
    public int width, height;

    public Size(int width, int height) {
        this.width = width;
        this.height = height;
    }
}
