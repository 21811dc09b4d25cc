/*
 * A toolbar menu entry that, when clicked, opens a popup holding one numeric slider editor
 * (SeekEdit) for a value between a minimum and a maximum. The constructors fill in defaults step
 * by step and all end in the fullest one, which stores the settings and installs a click handler
 * that calls showPopupWindow. The SeekEdit is built lazily by initSeekEdit on the first
 * showPopupWindow or getView call. Until then the value, the listener and the geometric flag live
 * only in fields, and each setter also forwards to the SeekEdit once it exists. getDbValue and
 * setDbValue exchange the value as a decimal string.
 */
package com.solvelin.appsupport.components.menu;

import android.content.Context;
import android.view.Menu;
import android.view.View;
import android.widget.PopupWindow;

import com.solvelin.appsupport.components.SeekEdit;
import com.solvelin.appsupport.dialogs.SeekbarsPopupWindow;
import com.zalvotec.debug.D;

import java.util.ArrayList;

public class SeekbarMenu extends ButtonMenu {

    /**
     * Null until initSeekEdit runs from showPopupWindow or getView, which is why the setters check
     * it before forwarding.
     */
    private SeekEdit seekEdit;
    public boolean big;
    /**
     * Held until the SeekEdit is created; currentValue is later refreshed from the SeekEdit by
     * getValue.
     */
    double currentValue, minValue, maxValue;
    boolean showAsPercent;
    /**
     * maxDecimals stays -1 through the constructor chain unless the numDecimals constructor
     * supplies a count; it reaches SeekEdit.setMaxDecimals unchanged.
     */
    int inputType, maxDecimals = -1;
    String unitLabel;
    /**
     * Both are passed to SeekEdit.setData; constructors that take only useNumpadPopup copy it into
     * hideKb as well.
     */
    boolean useNumpadPopup, hideKb;
    boolean geometricSeekbar;
    private PopupWindow.OnDismissListener onPopupDismissListener;

    /**
     * Chains through the tint, big and numpad constructors, ending with tint 0, big true,
     * useNumpadPopup and hideKb true, maxDecimals -1.
     */
    public SeekbarMenu(String dbName, String label, int icon, double currentValue, double minValue, double maxValue, boolean showAsPercent, int inputType, String unitLabel, SeekEdit.OnChangedListener onChangedListener) {
        this(dbName, label, icon, 0, currentValue, minValue, maxValue, showAsPercent, inputType, unitLabel, onChangedListener);
    }

    public SeekbarMenu(String dbName, String label, int icon, double currentValue, double minValue, double maxValue, int numDecimals, SeekEdit.OnChangedListener onChangedListener) {
        // Fixed defaults: big true, tint 0, no percent, inputType 0, no unit label, numpad and
        // hideKb true, and maxDecimals set to numDecimals.
        this(dbName, true, label, icon, 0, currentValue, minValue, maxValue, false, 0, null, true, true, numDecimals, onChangedListener);
    }

    public SeekbarMenu(String dbName, boolean big, String label, int icon, double currentValue, double minValue, double maxValue, boolean showAsPercent, int inputType, String unitLabel, SeekEdit.OnChangedListener onChangedListener) {
        this(dbName, big, label, icon, 0, currentValue, minValue, maxValue, showAsPercent, inputType, unitLabel, onChangedListener);
    }

    public SeekbarMenu(String dbName, String label, int icon, int tint, double currentValue, double minValue, double maxValue, boolean showAsPercent, int inputType, String unitLabel, SeekEdit.OnChangedListener onChangedListener) {
        this(dbName, true, label, icon, tint, currentValue, minValue, maxValue, showAsPercent, inputType, unitLabel, onChangedListener);
    }

    public SeekbarMenu(String dbName, boolean big, String label, int icon, int tint, double currentValue, double minValue, double maxValue, boolean showAsPercent, int inputType, String unitLabel, SeekEdit.OnChangedListener onChangedListener) {
        this(dbName, big, label, icon, tint, currentValue, minValue, maxValue, showAsPercent, inputType, unitLabel, true, onChangedListener);
    }

    public SeekbarMenu(String dbName, String label, int icon, double currentValue, double minValue, double maxValue, boolean showAsPercent, int inputType, String unitLabel, boolean useNumpadPopup, SeekEdit.OnChangedListener onChangedListener) {
        this(dbName, label, icon, 0, currentValue, minValue, maxValue, showAsPercent, inputType, unitLabel, useNumpadPopup, onChangedListener);
    }

    public SeekbarMenu(String dbName, String label, int icon, int tint, double currentValue, double minValue, double maxValue, boolean showAsPercent, int inputType, String unitLabel, boolean useNumpadPopup, SeekEdit.OnChangedListener onChangedListener) {
        this(dbName, true, label, icon, tint, currentValue, minValue, maxValue, showAsPercent, inputType, unitLabel, useNumpadPopup, onChangedListener);
    }

    public SeekbarMenu(String dbName, boolean big, String label, int icon, int tint, double currentValue, double minValue, double maxValue, boolean showAsPercent, int inputType, String unitLabel, boolean useNumpadPopup, SeekEdit.OnChangedListener onChangedListener) {
        // useNumpadPopup is passed twice, so hideKb follows it.
        this(dbName, big, label, icon, tint, currentValue, minValue, maxValue, showAsPercent, inputType, unitLabel, useNumpadPopup, useNumpadPopup, onChangedListener);
    }

    public SeekbarMenu(String dbName, boolean big, String label, int icon, int tint, double currentValue, double minValue, double maxValue, boolean showAsPercent, int inputType, String unitLabel, boolean useNumpadPopup, boolean hideKb, SeekEdit.OnChangedListener onChangedListener) {
        this(dbName, big, label, icon, tint, currentValue, minValue, maxValue, showAsPercent, inputType, unitLabel, useNumpadPopup, hideKb, -1, onChangedListener);
    }
    public SeekbarMenu(String dbName, boolean big, String label, int icon, int tint, double currentValue, double minValue, double maxValue, boolean showAsPercent, int inputType, String unitLabel, boolean useNumpadPopup, boolean hideKb, int maxDecimals, SeekEdit.OnChangedListener onChangedListener) {
        super(label, icon, null, null);
        this.dbName = dbName;
        this.tint = tint;
        this.big = big;
        this.currentValue = currentValue;
        this.minValue = minValue;
        this.maxValue = maxValue;
        this.showAsPercent = showAsPercent;
        this.maxDecimals = maxDecimals;
        this.inputType = inputType;
        this.unitLabel = unitLabel;
        this.useNumpadPopup = useNumpadPopup;
        this.hideKb = hideKb;
        this.onChangedListener = onChangedListener;

        // Returning true marks the menu click as handled.
        onMenuItemClickListener = item -> {
            showPopupWindow();
            return true;
        };
    }

    /**
     * Kept so the listener reaches a SeekEdit created later; setOnChangedListener replaces it.
     */
    SeekEdit.OnChangedListener onChangedListener;

    /**
     * Anchors the popup below the toolbar view whose id is topMenuItemId, so toolbar and
     * topMenuItemId must already be set on this item.
     */
    public void showPopupWindow() {
        if (seekEdit == null)
            initSeekEdit();

        // The SeekEdit's change count is reset at every opening, before the popup appears.
        seekEdit.resetValueChangedCount();

        // The popup takes a list of items; this entry passes only itself, while SeekbarsSubMenu
        // passes several.
        ArrayList<ButtonMenu> items = new ArrayList<>();
        items.add(this);
        PopupWindow popupWindow = new SeekbarsPopupWindow(getContext(), items);

        popupWindow.showAsDropDown(toolbar.findViewById(topMenuItemId), 0, 0, 0);

        // The dismiss listener is attached after showing; a null field leaves the popup without
        // one.
        if (onPopupDismissListener != null)
            popupWindow.setOnDismissListener(onPopupDismissListener);
    }

    /**
     * Throws Error when there is no context, so this must run after the item has received its
     * context.
     */
    private void initSeekEdit() {
        if (getContext() == null)
            throw new Error("Invalid getActivity()=" + getContext());

        seekEdit = new SeekEdit(getContext(), big);
        seekEdit.setShowAsPercent(showAsPercent);
        seekEdit.setMaxDecimals(maxDecimals);
        seekEdit.setMinValue(minValue);
        seekEdit.setMaxValue(maxValue);
        seekEdit.setOnChangedListener(onChangedListener);
        // Uses the label text when set, otherwise resolves labelRes through the context.
        seekEdit.setData(label != null
                ? label : getContext().getString(labelRes), iconRes, currentValue, inputType, unitLabel, useNumpadPopup, hideKb);
        // Applies the flag that setGeometricSeekbar may have stored before the editor existed.
        seekEdit.setGeometricSeekbar(geometricSeekbar);
    }

    @Override
    public void addToSubMenu(Context activity, BuilderExtMenu mb, Menu menu, ExtMenuToolbar toolbar, int topMenuItemId, Menu subMenu) {
        // Added as a plain item; clicks reach the handler installed in the constructor.
        addMenuItem(activity, subMenu, iconRes);
    }

    /**
     * @return not the saved value, but the latest value
     */
    public double getValue() {
        // When the editor exists its value overwrites currentValue, so later reads return what the
        // user last set.
        if (seekEdit != null)
            currentValue = seekEdit.getValue();

        return currentValue;
    }

    public void setValue(double value) {
        this.currentValue = value;

        if (seekEdit != null)
            seekEdit.setValue(value, true);
    }

    public double getMinValue() {
        return minValue;
    }

    public double getMaxValue() {
        return maxValue;
    }

    /**
     * Stored for a future SeekEdit and forwarded to the current one if present.
     */
    public void setOnChangedListener(SeekEdit.OnChangedListener onChangedListener) {
        this.onChangedListener = onChangedListener;

        if (seekEdit != null)
            seekEdit.setOnChangedListener(onChangedListener);
    }

    public void setOnPopupDismissListener(PopupWindow.OnDismissListener onPopupDismissListener) {
        this.onPopupDismissListener = onPopupDismissListener;
    }

    /**
     * Returns this so calls can be chained after construction.
     */
    public SeekbarMenu setGeometricSeekbar(boolean geometricSeekbar) {
        D.wc("geometricSeekbar=" + geometricSeekbar);

        this.geometricSeekbar = geometricSeekbar;

        if (seekEdit != null)
            seekEdit.setGeometricSeekbar(geometricSeekbar);

        return this;
    }

    @Override
    public View getView() {
        if (seekEdit == null)
            initSeekEdit();

        return seekEdit;
    }

    /**
     * Dereferences seekEdit directly, so call only after showPopupWindow or getView has created
     * it.
     */
    public boolean isFirstChange() {
        return seekEdit.isFirstChange();
    }

    @Override
    protected String getDbValue() {
        // String.valueOf on a double gives text such as "0.5" or "3.0", which Double.parseDouble
        // in setDbValue reads back.
        return String.valueOf(getValue());
    }

    @Override
    protected void setDbValue(String value) {
        // A non-numeric string makes Double.parseDouble throw NumberFormatException;
        // onValueChanged runs only when the editor exists.
        setValue(Double.parseDouble(value));

        if (seekEdit != null)
            seekEdit.onValueChanged();
    }

}
