/*
 * Shows a scrolling strip of item views. init places either a ScrollView or a HorizontalScrollView
 * inside this RelativeLayout, and that scroll view holds one LinearLayout, ll, which receives
 * every item. Adding, counting, fetching and selecting items all go through ll, and scroll calls
 * are forwarded to the scroll view that exists. Touch interception takes over a drag once the
 * scroll view has reached its end in the drag's direction.
 */
package com.solvelin.appsupport.components;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import com.solvelin.appsupport.helper.AH;
import com.zalvotec.debug.DIM;

public class ListView<T extends View> extends RelativeLayout {
    protected Context context;
    boolean isVerticalScroll;

    protected LinearLayout ll;
    protected int itemMarginBefore, itemMarginAfter;
    /**
     * init creates exactly one of these two scroll views, and the other stays null.
     */
    private ScrollView scrollViewV;
    private HorizontalScrollView scrollViewH;
    float lastEventX, lastEventY;
    /**
     * A move must reach this distance, from DIM.px(context, 2f), before it counts as a drag.
     * lastEventX and lastEventY hold the raw position of the previous intercepted event.
     */
    float maxClickMovePx = 0;

    public ListView(Context context) {
        this(context, null);
    }

    public ListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs, true, false, false);
    }

    public ListView(Context context, AttributeSet attrs, boolean matchUnknownDimension, boolean isVerticalScroll, boolean fillViewport) {
        super(context, attrs);

        init(context, attrs, matchUnknownDimension, isVerticalScroll, fillViewport);
    }

    protected void init(Context context, AttributeSet attrs, boolean matchUnknownDimension, boolean isVerticalScroll, boolean fillViewport) {
        maxClickMovePx = DIM.px(context, 2f);

        this.context = context;
        this.isVerticalScroll = isVerticalScroll;

        if (isVerticalScroll) {
            setGravity(Gravity.CENTER_HORIZONTAL);
            scrollViewV = new ScrollView(context);
            {
                scrollViewV.setVerticalScrollBarEnabled(true);
                scrollViewV.setVerticalFadingEdgeEnabled(false);
            }
            RelativeLayout.LayoutParams llParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
            addView(scrollViewV, llParams);

            if (fillViewport)
                scrollViewV.setFillViewport(true);
        } else {
            setGravity(Gravity.CENTER_VERTICAL);
            scrollViewH = new HorizontalScrollView(context);
            {
                scrollViewH.setHorizontalScrollBarEnabled(false);
                scrollViewH.setHorizontalFadingEdgeEnabled(false);
            }
            RelativeLayout.LayoutParams llParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            addView(scrollViewH, llParams);

            if (fillViewport)
                scrollViewH.setFillViewport(true);
        }

        ll = new LinearLayout(context);
        // Vertical lists center items across their width, and horizontal lists align them to the
        // bottom. With fillViewport, the content is stretched to the viewport and items are also
        // centered along the scroll axis.
        ll.setBaselineAligned(false);
        if (isVerticalScroll) {
            ll.setOrientation(LinearLayout.VERTICAL);
            scrollViewV.addView(ll, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            ll.setGravity(fillViewport ? Gravity.CENTER : Gravity.CENTER_HORIZONTAL);
        } else {
            ll.setOrientation(LinearLayout.HORIZONTAL);
            scrollViewH.addView(ll, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            ll.setGravity(fillViewport ? Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL : Gravity.BOTTOM);
        }
    }

    @Override
    public void scrollTo(int x, int y) {
        // Scrolling is sent to the inner scroll view, because the items live inside it.
        if (scrollViewH != null) {
            AH.setWHDp(scrollViewH, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            scrollViewH.scrollTo(x, y);
        } else if (scrollViewV != null)
            scrollViewV.scrollTo(x, y);
    }

    @Override
    public void scrollBy(int x, int y) {
        if (scrollViewH != null)
            scrollViewH.scrollBy(x, y);
        else if (scrollViewV != null)
            scrollViewV.scrollBy(x, y);
    }

    public void selectItem(View view) {
        final int index = ll.indexOfChild(view);
        selectItem(index);
    }

    public void selectItem(int index) {
        selectItem(index, true);
    }

    public void selectItem(int index, boolean smoothScroll) {
        // Negative indexes and indexes at or past the item count are ignored.
        if (index >= 0 && index < getItemsCount()) {
            // Only the child at index keeps the selected state, and every other child loses it.
            View view = null;
            for (int i = 0; i < ll.getChildCount(); i++) {
                View child = ll.getChildAt(i);
                if (i == index)
                    view = child;
                child.setSelected(child == view);
            }
            // The scroll target puts the item's center at this view's center. For example, top
            // 400, item height 100 and list height 300 give 400 - 150 + 50 = 300, so the item's
            // center at 450 sits 150 below that offset. The calculation needs items that have
            // already been laid out.
            if (smoothScroll) {
                if (scrollViewV != null) {
                    final int width, y;
                    width = view.getMeasuredHeight();
                    y = view.getTop() - getHeight() / 2 + width / 2;
                    scrollViewV.smoothScrollTo(scrollViewV.getScrollX(), y);
                } else {
                    final int width, x;
                    width = view.getMeasuredWidth();
                    x = view.getLeft() - getWidth() / 2 + width / 2;
                    scrollViewH.smoothScrollTo(x, getScrollX());
                }
            }
        }
    }

    public void addItem(View view) {
        addItem(view, getItemsCount());
    }

    public void addItem(View view, int position) {
        // The bottom margin comes from DIM.px(2f). Left and right margins come from the last
        // setMargins call and are written to the params the view holds after adding. Items added
        // earlier keep the margins they already have.
        MarginLayoutParams layoutParams = new MarginLayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams.bottomMargin = DIM.px(2f);
        ll.addView(view, position, layoutParams);

        MarginLayoutParams layoutParamsMargin = (MarginLayoutParams) view.getLayoutParams();
        layoutParamsMargin.leftMargin = itemMarginBefore;
        layoutParamsMargin.rightMargin = itemMarginAfter;
    }

    public void removeAllItems() {
        ll.removeAllViews();
    }

    public int getItemsCount() {
        return ll != null ? ll.getChildCount() : 0;
    }

    public T getItemAt(int index) {
        // The cast is unchecked, so a child of another type fails only where the result is used as
        // T. An index out of range returns null.
        return (T) ll.getChildAt(index);
    }

    public int indexOfItem(View item) {
        int i = ll.indexOfChild(item);
        if (i > -1)
            return i;
        return -1;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (scrollViewH != null) {
            // Example: the previous raw x is 300 and the current one is 294, so moveX is -6. If 6
            // reaches maxClickMovePx, canScrollHorizontally(1) asks whether content remains to the
            // right. If none remains, returning true takes the gesture from the items and leaves
            // lastEventX as it was.
            float eventX = ev.getRawX();
            float moveX = eventX - lastEventX;
            if (ev.getAction() == MotionEvent.ACTION_MOVE && Math.abs(moveX) >= maxClickMovePx) {
                View v = scrollViewH;
                if (v.canScrollHorizontally(moveX < 0 ? 1 : -1) == false)
                    return true;
            }
            lastEventX = eventX;
        } else if (scrollViewV != null) {
            float eventY = ev.getRawY();
            float moveY = eventY - lastEventY;
            if (ev.getAction() == MotionEvent.ACTION_MOVE && Math.abs(moveY) >= maxClickMovePx) {
                View v = scrollViewV;
                if (v.canScrollVertically(moveY < 0 ? 1 : -1) == false)
                    return true;
            }
            lastEventY = eventY;
        }

        return super.onInterceptTouchEvent(ev);
    }

    public void setSpacing(int padding) {
        // Half the spacing goes on each side of every item, so setSpacing(10) gives 5 + 5 = 10
        // between neighbours and 5 of margin plus 5 of ll padding at each end.
        setMargins(padding / 2);
    }

    public void setMargins(int margins) {
        setMargins(margins, margins);
    }

    public void setMargins(int marginBefore, int marginAfter) {
        itemMarginBefore = marginBefore;
        itemMarginAfter = marginAfter;

        // Padding is set only along the scroll axis, and items that were already added keep their
        // old margins.
        if (isVerticalScroll)
            ll.setPadding(0, marginBefore, 0, marginAfter);
        else
            ll.setPadding(marginBefore, 0, marginAfter, 0);
    }

    public interface OnSizeChangeListener {
        public void onSizeChanged(int w, int h, int oldw, int oldh);
    }
}
