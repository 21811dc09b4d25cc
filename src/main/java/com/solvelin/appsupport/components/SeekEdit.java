/*
 * Combines a seek bar and a numeric text field into one control that edits a single double value
 * between minValue and maxValue. The range, percent mode and decimal limit are set first through
 * the setters. setData then looks up the views, derives the decimal count and seek bar scale, and
 * wires both listeners. Dragging the bar or committing text both end in onValueChanged, which
 * counts the change and calls onChangedListener. ignoreChangeEvents stops each view's programmatic
 * update from re-triggering the other, and progress maps to value either linearly or, with
 * geometricSeekbar, on a log scale.
 */
package com.solvelin.appsupport.components;

import android.content.Context;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.solvelin.appsupport.R;
import com.solvelin.appsupport.components.helper.EditTextParams;
import com.solvelin.appsupport.components.menu.listener.OnProgressChangedListener;
import com.solvelin.appsupport.dialogs.NumpadPopupWindow;
import com.solvelin.appsupport.helper.AH;
import com.solvelin.appsupport.helper.MH;
import com.zalvotec.debug.D;
import com.zalvotec.debug.KB;

public class SeekEdit extends LinearLayout
    {
    /**
     * Decimal places used in percent mode when no maxDecimals is set, giving the 0 to 1 fraction
     * range 10^4 = 10000 seek bar steps.
     */
    static final int percentProgressAccuracy = 4;
    double minValue;
    double maxValue;
    double currentValue;
    boolean showAsPercent;
    int maxDecimals;
    /**
     * Decimal places actually in use, fixed by setData; values are rounded to this many places and
     * the seek bar gets 10^decimalsCount steps per unit of range.
     */
    int decimalsCount;
    /**
     * Seek bar maximum; progress divided by this is the fraction of the range.
     */
    int maxProgress;
    public OnChangedListener onChangedListener;
    SeekBar seekBar;
    EditText editText;
    TextView unit;
    // set while setValue updates the views so the listeners don't trigger onValueChanged()
    boolean ignoreChangeEvents;

    /**
     * Counts onValueChanged calls since the last resetValueChangedCount, read by isFirstChange.
     */
    int valueChangedCount;
    /**
     * System.nanoTime of the last numpad popup, used to ignore touches within one second of it.
     */
    long lastTimeShownNumpad = 0;

    boolean geometricSeekbar;

    public SeekEdit(Context context, boolean scaleBigMargins)
        {
        super(context);
        // -1 means no limit was set, so setData derives the decimal count itself.
        maxDecimals = -1;
        ignoreChangeEvents = false;
        geometricSeekbar = false;
        init(context, scaleBigMargins);
        }

    protected void init(Context context, boolean scaleBigMargins)
        {
        addView(LayoutInflater.from(context).inflate(scaleBigMargins ? R.layout.seek_edit_big : R.layout.seek_edit, null));
        }

    public double getValue()
        {
        return currentValue;
        }

    /**
     * Without updateText only the seek bar follows the new value, which lets the keyboard path
     * move the bar without overwriting text being typed.
     */
    public void setValue(double toValue, boolean updateText)
        {
        // Before setData has looked up the views, the value is dropped rather than stored.
        if (seekBar == null)
            return; // not initialized yet
        currentValue = toValue;
        ignoreChangeEvents = true; // prevent onChanged to be called by seekBar.setProgress
        seekBar.setProgress(getProgressFromValue(toValue));
        if (updateText)
            editText.setText(getTextValue(toValue, decimalsCount, showAsPercent));
        ignoreChangeEvents = false;
        }


    /**
     * Must run after setMinValue, setMaxValue, setShowAsPercent and setMaxDecimals, because it
     * reads them to scale the seek bar. value is also kept as the fallback restored whenever typed
     * text can't be parsed.
     */
    public void setData(String title, int icon, double value, int inputType, String unitStr, boolean useNumpadPopup, boolean liveUpdate)
        {
        seekBar = (SeekBar) findViewById(R.id.menu_action_seek);
        editText = (EditText) findViewById(R.id.menu_action_edit);
        unit = (TextView) findViewById(R.id.menu_action_unit);
        // An inputType of 0 selects a signed decimal number keyboard.
        inputType = inputType == 0 ? InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED | InputType.TYPE_NUMBER_FLAG_DECIMAL : inputType;
        editText.setInputType(inputType);
        TextView menuActionText = (TextView) findViewById(R.id.menu_action_text);
        menuActionText.setText(title);

        ((ImageView) findViewById(R.id.icon)).setImageResource(icon);

        // Percent mode edits a fraction, so its range is 1 whatever minValue and maxValue are.
        double range = showAsPercent ? 1 : maxValue - minValue;
        decimalsCount = maxDecimals <= -1 ? (showAsPercent ? percentProgressAccuracy : MH.getDecimalsCount(range)) : maxDecimals;

        // One step per smallest shown unit: a range of 10 with maxDecimals 2 gives 10 * 100 = 1000
        // steps.
        maxProgress = (int) (range * (int) Math.pow(10, decimalsCount));
        seekBar.setMax(
                maxProgress);
        // Rounding first keeps the stored value equal to what the text field shows.
        currentValue = MH.round(value, decimalsCount);
        seekBar.setProgress(getProgressFromValue(currentValue));

        editText.setText(
                getTextValue(currentValue, decimalsCount, showAsPercent));
        unit.setText(unitStr != null ? unitStr : (showAsPercent ? "%" : "p"));

        seekBar.setOnSeekBarChangeListener(new OnProgressChangedListener()
            {
            @Override
            public void onChanged(int progress)
                {
                if (ignoreChangeEvents)
                    return;
                onValueChanged(progress);
                }
            });

        // liveUpdate arrives as requestFocusWithoutKeyboard. seekbarFunc is true when a numpad
        // field loses focus and false for each keyboard keystroke.
        prepareEditText(getContext(), editText, useNumpadPopup, liveUpdate, new EditTextParams.OnEditTextChangedListener()
            {
            @Override
            public void onTextChanged(boolean seekbarFunc)
                {
                if (ignoreChangeEvents)
                    return;

                try
                    {
                    // Percent text is typed as 0 to 100 and stored as a fraction, so 25 becomes
                    // 0.25.
                    if (showAsPercent)
                        currentValue = MH.round(AH.parseEditFloat(editText) / 100.0, decimalsCount);
                    else
                        currentValue = MH.round(AH.parseEditFloat(editText), decimalsCount);
                    }
                catch (Throwable t)
                    {
                    // Only numpad mode tells the user the allowed range; both modes fall back to
                    // the value passed to setData.
                    if (useNumpadPopup)
                        AH.showMessage(editText, "Value must be between " + getTextValue(minValue, decimalsCount, showAsPercent) + " and " + getTextValue(maxValue, decimalsCount, showAsPercent));
                    currentValue = value;
                    }
                // Moves the seek bar to the parsed value and rewrites the text only when
                // seekbarFunc is true.
                setValue(currentValue, seekbarFunc);
                onValueChanged();
                }
            });
        }

    /**
     * Every change path ends here; onChangedListener must be set by then, since it is called
     * without a check.
     */
    public void onValueChanged()
        {
        valueChangedCount++;
        onChangedListener.onChanged(currentValue);
        }

    /**
     * In numpad mode the system keyboard is hidden, touches open a NumpadPopupWindow, and the edit
     * is committed when focus leaves. Otherwise every text change is reported at once.
     */
    public void prepareEditText(final Context context, EditText editText, final boolean useNumpadPopup, final boolean requestFocusWithoutKeyboard, final EditTextParams.OnEditTextChangedListener editTextChanged)
        {
        if (useNumpadPopup)
            {
            KB.hideKeyboard(context, editText);
            final EditTextParams editTextParams = new EditTextParams(editText, editTextChanged);
            editText.setOnTouchListener((v, event) ->
                {
                // 1e9 nanoseconds is one second, so repeated touch events from one tap open only
                // one popup.
                if (System.nanoTime() - lastTimeShownNumpad > 1e9f)
                    {
                    EditText editText1 = (EditText) v;
                    lastTimeShownNumpad = System.nanoTime();
                    if (requestFocusWithoutKeyboard)
                        AH.requestFocusWithoutKeyboard(context, editText1);
                    else
                        editText1.requestFocus();
                    editText1.selectAll();

                    NumpadPopupWindow numpad = new NumpadPopupWindow(context, null, R.attr.listPopupWindowStyle, false);
                    numpad.show(editTextParams);
                    }
                // Consuming every touch keeps the system keyboard and cursor handling off the
                // field.
                return true;
                });
            editText.setOnFocusChangeListener((v, hasFocus) ->
                {
                EditText editText1 = (EditText) v;
                // Gaining focus selects all text. Losing it commits the text with seekbarFunc
                // true, so the field is rewritten in the rounded format.
                if (v.isFocused())
                    {
                    editText1.selectAll();
                    if (requestFocusWithoutKeyboard)
                        KB.hideKeyboard(context, v);
                    }
                else
                    editTextChanged.onTextChanged(true);
                });
            }
        else
            {
            // Selecting all on focus lets the first keystroke replace the old value.
            editText.setSelectAllOnFocus(true);
            editText.addTextChangedListener(new TextWatcher()
                {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after)
                    {
                    }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count)
                    {
                    // Passing false makes the seek bar follow typing while the typed text is left
                    // alone.
                    editTextChanged.onTextChanged(false);
                    }

                @Override
                public void afterTextChanged(Editable s)
                    {
                    }
                });
            }
        }

    /**
     * Handles user seek bar moves by converting progress to a rounded value, showing it in the
     * text field, then notifying.
     */
    public void onValueChanged(int progress)
        {
        currentValue = getValueFromProgress(progress);
        ignoreChangeEvents = true; // prevent the text watcher from reparsing the shown text
        editText.setText(getTextValue(currentValue, decimalsCount, showAsPercent));
        ignoreChangeEvents = false;
        onValueChanged();
        }

    public void setOnChangedListener(OnChangedListener onChangedListener)
        {
        this.onChangedListener = onChangedListener;
        }

    public void setShowAsPercent(boolean showAsPercent)
        {
        this.showAsPercent = showAsPercent;
        }

    public void setMaxDecimals(int maxDecimals)
        {
        this.maxDecimals = maxDecimals;
        }

    public double getMinValue()
        {
        return minValue;
        }

    public void setMinValue(double minValue)
        {
        this.minValue = minValue;
        }

    public double getMaxValue()
        {
        return maxValue;
        }

    public void setMaxValue(double maxValue)
        {
        this.maxValue = maxValue;
        }

    /**
     * Moves the thumb to suit the new mapping while keeping the value; setData must have run,
     * since seekBar is used here.
     */
    public void setGeometricSeekbar(boolean geometricSeekbar)
        {
        this.geometricSeekbar = geometricSeekbar;
        seekBar.setProgress(getProgressFromValue(currentValue));
        }

    /**
     * Linear mode goes fraction p of the way from minValue to maxValue via MH.getPercentValue,
     * while geometric mode interpolates on a log scale; both round to decimalsCount places.
     */
    private double getValueFromProgress(int progress)
        {
        double p = (double) progress / (double) maxProgress;
        if (geometricSeekbar)
            return MH.round(geometricMix(minValue, maxValue, p), decimalsCount);
        else
            return MH.round(MH.getPercentValue(p, minValue, maxValue), decimalsCount);
        }

    /**
     * Inverse of getValueFromProgress. In geometric mode with minValue 1, maxValue 100 and value
     * 10, p = (ln 10 - ln 1) / (ln 100 - ln 1) = 0.5, and with maxProgress 99 the result is
     * Math.round(49.5) = 50.
     */
    private int getProgressFromValue(double value)
        {
        double p;
        if (geometricSeekbar)
            {
            // The log scale needs both ends positive; a bad range is only logged and the
            // calculation still goes ahead.
            if (minValue <= 0 || maxValue <= 0)
                D.e("Invalid geometric range: " + minValue + " - " + maxValue);

            p = geometricUnmix(minValue, maxValue, value);
            }
        else
            p = MH.getValuePercent(value, minValue, maxValue);
        return (int) Math.round(p * maxProgress);
        }

    /* Geometric progress calculation */
    private double geometricMix(double a, double b, double percent)
        {
        // Interpolates exponents: with a = 1, b = 100 and percent 0.5 the result is e^(0 + 0.5 *
        // ln 100) = 10, the midpoint on a log scale.
        a = Math.log(a);
        b = Math.log(b);
        return Math.pow(Math.E, a + percent * (b - a));
        }

    /**
     * Gives where toValue lies between a and b on a log scale, 0 at a and 1 at b.
     */
    private double geometricUnmix(double a, double b, double toValue)
        {
        a = Math.log(a);
        b = Math.log(b);
        toValue = Math.log(toValue);

        return (toValue - a) / (b - a);
        }

    /**
     * True only when exactly one change has happened since the last resetValueChangedCount.
     */
    public boolean isFirstChange()
        {
        return valueChangedCount == 1;
        }

    public void resetValueChangedCount()
        {
        valueChangedCount = 0;
        }

    public interface OnChangedListener
        {
        void onChanged(double toValue);
        }

    /**
     * Percent mode multiplies by 100, rounds and keeps only the whole-number part; other values
     * are formatted by MH.toString.
     */
    protected static CharSequence getTextValue(double value, int decimalsCount, boolean showAsPercent)
        {
        return String.valueOf(showAsPercent ? (int) MH.round(value * 100, decimalsCount) : MH.toString(value));
        }
    }
