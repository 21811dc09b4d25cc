package com.solvelin.appsupport.helper;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.InsetDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.annotation.MainThread;
import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.widget.PopupMenu;
import androidx.appcompat.widget.SearchView;
import androidx.core.view.MenuItemCompat;

import com.solvelin.appsupport.R;
import com.solvelin.appsupport.activity.BaseActivity;
import com.zalvotec.analytics.A;
import com.zalvotec.debug.D;
import com.zalvotec.debug.DIM;
import com.zalvotec.debug.KB;
import com.zalvotec.helpers.Str;

/**
 * Static helpers for tooltips, toolbar search views and popup menu icons. Methods marked
 * MainThread touch views and must run on the UI thread.
 */
public class WH
{
	public interface OnToggleVisibilityListener
	{
		void onToggleVisibility(Boolean isShown);
	}


	public interface OnSearchListener
	{
		void onSearch(String query, Boolean isSubmit);
	}


	public interface SearchViewState
	{
		String getSearchViewQuery();

		void setSearchViewQuery(String query);
	}


	/**
	 * Shows the text in a toast placed near the view.
	 */
	@MainThread
	public static void showTip(View view, CharSequence text) {
		// Screen coordinates are turned into offsets from the visible frame's top-left corner
		// rather than from the screen edge.
		int[] location = new int[2];
		// Get the x, y location and store it in the location[] array
		// Refer to view's top-left corner.
		view.getLocationOnScreen(location);
		Rect rect = new Rect();
		view.getWindowVisibleDisplayFrame(rect);

		// Position relative to the visible frame
		int x = location[0] - rect.left;
		int y = location[1] - rect.top;
		// These offsets are in sp, so they grow with font scale. At density 2 and font scale 1,
		// 45sp is 90px up and 30sp is 60px right.
		int deltaY = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 45, view.getResources().getDisplayMetrics());
		int deltaX = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 30, view.getResources().getDisplayMetrics());
		Toast toast = Toast.makeText(view.getContext(), text, Toast.LENGTH_SHORT);
		int x2 = x + deltaX;
		int y2 = y - deltaY;

		// If we are going to overshoot the top of the screen, position it below the view rather than above it
		if (y2 >= 0) {
			toast.setGravity(Gravity.TOP | Gravity.START, x2, y2);
		} else {
			toast.setGravity(Gravity.TOP | Gravity.START, x2, y + view.getHeight());
		}

		// If showing the toast throws, the error is reported and the text falls back to AH.msg, so
		// the tip still appears.
		try {
			toast.show();
		} catch (Throwable e1) {
			e1.printStackTrace();
			A.sendNonFatalException(e1);
			AH.msg(view.getContext(), text.toString());
		}
	}


	@MainThread
	public static void applyToolTipListener(View view, CharSequence tip) {
		// Returning true consumes the long click, so no other long-click handling runs after the
		// tip.
		view.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				AH.showMessage(v, tip.toString());
				return true;
			}
		});
	}


	/**
	 * Reads the tip attribute and, if set, shows it on long click.
	 */
	@MainThread
	public static void setToolTipListener(View view, AttributeSet attrs) {
		// A null view or attribute set does nothing, so constructors can call this without
		// checking.
		if (view == null || attrs == null) {
			return;
		}

		TypedArray a = view.getContext().obtainStyledAttributes(attrs, R.styleable.WidgetExt);

		String xmlName = a.getString(R.styleable.WidgetExt_tip);
		// A missing or empty tip leaves any existing long-click listener in place.
		if (!Str.isEmpty(xmlName)) {
			applyToolTipListener(view, xmlName);
		}
		// The tip string has already been read, so the array can be recycled here. It must not be
		// used afterwards.
		a.recycle();

	}


	public static void setBackground(View target, Drawable background) {
		target.setBackground(background);
	}


	/**
	 * Sets up a search view in the menu item with the given id.
	 */
	@MainThread
	public static SearchView initSearchView(BaseActivity activity, SearchViewState ss, int menuItemId, OnSearchListener searchListener) {
		return initSearchView(activity, ss, menuItemId, searchListener, null);
	}


	@MainThread
	public static SearchView initSearchView(BaseActivity activity, SearchViewState ss, int menuItemId, OnSearchListener searchListener, OnToggleVisibilityListener visibilityListener) {
		// activity.menu must already be populated, because the item is looked up only once, at
		// setup.
		MenuItem menuItem = activity.menu.findItem(menuItemId);
		return initSearchView(activity, ss, menuItem, searchListener, visibilityListener);
	}


	@MainThread
	public static SearchView initSearchView(BaseActivity activity, SearchViewState ss, MenuItem menuItem, OnSearchListener searchListener) {
		return initSearchView(activity, ss, menuItem, searchListener, null);
	}


	/**
	 * Sets up a search view as the action view of a menu item
	 *
	 * @param activity    Current activity, used for the action bar context and to close the drawer
	 * @param ss          Holds the current search query, may be null
	 * @param menuItem    MenuItem in the menu where to render search
	 * @param listener    Called when user searches or closes the search
	 * @param ssListener  Called when the search view is shown or hidden, may be null
	 * @return search view embedded in a menu item
	 */
	@MainThread
	public static SearchView initSearchView(final BaseActivity activity, final SearchViewState ss, final MenuItem menuItem, final OnSearchListener listener, final OnToggleVisibilityListener ssListener) {

		String queryWithSavedFilterOrSearchOrNull;
		if (ss != null) {
			queryWithSavedFilterOrSearchOrNull = ss.getSearchViewQuery();
		} else {
			queryWithSavedFilterOrSearchOrNull = null;
		}

		final SearchView searchView = new SearchView(activity.getActionbarContext());
		searchView.setMaxWidth(DIM.pxFromDp(activity, 220.0F));
		// Any saved query, even an empty one, opens the view expanded. Only null starts it
		// collapsed.
		searchView.setIconified(queryWithSavedFilterOrSearchOrNull == null);

		MenuItemCompat.setActionView(menuItem, searchView);
		_setSearchViewQuery(activity, ss, queryWithSavedFilterOrSearchOrNull);

		AutoCompleteTextView at = _getSearchViewTextView(searchView);
		at.setText(queryWithSavedFilterOrSearchOrNull != null ? queryWithSavedFilterOrSearchOrNull : "");


		// This is captured once. Reopening through the search icon restores this original query
		// into ss, not any query submitted since.
		final String queryFinal = queryWithSavedFilterOrSearchOrNull;
		searchView.setOnSearchClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				_setSearchViewQuery(activity, ss, queryFinal);
				if (ssListener != null) {
					ssListener.onToggleVisibility(true);
				}
			}
		});

		// Returning false keeps SearchView's default close of clearing and collapsing the field.
		// The listener receives a null, non-submitted query.
		searchView.setOnCloseListener(new SearchView.OnCloseListener() {
			@Override
			public boolean onClose() {
				_setSearchViewQuery(activity, ss, null);
				if (ssListener != null) {
					ssListener.onToggleVisibility(false);
				}
				listener.onSearch(null, false);
				return false;
			}
		});

		searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
			@Override
			public boolean onQueryTextSubmit(String query) {
				if (activity != null) {
					activity.closeDrawer();
				}
				if (ss != null) {
					ss.setSearchViewQuery(query);
				}

				listener.onSearch(query, true);

				// Returning false lets SearchView still run its default submit action after the
				// listener.
				return false;
			}

			@Override
			public boolean onQueryTextChange(String newText) {
				// Typing alone never searches; only a submit reaches the listener.
				return false;
			}
		});

		// A restored query is replayed as a non-submit search so the caller can reapply it during
		// setup.
		if (queryWithSavedFilterOrSearchOrNull != null) {
			listener.onSearch(queryWithSavedFilterOrSearchOrNull, false);
		}

		return searchView;
	}


	/**
	 * The drawer closes only when ss goes from no query to a query. With a null ss, neither the
	 * drawer nor any state changes.
	 */
	protected static void _setSearchViewQuery(BaseActivity activity, SearchViewState ss, String query) {
		if (ss != null) {
			// Close drawer when a query is first set
			if (activity != null
					&& ss.getSearchViewQuery() == null
					&& query != null) {
				activity.closeDrawer();
			}

			// Save
			ss.setSearchViewQuery(query);
		}
	}


	/**
	 * Opens the search view with the given query and hides the keyboard.
	 * Does not submit the search.
	 */
	public static void _openSearchViewWithQuery(Activity activity, SearchView searchView, String query) {
		// The view is expanded first, then the query is set without submitting, then the cursor
		// moves to the start. The keyboard is hidden last.
		searchView.setIconified(false);
		searchView.setQuery(query, false);
		@SuppressLint("RestrictedApi") EditText searchSrcText = searchView.findViewById(R.id.search_src_text);
		searchSrcText.setSelection(0);

		KB.hideKeyboard(activity, searchView);
	}


	@SuppressLint("RestrictedApi")
	public static AutoCompleteTextView _getSearchViewTextView(SearchView searchView) {
		try {
			LinearLayout ll = (LinearLayout) searchView.getChildAt(0);
			LinearLayout ll2 = (LinearLayout) ll.getChildAt(2);
			LinearLayout ll3 = (LinearLayout) ll2.getChildAt(1);
			AutoCompleteTextView autoComplete = (AutoCompleteTextView) ll3.getChildAt(0);
			return autoComplete;
		} catch (Throwable e) {
			return null;
		}
	}


	/**
	 * Shows the icons of a popup menu, padded to the given icon size.
	 */
	@SuppressLint("RestrictedApi")
	public static void fixShowPopupIcons(PopupMenu popupMenu, int iconSizeDp) {
		// Optional icons can only be enabled on a MenuBuilder; any other menu is left unchanged.
		if (popupMenu.getMenu() instanceof MenuBuilder) {
			MenuBuilder mb = (MenuBuilder) popupMenu.getMenu();
			mb.setOptionalIconsVisible(true);
			int offsetPx = DIM.px(4.0F);
			int iconSizePx = DIM.px(iconSizeDp);
			for (MenuItem item : mb.getVisibleItems()) {
				Drawable icon = item.getIcon();
				D.w("drawable=" + icon);
				if (icon != null) {
					int paddingPx;
					if (iconSizeDp > 0) {
						// The icon is centered in an iconSizeDp-wide box plus a 4dp offset. At
						// density 2, a 24dp box is 48px, so a 36px icon gets 8 + 6 = 14px per
						// side. An icon wider than the box makes the centering term negative.
						paddingPx = offsetPx + (iconSizePx - icon.getIntrinsicWidth()) / 2;
					} else {
						// A size of zero or less skips centering and uses only the fixed offset.
						paddingPx = offsetPx;
					}
					// The icon is replaced by a wrapper, so running this twice on the same menu
					// adds the padding again.
					item.setIcon(getDrawable(icon, paddingPx, 0));
				}
			}
		}
	}


	private static Drawable getDrawable(Drawable drawable, int paddingHorizPx, int paddingVertPx) {
		return new InsetDrawable(drawable, paddingHorizPx, paddingVertPx, paddingHorizPx, paddingVertPx);
	}
}
