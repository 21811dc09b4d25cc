/*
 * Makes Checkable views at any depth inside this layout act as radio buttons. Clicking one checks
 * it and unchecks every other registered one. Views are registered as they are added, and the
 * search descends into nested groups as they exist at that moment.
 */
package com.solvelin.appsupport.components;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Checkable;
import android.widget.LinearLayout;

import java.util.ArrayList;

public class ExtRadioGroup extends LinearLayout {

    private ArrayList<View> mCheckables = new ArrayList<>();

    public ExtRadioGroup(Context context) {
        super(context);
    }

    public ExtRadioGroup(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ExtRadioGroup(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void addView(View child, int index, ViewGroup.LayoutParams params) {
        // Every addView overload, including the ones used during inflation, ends up here, so each
        // attached child is scanned.
        super.addView(child, index, params);

        parseChild(child);
    }

    public void parseChild(View child) {
        // A Checkable has its click listener replaced and its own children are not searched, while
        // other ViewGroups are searched recursively.
        if (child instanceof Checkable) {
            mCheckables.add(child);
            child.setOnClickListener(view -> select(view));
        } else if (child instanceof ViewGroup) {
            parseChildren((ViewGroup) child);
        }
    }

    /**
     * If the view was never registered, every registered item ends up unchecked.
     */
    public void select(View view) {
        for (int i = 0; i < mCheckables.size(); i++) {
            Checkable checkable = (Checkable) mCheckables.get(i);

            if (checkable == view) {
                checkable.setChecked(true);
            } else {
                checkable.setChecked(false);
            }
        }
    }

    public void parseChildren(ViewGroup vg) {
        for (int i = 0; i < vg.getChildCount(); i++) {
            parseChild(vg.getChildAt(i));
        }
    }
}
