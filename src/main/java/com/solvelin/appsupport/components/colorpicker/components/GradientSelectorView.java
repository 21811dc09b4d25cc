/*
 * Abstract base for the picker's gradient views: subclasses supply colorAt and onUserSelection.
 * The base samples colorAt into a small bitmap that stays cached until refresh, stretches it into
 * the content rect, draws the marker and turns touches into a clamped selection. The selection
 * lives in selX and selY, which subclasses read and write directly. setMarker and refresh only
 * invalidate, so new state shows on the next onDraw.
 */
package com.solvelin.appsupport.components.colorpicker.components;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.solvelin.appsupport.components.colorpicker.ColorSelectorMemoryHandler;
import com.zalvotec.debug.DIM;

/**
 * A gradient drawn from colorAt(x, y) with a marker at the selection. x and y run 0-1 from the
 * left and top edge of the content, which is inset by the content offset. A bar (not two
 * dimensional) selects only x. Touching moves the selection and calls onUserSelection.
 */
public abstract class GradientSelectorView extends View {

	/**
	 * Sampling resolution, independent of the view's size: a two-dimensional view samples 64x64
	 * colors and a bar samples 64x8.
	 */
	static final int BITMAP_SIZE = 64;

	protected float selX, selY;
	protected boolean showMarker = true;
	final boolean twoDimensional;
	int contentOffset;
	Bitmap bitmap;
	final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public GradientSelectorView(Context context, AttributeSet attrs, boolean twoDimensional) {
		super(context, attrs);
		this.twoDimensional = twoDimensional;
		contentOffset = DIM.px(context, 8);
	}

	protected abstract int colorAt(float x, float y);

	protected abstract void onUserSelection();

	/**
	 * Only ever grows the inset, so when several callers each demand a minimum, the largest one
	 * wins.
	 */
	public void setMinContentOffset(int px) {
		contentOffset = Math.max(contentOffset, px);
		invalidate();
	}

	/**
	 * The gradient changed: it is drawn again.
	 */
	public void refresh() {
		bitmap = null;
		invalidate();
	}

	/**
	 * Moves the marker without notifying.
	 */
	public void setMarker(float x, float y) {
		selX = x;
		selY = y;
		invalidate();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int height = twoDimensional ? DIM.px(getContext(), 180) : DIM.px(getContext(), 36);
		setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec), resolveSize(height, heightMeasureSpec));
	}

	Rect getContentRect() {
		// A bar keeps half the offset above and below. With an offset of 16 px, a bar 60 px tall
		// has content from y 8 to 52.
		return new Rect(contentOffset, twoDimensional ? contentOffset : contentOffset / 2,
				getWidth() - contentOffset, getHeight() - (twoDimensional ? contentOffset : contentOffset / 2));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (bitmap == null) {
			int w = BITMAP_SIZE, h = twoDimensional ? BITMAP_SIZE : BITMAP_SIZE / 8;
			int[] pixels = new int[w * h];
			for (int y = 0; y < h; y++)
				for (int x = 0; x < w; x++)
					pixels[y * w + x] = colorAt((x + .5f) / w, (y + .5f) / h);
			bitmap = ColorSelectorMemoryHandler.createBitmap(w, h, Bitmap.Config.ARGB_8888);
			bitmap.setPixels(pixels, 0, w, 0, 0, w, h);
		}
		Rect rect = getContentRect();
		canvas.drawBitmap(bitmap, null, rect, paint);
		if (!showMarker)
			return;
		float x = rect.left + selX * rect.width();
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(DIM.px(getContext(), 2));
		paint.setColor(Color.WHITE);
		if (twoDimensional)
			canvas.drawCircle(x, rect.top + selY * rect.height(), DIM.px(getContext(), 6), paint);
		else
			canvas.drawRect(x - DIM.px(getContext(), 2), 0, x + DIM.px(getContext(), 2), getHeight(), paint);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!isEnabled())
			return false;
		Rect rect = getContentRect();
		// Maps the touch into 0-1 across the content rect and clamps, so a touch in the inset
		// margin selects the edge. For example, left 16, width 200 and touch x 116 give 0.5.
		selX = Math.max(0, Math.min(1, (event.getX() - rect.left) / rect.width()));
		if (twoDimensional)
			selY = Math.max(0, Math.min(1, (event.getY() - rect.top) / rect.height()));
		if (getParent() != null)
			getParent().requestDisallowInterceptTouchEvent(event.getAction() != MotionEvent.ACTION_UP);
		invalidate();
		onUserSelection();
		return true;
	}
}
