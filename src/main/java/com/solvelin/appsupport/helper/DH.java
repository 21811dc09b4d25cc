package com.solvelin.appsupport.helper;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.DrawableWrapper;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;

import com.solvelin.appsupport.R;
import com.zalvotec.debug.DIM;

import java.io.ByteArrayOutputStream;

/** Drawable helper: debug info, bitmaps and bytes of drawables, tinted drawables */
public class DH {

	/** null-safe debug text: class, bounds, intrinsic size (and the inner drawable of a wrapper) */
	public static String info(Drawable d) {
		if (d == null)
			return "null";
		String s = d.getClass().getSimpleName() + "{bounds=" + d.getBounds().toShortString()
				+ ", intrinsic=" + d.getIntrinsicWidth() + "x" + d.getIntrinsicHeight();
		if (d instanceof DrawableWrapper)
			s += ", inner=" + info(((DrawableWrapper) d).getDrawable());
		return s + "}";
	}

	/** null-safe debug text: size, config, byte count, recycled */
	public static String info(Bitmap b) {
		if (b == null)
			return "null";
		return "Bitmap{" + b.getWidth() + "x" + b.getHeight() + ", " + b.getConfig() + ", bytes=" + b.getByteCount()
				+ ", recycled=" + b.isRecycled() + "}";
	}

	/** the bitmap of a BitmapDrawable, else the drawable drawn at its bounds size (or intrinsic size) */
	public static Bitmap getBitmap(Drawable d) {
		if (d instanceof BitmapDrawable && ((BitmapDrawable) d).getBitmap() != null)
			return ((BitmapDrawable) d).getBitmap();
		Rect bounds = new Rect(d.getBounds());
		int w = bounds.isEmpty() ? d.getIntrinsicWidth() : bounds.width();
		int h = bounds.isEmpty() ? d.getIntrinsicHeight() : bounds.height();
		Bitmap b = Bitmap.createBitmap(Math.max(w, 1), Math.max(h, 1), Bitmap.Config.ARGB_8888);
		d.setBounds(0, 0, b.getWidth(), b.getHeight());
		d.draw(new Canvas(b));
		d.setBounds(bounds);
		return b;
	}

	/** PNG bytes of the bitmap */
	public static byte[] getBytes(Bitmap b) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		b.compress(Bitmap.CompressFormat.PNG, 100, out);
		return out.toByteArray();
	}

	/** PNG bytes of the drawable */
	public static byte[] getBytes(Drawable d) {
		return getBytes(getBitmap(d));
	}

	public static Drawable getTintedDrawable(Context context, int drawableRes, int color) {
		Drawable d = DrawableCompat.wrap(ContextCompat.getDrawable(context, drawableRes).mutate());
		DrawableCompat.setTint(d, color);
		return d;
	}

	public static Drawable getAttrTintedDrawable(Context context, int drawableRes, int attrColor) {
		return getTintedDrawable(context, drawableRes, ATR.getColor(context, attrColor));
	}

	public static Drawable tintNonMaterial3DrawableResId(Context context, int drawableRes, int color) {
		return tintNonMaterial3Drawable(ContextCompat.getDrawable(context, drawableRes), color);
	}

	/** an explicit SRC_IN tint, for icons that Material 3 menus do not tint themselves */
	public static Drawable tintNonMaterial3Drawable(Drawable d, int color) {
		d = d.mutate();
		d.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		return d;
	}

	public static Drawable getCombinedDrawable(Context context, Drawable below, Drawable above) {
		return new LayerDrawable(new Drawable[] { below, above });
	}

	/** tinted with the "selected" color (colorPrimary) */
	public static Drawable getSelectedDrawable(Context context, int drawableRes) {
		return getAttrTintedDrawable(context, drawableRes, R.attr.colorPrimary);
	}

	/** the "selected" look turned over: tinted with colorOnPrimary on a colorPrimary ground */
	public static Drawable getInvertedSelectedDrawable(Context context, int drawableRes) {
		GradientDrawable ground = new GradientDrawable();
		ground.setColor(ATR.getColor(context, R.attr.colorPrimary));
		ground.setCornerRadius(DIM.px(context, 4));
		LayerDrawable d = (LayerDrawable) getCombinedDrawable(context, ground,
				getAttrTintedDrawable(context, drawableRes, R.attr.colorOnPrimary));
		int inset = DIM.px(context, 4);
		d.setLayerInset(1, inset, inset, inset, inset);
		return d;
	}

	/** tinted like the action bar icons (colorControlNormal) */
	public static Drawable getDrawableTintedMenuAction(Context context, int drawableRes) {
		return getAttrTintedDrawable(context, drawableRes, R.attr.colorControlNormal);
	}
}
