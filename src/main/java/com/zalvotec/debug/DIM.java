package com.zalvotec.debug;

import android.content.Context;
import android.content.res.Resources;
import android.util.TypedValue;
import android.view.View;

/**
 * Helper class for various convenience methods dealing with display dimensions (pixels, dp, sp).
 *
 **/
public class DIM {

    /**
     * As in Google: dp * density
     * <p>
     * The logical density of the display. This is a scaling factor for the Density Independent Pixel unit, where one DIP is one pixel on an approximately 160 dpi screen (for example a 240x320, 1.5"x2" screen), providing the baseline of the system's display. Thus on a 160dpi screen this density value will be 1; on a 120 dpi screen it would be .75; etc.
     */
    public static int pxFromDp(Context ctx, float dp) {
        // Rounded to the nearest pixel: 3 dp at density 1.5 is 4.5, giving 5 px.
        return Math.round(dp * ctx.getResources().getDisplayMetrics().density);
    }

    /**
     * As in Google: dp * density
     * <p>
     * The logical density of the display. This is a scaling factor for the Density Independent Pixel unit, where one DIP is one pixel on an approximately 160 dpi screen (for example a 240x320, 1.5"x2" screen), providing the baseline of the system's display. Thus on a 160dpi screen this density value will be 1; on a 120 dpi screen it would be .75; etc.
     */
    public static int pxFromDp(View view, float dp) {
        return Math.round(dp * view.getResources().getDisplayMetrics().density);
    }

    public static float getDensity(Context ctx){
        return ctx.getResources().getDisplayMetrics().density;
    }

    /**
     * As in Google: sp * scaledDensity
     */
    public static int pxFromSp(Context ctx, float sp) {
        // scaledDensity includes the user's font scale, e.g. 14 sp at 3.0 gives 42 px.
        return Math.round(sp * ctx.getResources().getDisplayMetrics().scaledDensity);
    }

    public static float dpFromPx(View view, int px) {
        // Not rounded: 100 px at density 2.625 gives about 38.1 dp.
        return px / view.getResources().getDisplayMetrics().density;
    }

    public static float dpFromPx(Context ctx, int px) {
        return px / ctx.getResources().getDisplayMetrics().density;
    }

    public static float spFromPx(Context ctx, int px) {
        return px / ctx.getResources().getDisplayMetrics().scaledDensity;
    }

    /**
     * Use sp instead.
     */
    @Deprecated
    public static float dpToSp(Context ctx, float dp) {
        return dp * ctx.getResources().getDisplayMetrics().density / ctx.getResources().getDisplayMetrics().scaledDensity;
    }

    /**
     * 1 twip is 1/20 of a point - 1/1440 of an inch, so 1 dp (1/160 of an inch) is 9 twips.
     *
     * @param dp dp
     * @return twips
     */
    public static int dpToTwips(float dp) {
        // Rounded to whole twips, e.g. 3.5 dp is 31.5 and gives 32.
        return Math.round(dp * 9f);
    }

    public static int pxToTwips(Context ctx, int px) {
        // 7 px at density 2 is 3.5 dp, which gives 32 twips.
        return dpToTwips(dpFromPx(ctx, px));
    }

    public static int twipsToPx(Context ctx, int twips) {
        // 100 twips is about 11.1 dp, which at density 2 rounds to 22 px.
        return pxFromDp(ctx, twipsToDp(twips));
    }

    public static float twipsToDp(int twips) {
        return twips / 9f;
    }

    //////// get pixels from a dimension

    public static int px(Context ctx, float dp) {
        return Math.round(dp * ctx.getResources().getDisplayMetrics().density);
    }

    public static int px(View v, float dp) {
        return Math.round(dp * v.getResources().getDisplayMetrics().density);
    }

    /**
     * Uses the system display metrics, not a context's, so it needs no context.
     */
    public static int px(float dp) {
        return px(dp, TypedValue.COMPLEX_UNIT_DIP);
    }

    /**
     * unit is one of the TypedValue COMPLEX_UNIT_* constants.
     */
    public static int px(float value, int unit) {
        return Math.round(TypedValue.applyDimension(unit, value, Resources.getSystem().getDisplayMetrics()));
    }
}
