package com.solvelin.appsupport.graphics;

import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.DrawableWrapper;

/**
 * A wrapper whose inner drawable can be swapped (a placeholder replaced by the loaded image).
 * Drawing, bounds, intrinsic size, alpha, colour filter and opacity go to the inner drawable.
 */
public class AnyDrawable extends DrawableWrapper
{
    /** The source Uri of the image. */
    public Object tag;

    public AnyDrawable(Drawable drawable) {
        super(drawable); // calls setDrawable, so the wrapper takes the drawable's bounds
    }

    /** Replaces the inner drawable and takes over its bounds. */
    @Override
    public void setDrawable(Drawable drawable) {
        Rect bounds = drawable != null ? new Rect(drawable.getBounds()) : null;
        super.setDrawable(drawable);
        if (bounds != null)
            setBounds(bounds);
    }

    /** Replaces the inner drawable and gives it this wrapper's bounds. */
    public void setDrawableButKeepBounds(Drawable drawable) {
        super.setDrawable(drawable);
    }
}
