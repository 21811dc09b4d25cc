/*
 * Menu item holding a color, drawn as a color-bar icon under a theme-tinted glyph, that opens a
 * ColorPopupWindow below its toolbar view when clicked. Colors picked in the popup update the
 * field, notify OnColorChangedListener and redraw the icon on the UI thread. The color is
 * persisted as an 8-digit hex string through getDbValue and read back with Color.parseColor. An
 * optional OnShowColorPopupWindowListener supplies the picker's image-tab bitmap asynchronously
 * once that tab is created.
 */
package com.solvelin.appsupport.components.menu;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.solvelin.appsupport.R;
import com.solvelin.appsupport.activity.BaseApplication;
import com.solvelin.appsupport.activity.tabbed.TabbedBaseApplication;
import com.solvelin.appsupport.components.colorpicker.ColorPickerView;
import com.solvelin.appsupport.dialogs.ColorPopupWindow;
import com.solvelin.appsupport.helper.AH;
import com.solvelin.appsupport.helper.ATR;
import com.solvelin.appsupport.helper.COL;
import com.solvelin.appsupport.helper.DH;

public class ColorMenu extends ButtonMenu
{

	/**
	 * A value of 0 is drawn with the theme's colorOnSurfaceVariant instead of as transparent.
	 */
	private int color;
	private OnColorChangedListener onColorChangedListener;
	/**
	 * Popup from the most recent click. The bitmap callback checks it because the bitmap may
	 * arrive later.
	 */
	ColorPopupWindow dlg;

	public interface OnColorChangedListener
	{
		public void onChanged(int color, boolean silent);

	}

	public interface OnShowColorPopupWindowListener
	{
		public void getPickerBitmap(OnBitmapReadyListener listener);
	}
	public interface OnBitmapReadyListener
	{
		/// bitmap shown in picker
		public void onBitmapReady(final Bitmap bitmap);
	}

	public OnShowColorPopupWindowListener onShowColorPopupWindowListener;

	public ColorMenu(String dbName, String label, int iconWithColorBar, int color, boolean hasImagePanel, boolean useNumpadPopup, OnColorChangedListener onColorChangedListener)
	{
		this(dbName, label, iconWithColorBar, color, hasImagePanel, useNumpadPopup, onColorChangedListener, null);
	}

	public ColorMenu(String dbName, String label, int iconWithColorBar, int color, boolean hasImagePanel, boolean useNumpadPopup, OnColorChangedListener onColorChangedListener, OnShowColorPopupWindowListener onShowColorPopupWindowListeners)
	{
		this(dbName, label, iconWithColorBar, color, hasImagePanel, false, useNumpadPopup, onColorChangedListener, onShowColorPopupWindowListeners);
	}

	public ColorMenu(String dbName, String label, int iconWithColorBar, int color, boolean hasImagePanel, boolean hasCanvasPicker, boolean useNumpadPopup, OnColorChangedListener onColorChangedListener, OnShowColorPopupWindowListener onShowColorPopupWindowListener)
	{
		// No listener goes to the base constructor. The popup opener is assigned below and
		// attached by onAddedToSubMenu. It reads context and toolbar only when clicked, so
		// onBeforeAddToSubMenu must have run first.
		super(label, iconWithColorBar, null, null);
		this.dbName = dbName;
		this.color = color;
		this.onColorChangedListener = onColorChangedListener;
		this.onShowColorPopupWindowListener = onShowColorPopupWindowListener;
		onMenuItemClickListener = new MenuItem.OnMenuItemClickListener()
		{
			@Override
			public boolean onMenuItemClick(MenuItem item)
			{
				// ColorMenu.this.color is read at click time, so the popup opens with the current
				// color.
				dlg = new ColorPopupWindow(context, label, ColorMenu.this.color, hasImagePanel, hasCanvasPicker, useNumpadPopup, new ColorPickerView.OnColorChangedListener()
				{
					@Override
					public void onColorChanged(int color, boolean silent)
					{
						// Silent picker updates reach the listener as silent: silent true gives
						// notifyListener false, which onColorChanged turns back into silent true.
						setColor(color, !silent);
					}

					@Override
					public void onImgTabCreated()
					{
						if (ColorMenu.this.onShowColorPopupWindowListener != null)
							ColorMenu.this.onShowColorPopupWindowListener.getPickerBitmap(new OnBitmapReadyListener()
							{
								@Override
								public void onBitmapReady(Bitmap bitmap)
								{
									if (dlg != null)
										dlg.setPickerBitmap(bitmap);
								}
							});
					}

					@Override
					public void onCloseRequested()
					{
						dlg.dismiss();
					}
				}
				);
				// The anchor is the view with id topMenuItemId inside the toolbar. A missing
				// toolbar, a non-positive id or no matching view each shows an error message and
				// leaves the popup unshown, but the click is still consumed.
				View anchorView = null;
				if (toolbar == null)
					AH.msg(context, "Error: toolbar=" + toolbar);
				else if (topMenuItemId > 0)
				{
					anchorView = toolbar.findViewById(topMenuItemId);
					if (anchorView == null)
						AH.msg(context, "Error: anchorView=" + anchorView);
				}
				else
					AH.msg(context, "Error: topMenuItemId=" + topMenuItemId);
				if (anchorView != null)
					dlg.showAsDropDown(anchorView);
				return true;
			}

		};
	}

	@Override
	protected String getDbValue()
	{
		return COL.getColor8Hex(getColor());
	}

	@Override
	protected void setDbValue(String value)
	{
		// Color.parseColor throws IllegalArgumentException for text it cannot parse. The icon is
		// redrawn synchronously, then the listener is notified with silent false.
		setColor(context, Color.parseColor(value));
		onColorChanged(false);
	}

	@Override
	public void addToSubMenu(Context context, BuilderExtMenu subMenu, Menu mainMenu, ExtMenuToolbar toolbar, int nextMenuItemLabel, Menu topMenuItem)
	{
		addMenuItem(context, topMenuItem, iconRes);
	}

	Drawable lightAboveDrawable, darkAboveDrawable;

	/**
	 * Both tinted variants are built on the first call and cached, so later calls reuse them even
	 * if the theme has changed. In a dark theme the two attribute colors swap roles. If reading
	 * them fails, black and white are used instead.
	 */
	Drawable getAboveDrawable(boolean dark)
	{
		BaseApplication app = TabbedBaseApplication.app;
		boolean isDarkTheme = AH.isDarkTheme(app);
		if (lightAboveDrawable == null)
		{
			int dark_color, light_color;
			try
			{
				int variantColor = ATR.getColor(app, R.attr.colorOnSurfaceVariant);
				int inverseColor = ATR.getColor(app, R.attr.colorOnSurfaceInverse);
				if (isDarkTheme)
				{
					dark_color = inverseColor;
					light_color = variantColor;
				} else
				{
					dark_color = variantColor;
					light_color = inverseColor;

				}
			} catch (Throwable e)
			{
				e.printStackTrace();
				dark_color = Color.BLACK;
				light_color = Color.WHITE;
			}

			lightAboveDrawable = DH.tintNonMaterial3DrawableResId(app, iconRes, light_color);
			darkAboveDrawable = DH.tintNonMaterial3DrawableResId(app, iconRes, dark_color);
		}
		return dark ? darkAboveDrawable : lightAboveDrawable;
	}

	/**
	 * Overrides the base resource icon. The color bar is tinted with color, or with
	 * colorOnSurfaceVariant when color is 0, and iconRes is tinted with colorOnSurfaceVariant and
	 * drawn over it. Nothing happens when iconRes is not positive, and the drawable is applied
	 * only once menuItem exists.
	 */
	@Override
	protected void setMenuItemIcon(Context context)
	{
		if (iconRes > 0)
		{
			int dark_color = ATR.getColor(context, R.attr.colorOnSurfaceVariant);
			Drawable d = ContextCompat.getDrawable(context, R.drawable.format_color_bar_24px);
			d = DH.tintNonMaterial3Drawable(d, color == 0 ? dark_color : color);

			Drawable dAbove = ContextCompat.getDrawable(context, iconRes);
			dAbove = DH.tintNonMaterial3Drawable(dAbove, dark_color);

			d = DH.getCombinedDrawable(context, d, dAbove);

			if (menuItem != null)
				menuItem.setIcon(d);
		}
	}

	protected void onColorChanged(boolean silent)
	{
		if (onColorChangedListener != null)
			onColorChangedListener.onChanged(color, silent);
	}

	public int getColor()
	{
		return color;
	}

	/**
	 * Updates the color and the icon without calling the listener.
	 */
	public void setColor(Context context, int color)
	{
		this.color = color;
		setMenuItemIcon(context);
	}

	/**
	 * Calls the listener before redrawing. The redraw goes through AH.runOnUI and uses the stored
	 * context.
	 */
	public void setColor(int color, boolean notifyListener)
	{
		this.color = color;
		onColorChanged(!notifyListener);
		AH.runOnUI(new Runnable()
		{
			@Override
			public void run()
			{
				setMenuItemIcon(context);
			}
		});
	}

}
