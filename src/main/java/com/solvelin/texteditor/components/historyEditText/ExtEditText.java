/*
 * Extends the platform EditText with its own scrolling, measurement caching and decorations.
 * onMeasure skips the full TextView measure unless the specs change or a flag asks for it, and
 * tracks the slowest measure or draw in maxProcessMs. updateLayoutData turns the current Layout
 * into text size, visible size, scroll limits and thumb lengths. dispatchTouchEvent, computeScroll
 * and scrollX/scrollY read those fields to drag content, drag the edge thumbs or fling. All of
 * them move the view through _scrollTo, which also repositions the thumbs. onDraw paints those
 * thumbs and optional line numbers over the text.
 */
package com.solvelin.texteditor.components.historyEditText;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.Editable;
import android.text.Layout;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.OverScroller;

import androidx.appcompat.widget.AppCompatEditText;
import androidx.core.view.ViewCompat;

import com.solvelin.appsupport.helper.AH;
import com.solvelin.appsupport.helper.MH;
import com.zalvotec.debug.D;
import com.zalvotec.debug.DIM;

public class ExtEditText extends AppCompatEditText {
	public static final boolean DEBUG_FUNCTIONS = false;
	public static final boolean DEBUG_SLOW_FUNCTIONS = false;
	public static final boolean DEBUG_SLOW_FREQUENT_FUNCTIONS = false;
	public static final String DEBUG_SLOW_FUNCTIONS_WARNING = null;

	/**
	 * An exact measured width at or above this value marks the view as unwrapped, which turns on
	 * horizontal scrolling.
	 */
	static final int VERY_WIDE = 1048576;// px
	private final static boolean useMeasureCache = true;
	private int cachedWidthMeasureSpec, cachedHeightMeasureSpec;
	/**
	 * Stays null until onMeasure first sees an EXACTLY width; updateLayoutData and scrollTo unbox
	 * it, so they rely on that measure having happened.
	 */
	Boolean horScrollEnabled = null;
	boolean isDarkTheme;
	private boolean invalidatedMeasure = true;
	Runnable onOomRunnable;
	public boolean fullMeasureNeeded = false;
	Paint lineNoPaint;
	/**
	 * Only raised, never lowered: each measure or draw slower than the current value replaces it,
	 * and rlaDelay and rlaSleep follow it.
	 */
	public long maxProcessMs, rlaDelay = 0, rlaSleep = 0;
	int lnPadR;
	public static final int WIDTH_UNWRAPPED_PX = VERY_WIDE;
	/**
	 * Set by onTextChanged so that layout-derived fields are refreshed lazily at the next touch
	 * rather than on every edit.
	 */
	boolean textDimensionsChanged;
	int textWidth, textHeight;

	// ScrollBar code
	int verScrollbarHeight, horScrollbarWidth;
	int scrollBarThickness, touchThickness;
	int minScrollBarLength;

	/**
	 * Both are text size minus visible size and are meaningful only while the matching canScroll
	 * flag is true.
	 */
	int maxScrollX, maxScrollY;
	int visibleWidth, visibleHeight;

	/**
	 * Slow scrolling drags the content by touch; fast scrolling drags a scrollbar thumb along the
	 * edge; flingHorizontally records which axis a fling runs on.
	 */
	boolean slowScrollingX, slowScrollingY, fastScrollingX, fastScrollingY, canScrollHor, canScrollVer, flingHorizontally;
	boolean hasFastScrolled;
	// dragging at the right/bottom edge moves the scrollbar thumbs
	boolean sideScrollingEnabled = true;

	/**
	 * Touch position and scroll offset captured at ACTION_DOWN; every move is measured against
	 * these, not against the previous event.
	 */
	float scrollingIX, scrollingIY, scrollingISX, scrollingISY;
	Drawable horThumb, verThumb;


	private OverScroller mScroller;
	private VelocityTracker mVelocityTracker;
	private int mMinimumVelocity, mMaximumVelocity;
	private int mTouchSlop;
	private int mActivePointerId = -1;

	public ExtEditText(Context context) {
		super(context);
		init();
	}

	public ExtEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public ExtEditText(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	@Override
	public boolean bringPointIntoView(int offset, boolean animating) {
		// With a layout pending, forcing a full measure makes the next onMeasure run TextView's
		// real measure instead of reusing the spec sizes.
		if(isLayoutRequested() && offset >= 0)
			fullMeasureNeeded = true;
		return super.bringPointIntoView(offset, animating);
	}

	public void setOnOomRunnable(Runnable r) {
		onOomRunnable = r;
	}

	private void setMaxProcessMs(long maxProcessMs) {
		this.maxProcessMs = maxProcessMs;
		// For example, a 40 ms measure gives rlaDelay 40 and rlaSleep 10.
		this.rlaDelay = maxProcessMs;
		this.rlaSleep = maxProcessMs / 4;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Reuse the previous measurement while the specs are unchanged and nothing invalidated it
		if (!useMeasureCache || !invalidatedMeasure && !fullMeasureNeeded && widthMeasureSpec == cachedWidthMeasureSpec && heightMeasureSpec == cachedHeightMeasureSpec) {
			setMeasuredDimension(getMeasuredWidth(), getMeasuredHeight());
		} else {
			cachedWidthMeasureSpec = widthMeasureSpec;
			cachedHeightMeasureSpec = heightMeasureSpec;
			invalidatedMeasure = false;

			final long start = System.currentTimeMillis();
			final int width = MeasureSpec.getSize(widthMeasureSpec), height = MeasureSpec.getSize(heightMeasureSpec);

			// Horizontal scrolling is enabled only for an exact, very wide (unwrapped) width
			if (MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.EXACTLY) {
				boolean horScrollEnabled = width >= WIDTH_UNWRAPPED_PX;
				// On the first exact measure only a wrapped width forces a full measure;
				// afterwards any switch between wrapped and unwrapped does.
				if (this.horScrollEnabled == null) {
					if (!(this.horScrollEnabled = horScrollEnabled)) {
						setFullMeasureNeeded(true);
					}
				} else if (horScrollEnabled != this.horScrollEnabled) {
					this.horScrollEnabled = horScrollEnabled;
					setFullMeasureNeeded(true);
				}
			}

			if (!fullMeasureNeeded) {
				// Without a full measure the spec sizes are taken as they are, skipping TextView's
				// text measurement.
				setMeasuredDimension(width, height);
			} else {
				fullMeasureNeeded = false;
				try {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				} catch (OutOfMemoryError oom) {
					// If measuring the text runs out of memory, the view still gets a size and the
					// owner is told through onOomRunnable.
					oom.printStackTrace();
					D.e("OOM: will setMeasuredDimension(" + width + ", " + height + ")");
					setMeasuredDimension(width, height);
					if (onOomRunnable != null) {
						onOomRunnable.run();
					}
				}
			}

			final long duration = System.currentTimeMillis() - start;
			if (duration > maxProcessMs) {
				setMaxProcessMs(duration);
			}
		}
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
	}

	private void init() {
		isDarkTheme = AH.isDarkTheme(getContext());

		setEditableFactory(Editable.Factory.getInstance());

		// Theme thumbs exist only from Android Q; otherwise, or if either is missing, both become
		// half-transparent grey.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
			horThumb = getHorizontalScrollbarThumbDrawable();
			verThumb = getVerticalScrollbarThumbDrawable();
		}
		if (horThumb == null || verThumb == null) {
			int color = Color.argb(128, 128, 128, 128);
			horThumb = new ColorDrawable(color);
			verThumb = new ColorDrawable(color);
		}
		if (horThumb == null) throw new Error("Invalid horThumb=" + horThumb);
		if (verThumb == null) throw new Error("Invalid verThumb=" + verThumb);
		// The platform scrollbars are off because the thumbs are drawn by onDraw at positions
		// computed here.
		setHorizontalScrollBarEnabled(false);
		setVerticalScrollBarEnabled(false);

		touchThickness = DIM.px(24);
		// A thumb is never shorter than twice the touch band, so it stays grabbable on very long
		// text.
		minScrollBarLength = touchThickness * 2;
		scrollBarThickness = getScrollBarSize();

		ViewConfiguration co = ViewConfiguration.get(getContext());
		mTouchSlop = co.getScaledTouchSlop();
		mScroller = new OverScroller(getContext());
		mMinimumVelocity = co.getScaledMinimumFlingVelocity();
		mMaximumVelocity = co.getScaledMaximumFlingVelocity();
	}

	public void setSideScrollingEnabled(boolean sideScrollingEnabled) {
		this.sideScrollingEnabled = sideScrollingEnabled;
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// Refreshes scroll limits left stale by text edits before any of them are used below.
		if(textDimensionsChanged) updateLayoutData();

		final float x = ev.getX(), y = ev.getY();
		final int visW = visibleWidth, visH = visibleHeight;

		switch(ev.getAction()) {
			case MotionEvent.ACTION_DOWN:
				initOrResetVelocityTracker();
				mVelocityTracker.addMovement(ev);
				if(!mScroller.isFinished()) mScroller.abortAnimation();

				scrollingIX = x;
				scrollingISX = getScrollX();
				scrollingIY = y;
				scrollingISY = getScrollY();

				// Touching near the bottom or right edge drags the scrollbar thumbs
				if(sideScrollingEnabled && canScrollHor && y > visH - touchThickness) {
					fastScrollingX = true;
					hasFastScrolled = false;
				}
				// In the bottom-right corner both flags can be set; ACTION_MOVE then gives thumb
				// dragging on the X axis priority.
				if(sideScrollingEnabled && canScrollVer && x > visW - touchThickness) {
					fastScrollingY = true;
					hasFastScrolled = false;
				}
				break;
			case MotionEvent.ACTION_MOVE:
				mVelocityTracker.addMovement(ev);
				boolean xChange = x != scrollingIX, yChange = y != scrollingIY;
				boolean anyChange = xChange || yChange;

				if(fastScrollingX) {
					if(anyChange) {
						hasFastScrolled = true;
						scrollX(x);
						return true;
					}
				} else if(fastScrollingY) {
					if(anyChange) {
						hasFastScrolled = true;
						scrollY(y);
						return true;
					}
				} else if(canScrollHor || canScrollVer) {

					int sbthumbPosChangeX = (int) (x - scrollingIX);
					int sbthumbPosChangeY = (int) (y - scrollingIY);

					// Vertical is tested first, and horizontal only while vertical is off, so one
					// gesture locks to a single axis. Sending ACTION_CANCEL to the superclass ends
					// its own selection or long-press handling for this gesture.
					if(canScrollVer && sbthumbPosChangeY != 0 &&
							!slowScrollingY && Math.abs(sbthumbPosChangeY) > mTouchSlop
					) {
						slowScrollingY = true;
						ev.setAction(MotionEvent.ACTION_CANCEL);
						super.dispatchTouchEvent(ev);
					}

					if(canScrollHor && sbthumbPosChangeX != 0 &&
							!slowScrollingX && !slowScrollingY && Math.abs(sbthumbPosChangeX) > mTouchSlop
					) {
						slowScrollingX = true;
						ev.setAction(MotionEvent.ACTION_CANCEL);
						super.dispatchTouchEvent(ev);
					}

					if(slowScrollingX) {
						// The content moves opposite to the finger: dragging 30 px left from
						// scroll 100 gives scroll 130, capped to the scroll range.
						_scrollTo(getCappedScrollX(scrollingISX - sbthumbPosChangeX), getScrollY());
						return true;
					} else if(slowScrollingY) {
						_scrollTo(getScrollX(), getCappedScrollY(scrollingISY - sbthumbPosChangeY));
						return true;
					}
				}
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				if(fastScrollingX || fastScrollingY) {
					fastScrollingX = false;
					fastScrollingY = false;
					// Only a thumb that actually moved consumes the release; a plain tap at the
					// edge still reaches the EditText.
					if(hasFastScrolled) {
						return true;
					}
				}
				if(slowScrollingX || slowScrollingY) {

					// computeScroll advances only this one axis, matching the lock chosen during
					// the drag.
					flingHorizontally = slowScrollingX;
					mActivePointerId = ev.getPointerId(0);

					// Velocity is in pixels per second, limited to the platform maximum.
					mVelocityTracker.computeCurrentVelocity(1000, mMaximumVelocity);
					int vx = slowScrollingX ? (int) mVelocityTracker.getXVelocity(mActivePointerId) : 0;
					int vy = slowScrollingY ? (int) mVelocityTracker.getYVelocity(mActivePointerId) : 0;
					if (Math.abs(vx) >= mMinimumVelocity || Math.abs(vy) >= mMinimumVelocity) {
						// Velocities are negated like the drag itself; the fling is unbounded here
						// because computeScroll clamps it and stops at the edges.
						mScroller.fling(
								getScrollX(),
								getScrollY(),
								-vx,
								-vy,
								Integer.MIN_VALUE,
								Integer.MAX_VALUE,
								Integer.MIN_VALUE,
								Integer.MAX_VALUE,
								0,
								0);
					}
					ViewCompat.postInvalidateOnAnimation(this);

					slowScrollingX = false;
					slowScrollingY = false;
					return true;
				}
				break;
		}
		return super.dispatchTouchEvent(ev);
	}

	private int getCappedScrollX(float scrollX) {
		return (int) MH.cap(0, scrollX, maxScrollX);
	}

	private int getCappedScrollY(float scrollY) {
		return (int) MH.cap(0, scrollY, maxScrollY);
	}

	@Override
	public void computeScroll() {
		// Runs once per animation frame while a fling is active, clamping the locked axis to
		// 0..max and aborting at either end.
		if (!mScroller.isFinished()) {
			mScroller.computeScrollOffset();
			int x = getScrollX(), y = getScrollY();
			if (flingHorizontally) {
				x = mScroller.getCurrX();
				if (x < 0) {
					x = 0;
					mScroller.abortAnimation();
				}
				if (x > maxScrollX) {
					x = maxScrollX;
					mScroller.abortAnimation();
				}
			} else {
				y = mScroller.getCurrY();
				if (y < 0) {
					y = 0;
					mScroller.abortAnimation();
				}
				if (y > maxScrollY) {
					y = maxScrollY;
					mScroller.abortAnimation();
				}
			}
			_scrollTo(x, y);

			// Keep on drawing until the animation has finished.
			ViewCompat.postInvalidateOnAnimation(this);
		}
	}

	private void initOrResetVelocityTracker() {
		if (mVelocityTracker == null) {
			mVelocityTracker = VelocityTracker.obtain();
		} else {
			mVelocityTracker.clear();
		}
	}

	private void scrollX(float x) {
		_scrollTo((int) getScroll(x, scrollingIX, scrollingISX, visibleWidth, maxScrollX, horScrollbarWidth), getScrollY());
	}
	private void scrollY(float y) {
		_scrollTo(getScrollX(), (int) getScroll(y, scrollingIY, scrollingISY, visibleHeight, maxScrollY, verScrollbarHeight));
	}
	// Maps a thumb drag position to a scroll offset, keeping the grabbed point under the finger
	private float getScroll(float c, float cI, float initialScroll, float v, float m, float sb) {
		// Nothing to scroll, which also keeps m out of the division below.
		if (m <= 0) {
			return 0;
		}
		// The distance the thumb's leading edge can travel along the track.
		float t = v - sb;
		// Where inside the thumb the finger first landed, derived from the thumb position at the
		// initial scroll.
		float rI = MH.cap(0, cI - initialScroll * t / m, sb);
		// Example: v 1000, sb 200, m 4000, so t is 800. A start scroll of 2000 puts the thumb at
		// 400; a touch at 450 gives rI 50. A finger at 650 puts the thumb at 600, so the scroll is
		// 600·4000/800 = 3000.
		float r = (c - rI) * m / t;
		return MH.cap(0, r, m);
	}

	// Scroll bar calcs
	void updateHorScrollbarPosition() {
		// canScrollHor implies textWidth exceeds visibleWidth by at least 2, so maxScrollX is
		// never zero in the division.
		if(!canScrollHor) return;
		final float sx = getScrollX();
		float posPercentage = sx / maxScrollX;

		// Bounds are in view coordinates; onDraw translates by the scroll offset so the thumb
		// stays fixed on screen.
		int left = (int) ((visibleWidth - horScrollbarWidth) * posPercentage);
		horThumb.setBounds(left, visibleHeight - scrollBarThickness, left + horScrollbarWidth, visibleHeight);
	}

	private void updateVerScrollbarPosition() {
		if(!canScrollVer) return;
		final float sy = getScrollY();
		float posPercentage = sy / maxScrollY;

		int top = (int) ((visibleHeight - verScrollbarHeight) * posPercentage);
		verThumb.setBounds(visibleWidth - scrollBarThickness, top, visibleWidth, top + verScrollbarHeight);
	}

	@Override
	protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
		super.onTextChanged(text, start, lengthBefore, lengthAfter);
		// Both flags are consumed later: one at the next touch, the other at the next onMeasure.
		textDimensionsChanged = true;
		invalidatedMeasure = true;
	}

	@Override
	public void setText(CharSequence newText, BufferType bufferType) {
		super.setText(newText, bufferType);
		// Unlike setTextWithoutUpdatingLayout, this refreshes scroll limits and thumbs
		// immediately.
		updateLayoutData();
	}

	public void setTextWithoutUpdatingLayout(CharSequence newText, BufferType bufferType) {
		super.setText(newText, bufferType);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		updateLayoutData();
	}

	@Override
	public void layout(int l, int t, int r, int b) {
		if(DEBUG_SLOW_FUNCTIONS_WARNING != null) D.w(DEBUG_SLOW_FUNCTIONS_WARNING);
		super.layout(l, t, r, b);
	}

	float getMaxLineRight(Layout layout) {
		if(DEBUG_SLOW_FUNCTIONS_WARNING != null) D.w(DEBUG_SLOW_FUNCTIONS_WARNING);
		final int lines = layout.getLineCount();
		float right = 0, f;
		for(int i = 0; i < lines; i++) {
			f = layout.getLineMax(i);
			if(f > right) right = f;
		}
		return right;
	}

	public void updateLayoutData() {
		final Layout l = getLayout();
		if(l != null) {
			textDimensionsChanged = false;
			final boolean horScrollEnabled = this.horScrollEnabled;
			// When unwrapped, the width comes from the widest line and costs one pass over all
			// lines; when wrapped, the layout width is used.
			textWidth = horScrollEnabled ? (int) getMaxLineRight(l) + getPaddingLeft() + getPaddingRight() : l.getWidth();
			textHeight = l.getHeight() + getPaddingTop() + getPaddingBottom();

			final View parent = (View) getParent();
			// The view itself can be measured as wide as WIDTH_UNWRAPPED_PX, so the visible width
			// comes from the parent.
			visibleWidth = parent.getWidth() - parent.getPaddingLeft() - parent.getPaddingRight();
			visibleHeight = getHeight();

			if (horScrollEnabled) {
				maxScrollX = textWidth - visibleWidth;
				// Thumb length is visible squared over total: 1000 visible of 5000 gives 200,
				// raised to minScrollBarLength if shorter.
				horScrollbarWidth = Math.max(minScrollBarLength, textWidth == 0 ? 0 : (visibleWidth * visibleWidth / textWidth));
			}

			maxScrollY = textHeight - visibleHeight;
			verScrollbarHeight = Math.max(minScrollBarLength, textHeight == 0 ? 0 : (visibleHeight * visibleHeight / textHeight));

			// The extra pixel keeps rounding differences from enabling a scroll range of one
			// pixel.
			canScrollHor = horScrollEnabled && textWidth > visibleWidth + 1;
			canScrollVer = textHeight > visibleHeight + 1;

			// Text that now fits is snapped back to the origin on that axis.
			if (!canScrollHor && getScrollX() > 0) {
				super.scrollTo(0, getScrollY());
			}
			if (!canScrollVer && getScrollY() > 0) {
				super.scrollTo(getScrollX(), 0);
			}

			updateHorScrollbarPosition();
			updateVerScrollbarPosition();

			return;
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		final long start = System.currentTimeMillis();
		super.onDraw(canvas);
		final long duration = System.currentTimeMillis() - start;
		if (duration > maxProcessMs) {
			setMaxProcessMs(duration);
		}

		if (canScrollHor || canScrollVer) {
			canvas.save();
			// The thumb bounds are screen-relative, so the canvas is moved by the scroll offset
			// before drawing them.
			canvas.translate(getScrollX(), getScrollY());
			if (canScrollHor) {
				horThumb.draw(canvas);
			}
			if (canScrollVer) {
				verThumb.draw(canvas);
			}
			canvas.restore();
		}

		if(lineNoPaint != null)
		{
            final Layout l = this.getLayout();
            final int lineCount = l.getLineCount();
            // Numbers count layout lines, so a wrapped paragraph gets one per visual line. Each
            // baseline is the top of the next line minus the previous line's descent, and adding
            // scrollX keeps the numbers still while the text scrolls sideways.
            for (int i = 1; i <= lineCount; i++)
				canvas.drawText(String.valueOf(i), getPaddingLeft() - lnPadR + getScrollX(), getPaddingTop() + l.getLineTop(i) - l.getLineDescent(i - 1), lineNoPaint);
           }
	}

	@Override
	public void scrollTo(int x, int y) {
		if (horScrollEnabled) {
			x = getScrollX();// Horizontal scrolling is handled manually
			if (!hasSelection()) {
				// With a bare cursor and no range selection, an off-screen cursor is brought back
				// into view.
				int pos = getOffsetPositionX(getSelectionStart());
				final int posY = getOffsetPositionY(getSelectionStart());
				final boolean isXVisible = isXVisible(pos);
				isYVisible(posY + getLineHeight() * 2);

				if(!isXVisible) {
					// The cursor ends up 8 dp inside the near edge. With visibleWidth 1000, 8 dp =
					// 16 px and the cursor at 1500 to the right, x becomes 1500 − 984 = 516.
					pos -= pos < x ? DIM.px(8) : visibleWidth - DIM.px(8);
					x = MH.cap(0, pos, maxScrollX);
				}
			}
		}
		_scrollTo(x, y);
	}

	/**
	 * Scrolls without the cursor adjustment in scrollTo; the touch and fling paths use it so their
	 * x is kept.
	 */
	public void _scrollTo(int x, int y) {
		super.scrollTo(x, y);
		updateHorScrollbarPosition();
		updateVerScrollbarPosition();
	}

	int getOffsetPositionX(int p) {
		return (int) getLayout().getPrimaryHorizontal(p);
	}

	int getOffsetPositionY(int o) {
		Layout layout = getLayout();
		return layout.getLineTop(layout.getLineForOffset(o));
	}

	boolean isXVisible(int x) {
		final int before = x - getScrollX();
		// Both ends are inclusive: from scrollX to scrollX plus visibleWidth.
		return before >= 0 && before <= visibleWidth;
	}

	boolean isYVisible(int y) {
		final int before = y - getScrollY();
		return before >= 0 && before <= visibleHeight;
	}

	public void setFullMeasureNeeded(boolean fullMeasureNeeded) {
		this.fullMeasureNeeded = fullMeasureNeeded;
	}

	public void setLineNumbers(boolean lineNumbers) {
		if(lineNumbers) {
			lineNoPaint = new Paint();
			lineNoPaint.setColor(isDarkTheme ? 0xff444444 : 0xffcccccc);
			lineNoPaint.setTextSize(getTextSize());
			// Right alignment makes each number end at the drawn x, just left of the text.
			lineNoPaint.setTextAlign(Paint.Align.RIGHT);
		} else {
			lineNoPaint = null;
		}
	}

	public void setLineNumbersBarWidth(int lineNumbersBarWidthPx) {
		setPadding(lineNumbersBarWidthPx, getPaddingTop(), getPaddingRight(), getPaddingBottom());
		// The left padding reserves the number bar, and a tenth of its width separates the numbers
		// from the text; a 100 px bar ends them at 90 px.
		lnPadR = lineNumbersBarWidthPx / 10; 
	}

	@Override
	public void setTextSize(int unit, float size) {
		super.setTextSize(unit, size);
		// Keeps the numbers the same size as the text after a size change.
		if(lineNoPaint != null)
			lineNoPaint.setTextSize(getTextSize());
	}

	@Override
	public void draw(Canvas canvas) {
		super.draw(canvas);
	}
}
