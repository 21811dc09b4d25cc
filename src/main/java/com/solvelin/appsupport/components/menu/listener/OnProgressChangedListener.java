/*
 * Turns every SeekBar progress change into one abstract onChanged call, whether the user or code
 * moved the bar. Touch start and stop are ignored.
 */
package com.solvelin.appsupport.components.menu.listener;

import android.widget.SeekBar;

public abstract class OnProgressChangedListener implements SeekBar.OnSeekBarChangeListener {

    public abstract void onChanged(int progress_value);

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progressValue, boolean fromUser) {
        onChanged(progressValue);
    }
}
