/*
 * Keeps two texts: fullText holds what callers set, and the view displays a fitted copy of it.
 * fittedWidth records the text width that copy was made for, so the text is fitted again only when
 * the available width changes.
 */
package com.solvelin.appsupport.components;

import android.content.Context;
import android.graphics.text.LineBreaker;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextUtils;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

/**
 * Shows a file name in at most two lines.
 * <p>
 * When the text needs more than two lines, the first line is kept and the rest is
 * ellipsized at its start, so the end of the file name stays visible.
 */
public class FileNameTextView extends AppCompatTextView {
    private int fittedWidth;
    private CharSequence fullText;

    public FileNameTextView(Context context) {
        this(context, null);
    }

    public FileNameTextView(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.textViewStyle);
    }

    public FileNameTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        setMaxLines(2);
        setEllipsize(TextUtils.TruncateAt.END);
        setBreakStrategy(LineBreaker.BREAK_STRATEGY_SIMPLE);
        setHyphenationFrequency(Layout.HYPHENATION_FREQUENCY_NONE);
    }

    public CharSequence getFullText() {
        return fullText;
    }

    @Override
    public void setText(CharSequence text, BufferType type) {
        fullText = text;
        // Before the first layout getWidth() is 0, which gives a width of at most 0. fit then
        // returns the text unchanged, and onMeasure fits it later.
        CharSequence fitted = fit(fullText, fittedWidth = textAreaWidth(getWidth()));
        super.setText(fitted, type);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // An UNSPECIFIED measure carries no usable size, so fitting waits for a bounded one.
        // Calling super.setText leaves fullText untouched.
        if (MeasureSpec.getMode(widthMeasureSpec) != MeasureSpec.UNSPECIFIED) {
            int width = textAreaWidth(MeasureSpec.getSize(widthMeasureSpec));
            if (width != fittedWidth) {
                fittedWidth = width;
                CharSequence fitted = fit(fullText, width);
                super.setText(fitted, BufferType.NORMAL);
            }
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    private int textAreaWidth(int width) {
        return width - getCompoundPaddingLeft() - getCompoundPaddingRight();
    }

    private CharSequence fit(CharSequence text, int width) {
        if (!TextUtils.isEmpty(text) && width > 0) {
            StaticLayout layout = layoutOf(text, width);
            if (layout.getLineCount() > 2) {
                // The first line is cut where it breaks and then trimmed. Everything from line two
                // onward is shortened from its start to one line's width, so three lines become
                // two and the second one starts with an ellipsis. The result is a plain String.
                CharSequence firstLine = text.subSequence(0, layout.getLineEnd(0)).toString().trim();
                CharSequence secondLine = TextUtils.ellipsize(
                        text.subSequence(layout.getLineStart(1), text.length()),
                        getPaint(), width, TextUtils.TruncateAt.START);
                return firstLine + "\n" + secondLine;
            }
        }
        return text;
    }

    private StaticLayout layoutOf(CharSequence text, int width) {
        // The same break strategy and hyphenation as the view are used, so these line breaks match
        // the displayed ones.
        return StaticLayout.Builder.obtain(text, 0, text.length(), getPaint(), width)
                .setBreakStrategy(LineBreaker.BREAK_STRATEGY_SIMPLE)
                .setHyphenationFrequency(Layout.HYPHENATION_FREQUENCY_NONE)
                .build();
    }
}
