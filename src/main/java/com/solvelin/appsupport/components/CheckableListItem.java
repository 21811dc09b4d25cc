/*
 * Builds a horizontal row from an optional icon, an optional text and a check box that shows only
 * while the row is checked. Each setter stores its value and calls update(). update() creates a
 * child view the first time it is needed; after that it only shows, hides, tints or refills it,
 * and never removes it. A checked row also draws as pressed, and its text color flips between the
 * primary and inverse theme colors. Disabled rows paint both icon and text light gray.
 */
package com.solvelin.appsupport.components;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.LinearLayoutCompat;

import com.solvelin.appsupport.helper.AH;
import com.zalvotec.debug.DIM;

public class CheckableListItem extends CheckedLinearLayoutCompat {
    /**
     * These fields hold the row's state, and update() rebuilds the children from them, so a direct
     * change shows only after the next update() call.
     */
    Context context;
    CharSequence text;
    Drawable icon;
    boolean invertedTheme;
    int textAppearance;

    /**
     * All three start as null. The icon view is always inserted at index 0, while the text view
     * and check box are appended, so their order depends on which was needed first.
     */
    private TextView mTextView;
    private ImageView mIconView;
    private CheckBox mCheckBox;

    public CheckableListItem(Context context) {
        super(context, null);
        init(context, null, null);
    }

    public CheckableListItem(Context context, String text) {
        super(context, null);
        init(context, null, text);
    }

    public CheckableListItem(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs, null);
    }

    @Override
    public void setChecked(boolean checked) {
        super.setChecked(checked);
        update();
    }

    @Override
    public void draw(Canvas canvas) {
        // Forcing the pressed state on every draw keeps a checked row looking pressed even after
        // touch handling clears it.
        if (isChecked()) {
            setPressed(true);
        }

        super.draw(canvas);
    }

    private void init(Context context, AttributeSet attrs, String text) {
        this.context = context;

        this.text = text;

        // Text appearance and left and right padding are looked up through the theme's
        // spinnerItemStyle, and top and bottom padding are kept as they are.
        int style = AH.getResIdFromThemeAttr(context, android.R.attr.spinnerItemStyle);
        textAppearance = AH.getResIdFromStyleAttr(context, style, android.R.attr.textAppearance);

        int paddingLeft = AH.getPxFromStyleAttr(context, style, android.R.attr.paddingLeft);
        int paddingRight = AH.getPxFromStyleAttr(context, style, android.R.attr.paddingRight);

        setPadding(paddingLeft, getPaddingTop(), paddingRight, getPaddingBottom());

        setGravity(Gravity.CENTER_VERTICAL);

        // This call uses the constructor's text, so a row built with a string has its text view
        // from the start.
        update();
    }

    public void setInvertedTheme(boolean invertedTheme) {
        this.invertedTheme = invertedTheme;
        update();
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        update();
    }

    public CharSequence getText() {
        return text;
    }

    public void setText(CharSequence text) {
        this.text = text;
        update();
    }

    public Drawable getIcon() {
        return icon;
    }

    public void setIcon(Drawable icon) {
        this.icon = icon;
        update();
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    public void update() {
        boolean inverted = invertedTheme;
        // a checked item is drawn pressed, so its text uses the opposite theme color
        if(isChecked())
            inverted = !inverted;

        // The check box is created at the first check and is later only hidden. Because it is
        // neither focusable nor clickable, touches are left to the row.
        boolean checked = isChecked();
        CheckBox checkBox = mCheckBox;
        if(checked) {
            if(checkBox == null) {
                checkBox = new CheckBox(getContext());
                checkBox.setFocusable(false);
                checkBox.setFocusableInTouchMode(false);
                checkBox.setClickable(false);
                addView(checkBox);
                mCheckBox = checkBox;
            }
            checkBox.setChecked(true);
            checkBox.setVisibility(VISIBLE);
        } else {
            if(checkBox != null) {
                checkBox.setVisibility(GONE);
                checkBox.setChecked(false);
            }
        }

        Drawable icon = this.icon;
        ImageView iconView = mIconView;
        if(icon != null) {
            if (iconView == null) {
                iconView = new ImageView(getContext());
                LinearLayoutCompat.LayoutParams params = new LinearLayoutCompat.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                params.gravity = Gravity.CENTER;
                iconView.setLayoutParams(params);
                addView(iconView, 0);
                mIconView = iconView;
            }
            // The filter is set on the drawable object given to setIcon. SRC_IN paints its visible
            // pixels light gray while the row is disabled, and a null filter restores its own
            // colors.
            if(isEnabled())
                icon.setColorFilter(null);
            else
                icon.setColorFilter(Color.LTGRAY, PorterDuff.Mode.SRC_IN);
            iconView.setImageDrawable(icon);

            iconView.setVisibility(VISIBLE);
        } else {
            if(iconView != null) {
                iconView.setVisibility(GONE);
                iconView.setImageDrawable(null);
            }
        }

        CharSequence text = this.text;
        TextView textView = mTextView;
        if(text != null) {
            if(textView == null) {
                // When the activity's inflater has a factory, that factory is asked for a
                // "TextView" first so it can supply its own kind. A null result falls back to a
                // plain TextView.
                if(getContext() instanceof Activity && ((Activity) getContext()).getLayoutInflater().getFactory() != null)
                    textView = (TextView) (((Activity) getContext()).getLayoutInflater().getFactory().onCreateView("TextView", getContext(), null));
                if(textView == null) {
                    textView = new TextView(getContext());
                }
                textView.setEllipsize(TextUtils.TruncateAt.END);
                addView(textView);
                mTextView = textView;
            }
            if(isEnabled())
                textView.setTextColor(AH.getColorFromThemeAttr(context, inverted ? android.R.attr.textColorPrimaryInverse : android.R.attr.textColorPrimary));
            else
                textView.setTextColor(Color.LTGRAY);
            textView.setText(this.text.toString());
            textView.setVisibility(VISIBLE);
        } else {
            if(textView != null) {
                textView.setVisibility(GONE);
                textView.setText(null);
            }
        }

        // The icon's content description follows the current text, even when that text is null.
        if(mIconView != null)
            mIconView.setContentDescription(this.text);
        if(mTextView != null) {
            // A visible icon gets a gap of DIM.px(context, 8f) before the text, and without an
            // icon the text's left padding is zero.
            if(icon != null) {
                mTextView.setPadding(DIM.px(context, 8f), mTextView.getPaddingTop(), mTextView.getPaddingRight(), mTextView.getPaddingBottom());
            } else {
                mTextView.setPadding(0, mTextView.getPaddingTop(), mTextView.getPaddingRight(), mTextView.getPaddingBottom());
            }
            // MATCH_PARENT with weight 1 gives the text all the space left beside the icon and
            // check box. Text longer than that space is ellipsized at its end.
            LinearLayoutCompat.LayoutParams params = new LinearLayoutCompat.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            params.weight = 1;
            mTextView.setLayoutParams(params);
        }
    }
}
