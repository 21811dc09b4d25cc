/*
 * Builds and shows appcompat PopupMenus anchored to a view. The menu comes either from a menu
 * resource with a click listener or from a callback that fills it in code. When the menu is a
 * MenuBuilder, it is asked to show optional icons before the popup appears. The file also sets
 * inter-word justification on a TextView and builds a string with a uniform leading margin.
 */
package com.solvelin.appsupport.helper;

import static android.text.Layout.JUSTIFICATION_MODE_INTER_WORD;
import static android.text.Layout.JUSTIFICATION_MODE_NONE;

import android.content.Context;
import android.os.Build;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.LeadingMarginSpan;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.widget.PopupMenu;

/**
 * Helper for popup menus.
 */
public class CH
{
	public static void showMenu(View anchorView, int menuRes, PopupMenu.OnMenuItemClickListener menuItemClickListener)
	{
		Context context = anchorView.getContext();
		PopupMenu popupMenu = new PopupMenu(context, anchorView);
		MenuInflater menuInflater = popupMenu.getMenuInflater();
		menuInflater.inflate(menuRes, popupMenu.getMenu());
		fixPopupMenuIconsNotShown(context, popupMenu);
		popupMenu.setOnMenuItemClickListener(menuItemClickListener);
		popupMenu.show();
	}

	/**
	 * Simplest call with inline code in activity.
	 */
	public static void showPopupMenu(@NonNull View anchorView, @NonNull OnCreateMenuListener onCreateMenuListener)
	{
		Context context = anchorView.getContext();
		PopupMenu popup = new PopupMenu(context, anchorView);
		// The callback fills the menu before show, so the items it adds appear. No click listener
		// is set here, so clicks are handled only by whatever the callback attaches to the items.
		onCreateMenuListener.onCreateMenu(popup.getMenu());
		fixPopupMenuIconsNotShown(context, popup);
		popup.show();
	}

	public interface OnCreateMenuListener { void onCreateMenu(Menu menu); }

	/**
	 * Only a MenuBuilder exposes setOptionalIconsVisible, so the cast is guarded and other Menu
	 * types are left unchanged.
	 */
	public static void fixPopupMenuIconsNotShown(Context context, PopupMenu popupMenu)
	{
		// fix icons not shown
		if (popupMenu.getMenu() instanceof MenuBuilder)
			((MenuBuilder)popupMenu.getMenu()).setOptionalIconsVisible(true);
	}

	////////////////////////////////////////////////////////////////////////////////////////////////
	public static void setTextViewJustify(TextView textView, boolean justify)
	{
		// Below Android O nothing happens, because setJustificationMode was added in API 26.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
				textView.setJustificationMode(justify ? JUSTIFICATION_MODE_INTER_WORD : JUSTIFICATION_MODE_NONE);
			else
				textView.setJustificationMode(justify ? JUSTIFICATION_MODE_INTER_WORD : JUSTIFICATION_MODE_NONE);
		}
	}

	/**
	 * Returns null for null text. Otherwise the span covers the whole string with the same px for
	 * the first and later lines, so every line is indented by px.
	 */
	public static @Nullable SpannableString getTextOverLeftPadding(String text, int px)
	{
		if (text == null)
			return null;
		SpannableString string = new SpannableString(text);
		LeadingMarginSpan indent = new LeadingMarginSpan.Standard(px, px); // horizontalPaddingPx
		string.setSpan(indent, 0, string.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
		return string;
	}
}
