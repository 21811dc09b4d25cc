/*
 * Builds a floating speed-dial menu from a full-size dimming scrim, a main button anchored at the
 * bottom end, and label-plus-button entries stacked above it. Entries are added with
 * addExtendedFAB and stay hidden until the main button is tapped. isFabMenuOpen decides whether
 * that tap opens or closes the menu, and it turns repeated open or close calls into no-ops.
 * Opening shows the scrim and entries and animates them in. Closing fades them out, then hides the
 * scrim, drops its tap handler and restores the main icon.
 */
package com.solvelin.appsupport.components;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.view.ViewCompat;

import com.solvelin.appsupport.R;
import com.google.android.material.chip.Chip;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.zalvotec.debug.DIM;

import java.util.ArrayList;

/**
 * Speed Dial FAB
 * Extended FAB button (Chip + FAB) with close overlay when visible
 */
public class SpeedDialFAB extends ConstraintLayout
    {
    /**
     * Entry rows in the order added; the index sets both their stacking height and their animation
     * timing.
     */
    ArrayList<View> fabs = new ArrayList<>();
    View scrimView;
    FloatingActionButton fabMain;
    /**
     * Changed only by openFabMenu and closeFabMenu.
     */
    private boolean isFabMenuOpen = false;
    /**
     * Milliseconds for the scrim fade.
     */
    private final long fabAnimationDuration = 200;
    /**
     * Serves as chip elevation, row padding, the lift of a shown entry and part of the stacking
     * spacing.
     */
    int elevationPx = DIM.px(6);
    /**
     * init reads this, so the constructor taking it assigns it before calling init; the other
     * constructors leave it at 0.
     */
    int extraBottomMarginPx;

    /**
     * Constructor for creating the FAB in XML layout
     * fabs are added with addExtendedFAB()
     */
    public SpeedDialFAB(Context context, AttributeSet attrs)
        {
        super(context, attrs);
        init();
        }

    public SpeedDialFAB(Context context)
        {
        super(context);
        init();
        }

    public SpeedDialFAB(Context context, AttributeSet attrs, int defStyleAttr)
        {
        super(context, attrs, defStyleAttr);
        init();
        }

    public SpeedDialFAB(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes)
        {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
        }

    /**
     * extraBottomMarginPx is added to the bottom margin of the main FAB
     */
    public SpeedDialFAB(Context context, int extraBottomMarginPx)
        {
        super(context);
        this.extraBottomMarginPx = extraBottomMarginPx;
        init();
        }

    /**
     * The scrim is added first so that the main button and later entries draw on top of it.
     */
    private void init()
        {
        // Initialize scrim
        scrimView = new View(getContext());
        scrimView.setBackgroundColor(0x99000000); // Semi-transparent black
        scrimView.setVisibility(View.GONE);
        scrimView.setAlpha(0f); // Initially transparent

        // Set layout for scrim to fill the parent
        LayoutParams scrimParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        addView(scrimView, scrimParams);


        // Create main FAB button
        fabMain = new FloatingActionButton(getContext());
        // Entries are placed bottomToTop of this id, so it must exist before any addExtendedFAB
        // call.
        fabMain.setId(R.id.fab_main);

        fabMain.setImageResource(R.drawable.animated_baseline_add_24);

        LayoutParams fabParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        fabParams.bottomToBottom = LayoutParams.PARENT_ID;
        fabParams.endToEnd = LayoutParams.PARENT_ID;

        int m = DIM.px(16);
        // The extra bottom margin is added only below the main button.
        fabParams.setMargins(m, m, m, m + extraBottomMarginPx);

        addView(fabMain, fabParams);

        // Handle the fabMain click event to toggle sub-buttons
        fabMain.setOnClickListener(v ->
            {
            if (isFabMenuOpen)
                closeFabMenu();
            else
                openFabMenu();
            });

        }

    /**
     * Each new entry sits one slot higher than the last. Entry i gets a bottom margin of i * (3 *
     * elevationPx + DIM.px(40)) above the main button, so entry 0 touches it and entry 2 is two
     * slots up. New entries start GONE.
     */
    public void addExtendedFAB(String label, int icon, View.OnClickListener listener)
        {
        int position = fabs.size();
        View extFab = getNewExtendedFAB(label, icon, listener);
        ConstraintLayout.LayoutParams la = new ConstraintLayout.LayoutParams(
                ConstraintLayout.LayoutParams.WRAP_CONTENT,
                ConstraintLayout.LayoutParams.WRAP_CONTENT);
        la.rightMargin = DIM.px(13); // move chips closer to FABs
        int h = elevationPx * 3;
        la.bottomMargin = position * (h + DIM.px(40));

        la.endToEnd = ConstraintLayout.LayoutParams.PARENT_ID;
        la.bottomToTop = R.id.fab_main;

        addView(extFab, la);
        extFab.setVisibility(View.GONE);
        fabs.add(extFab);
        }

    /**
     * The chip and the small button both run listener and then close the menu; a tap elsewhere on
     * the row only closes it.
     */
    private View getNewExtendedFAB(String label, int icon, View.OnClickListener listener)
        {
        LinearLayout container = new LinearLayout(getContext());
        container.setOrientation(LinearLayout.HORIZONTAL);
        container.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
        // Set a click listener on the container to close the FAB menu
        container.setOnClickListener(v -> closeFabMenu());

        FloatingActionButton fab = new FloatingActionButton(getContext(), null, R.attr.floatingActionButtonSmallSecondaryStyle);
        fab.setImageResource(icon);
        fab.setOnClickListener(v ->
            {
            listener.onClick(v);
            closeFabMenu();
            });
        Chip chip = new Chip(getContext(), null, R.attr.chipStyle);
        chip.setText(label);
        chip.setCloseIconVisible(false);
        chip.setCheckable(false);
        chip.setChipStrokeWidth(0);
        ViewCompat.setElevation(chip, elevationPx);
        chip.setOnClickListener(v ->
            {
            listener.onClick(v);
            closeFabMenu();
            });

        LinearLayout.LayoutParams chipParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        chipParams.leftMargin = elevationPx;
        chipParams.rightMargin = elevationPx;
        chipParams.topMargin = elevationPx;
        chipParams.bottomMargin = elevationPx;
        container.addView(chip, chipParams);

        LinearLayout.LayoutParams fabParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        fabParams.leftMargin = elevationPx;
        fabParams.rightMargin = elevationPx;
        fabParams.topMargin = elevationPx;
        fabParams.bottomMargin = elevationPx;
        container.addView(fab, fabParams);

        return container;
        }

    /**
     * Show sub buttons FAB
     */
    private void openFabMenu()
        {
        // The guard keeps a second open from restarting the animations.
        if (isFabMenuOpen)
            return;

        isFabMenuOpen = true;

        // Show all sub buttons FAB
        for (View fab : fabs)
            fab.setVisibility(View.VISIBLE);

        // Enable scrim view and dim the background
        scrimView.setVisibility(View.VISIBLE);

        // Swaps in the opening animated icon and starts it when the drawable is animatable.
        fabMain.setImageResource(R.drawable.animated_add_rotate_open);
        Drawable drawable = fabMain.getDrawable();
        if (drawable instanceof Animatable)
            ((Animatable) drawable).start();

        // The scrim becomes tappable only after the fade-in ends, so a tap during the 200 ms fade
        // doesn't close the menu at once.
        scrimView.animate()
                .alpha(1f)
                .setDuration(fabAnimationDuration)
                .setListener(new AnimatorListenerAdapter()
                    {
                    @Override
                    public void onAnimationEnd(Animator animation)
                        {
                        // Set click listener on the scrim view to close the FAB menu
                        scrimView.setOnClickListener(v -> closeFabMenu());
                        }
                    })
                .start();

        // The staggered value is passed as the animation duration, so entry i takes i*100+200 ms:
        // 200 ms for the first, 400 ms for the third, and higher entries settle later.
        for (int i = 0; i < fabs.size(); i++)
            {
            View fab = fabs.get(i);
            long delay = i * 100 + 200; // Staggered animation duration for opening
            animateFabIn(fab, delay);
            fab.setClickable(true);
            }
        }

    /**
     * Hide sub buttons FAB
     */
    private void closeFabMenu()
        {
        // Closing an already closed menu does nothing.
        if (!isFabMenuOpen)
            return;
        isFabMenuOpen = false;

        // Plays the closing rotation; the plain add icon is set back only after the scrim fade
        // ends.
        fabMain.setImageResource(R.drawable.animated_add_rotate_close);
        Drawable drawable = fabMain.getDrawable();
        if (drawable instanceof Animatable)
            ((Animatable) drawable).start();

        // Hide scrim view and remove the dim effect
        scrimView.animate()
                .alpha(0f)
                .setDuration(fabAnimationDuration)
                .setListener(new AnimatorListenerAdapter()
                    {
                    @Override
                    public void onAnimationEnd(Animator animation)
                        {
                        super.onAnimationEnd(animation);
                        // Only once the fade ends is the scrim removed from layout and its tap
                        // handler dropped.
                        scrimView.setVisibility(GONE);
                        scrimView.setOnClickListener(null);
                        // Reset the main FAB icon to default
                        fabMain.setImageResource(R.drawable.animated_baseline_add_24);
                        }
                    })
                .start();

        // Closing uses shorter steps of i*50+200 ms, so the third entry takes 300 ms.
        for (int i = 0; i < fabs.size(); i++)
            {
            View fab = fabs.get(i);
            long delay = i * 50 + 200; // Staggered animation duration for closing
            animateFabOut(fab, delay);
            fab.setClickable(false);
            }

        }

    /**
     * Lifts the entry by elevationPx and fades it to full opacity. Clearing the listener matters
     * because the animator keeps the last one set, and the fade-out one would otherwise hide the
     * entry when this animation ends.
     */
    private void animateFabIn(View fab, long delay)
        {
        fab.animate()
                .translationY(-elevationPx)
                .alpha(1f)
                .setDuration(delay)
                .setListener(null)
                .start();
        }

    /**
     * Drops the entry back and fades it out, then makes it INVISIBLE, so it takes no touches while
     * keeping its layout slot.
     */
    private void animateFabOut(View fab, long delay)
        {
        fab.animate()
                .translationY(0)
                .alpha(0f)
                .setDuration(delay)
                .setListener(new AnimatorListenerAdapter()
                    {
                    @Override
                    public void onAnimationEnd(Animator animation)
                        {
                        super.onAnimationEnd(animation);
                        fab.setVisibility(View.INVISIBLE);
                        }
                    })
                .start();
        }


    }
