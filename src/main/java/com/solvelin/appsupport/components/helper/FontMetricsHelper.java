package com.solvelin.appsupport.components.helper;

import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.widget.TextView;

import androidx.annotation.NonNull;

public class FontMetricsHelper {
    
    /** Returns the font's recommended line spacing, ignoring the view's extra line spacing */
    @SuppressWarnings("unused")
    public static int getLineHeightIgnoreLineSpacing(TextView tv) {
        return tv.getPaint().getFontMetricsInt(null);
    }
    
    /** Changes line height by setting the extra line spacing relative to the font's line spacing */
    private static void setLineHeight(TextView tv, float lineHeight) {
        // Example: a target of 40 with font spacing 35 adds 5 px of extra spacing.
        float difference = lineHeight - getLineHeightIgnoreLineSpacing(tv);
        tv.setLineSpacing(difference, 1f);
    }
    
    public static Rect getTextBounds(
            Typeface typeface,
            float textSizeF,
            @NonNull String text
    ) {
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        p.setTypeface(typeface);
        p.setTextSize(textSizeF);
        Rect r = new Rect();
        // The bounds are the glyphs' tight box relative to the baseline origin; a null typeface
        // leaves the paint's default.
        p.getTextBounds(text, 0, text.length(), r);
        return r;
    }
}
