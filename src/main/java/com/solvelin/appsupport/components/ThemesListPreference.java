/*
 * Theme list preference whose dialog items start with a dot in each theme's primary color, placed
 * ahead of the text from ExtListPreference. The style is looked up by name from themesInfos, which
 * must be given in entry order. An entry without a matching info or style keeps the plain text.
 */
package com.solvelin.appsupport.components;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;

import com.solvelin.appsupport.R;
import com.solvelin.appsupport.adapter.item.ThemeInfo;

/**
 * Theme choice: each entry starts with a swatch of its theme's primary color.
 */
public class ThemesListPreference extends ExtListPreference {

	ThemeInfo[] themesInfos;

	public ThemesListPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setEntriesThemesInfos(ThemeInfo[] themesInfos) {
		this.themesInfos = themesInfos;
	}

	@Override
	protected CharSequence getItemText(int index) {
		CharSequence text = super.getItemText(index);
		if (themesInfos == null || index >= themesInfos.length)
			return text;
		// getIdentifier returns 0 when no style has that name, which the next check catches.
		int styleRes = getContext().getResources().getIdentifier(themesInfos[index].resourceName, "style", getContext().getPackageName());
		if (styleRes == 0)
			return text;
		// The color is read from that style, not the current theme. A style without colorPrimary
		// yields 0, a transparent dot.
		TypedArray a = getContext().obtainStyledAttributes(styleRes, new int[]{R.attr.colorPrimary});
		int color = a.getColor(0, 0);
		a.recycle();
		SpannableStringBuilder swatch = new SpannableStringBuilder("\u25CF ");
		// The color span covers only the dot, not the space or the entry text after it.
		swatch.setSpan(new ForegroundColorSpan(color), 0, 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		return swatch.append(text);
	}
}
