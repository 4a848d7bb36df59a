/*
 * Shows a Boolean as a check box beside the bold title from the base row. Values cross to and from
 * saved state as "1" or "0", or "" for null, through toString and fromString. setValue stores the
 * value, recolors the title when it differs from the original, and ticks the box. Tapping the row
 * flips the value.
 */
package de.belmeza.yellowfleetapp.views;

import android.content.res.ColorStateList;
import android.view.Gravity;
import android.view.View;
import android.widget.CheckBox;

import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.core.widget.CompoundButtonCompat;

import de.belmeza.yellowfleetapp.inventory.ui.InventoryDetailFragment;
import de.belmeza.yellowfleetapp.logger.Logger;

public class InventoryItemCheckBoxView extends InventoryItemBaseView<Boolean> {

    private final static String TAG = "InventoryItemCheckBoxView";
    private final CheckBox mValueLabel;

    /***********************************************************************************************
     * Constructor/Initialization
     ***********************************************************************************************
     */

    /**
     * Creates a InventoryItemCheckBoxView in an InventoryDetailFragment with a given id
     */
    public InventoryItemCheckBoxView(InventoryDetailFragment fragment, int id) {
        super(fragment, id);
        mValueLabel = new AppCompatCheckBox(getContext());
        mValueLabel.setGravity(Gravity.CENTER_VERTICAL);
        mValueLabel.setPadding(8, 0, 0, 0);

        // Tints the box with the same color as normal text, so it does not follow the
        // changed-title color.
        CompoundButtonCompat.setButtonTintList(mValueLabel, ColorStateList.valueOf(mTextColorNormal));
        // Taps go to the row's onClick instead, so every toggle passes through setValue and keeps
        // mValue and the title color in step with the box.
        mValueLabel.setClickable(false);

        LayoutParams checkParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        checkParams.gravity = Gravity.CENTER_VERTICAL;
        checkParams.weight = 1;
        mValueLabel.setLayoutParams(checkParams);
        addView(mValueLabel);
    }


    /***********************************************************************************************
     * Implementation of the interface
     */

    /**
     * Sets the lock status for this view
     *
     * @param locked true means locked,
     *               false unlocked
     */
    @Override
    public void setLocked(boolean locked) {
        setLocked(locked, mValueLabel);
    }


    @Override
    protected Boolean fromString(String value) {
        try {
            // Only "1" gives true; "0", "" and any other string give false. A null string throws,
            // which is logged and yields null.
            return value.equals("1");
        } catch (Exception e) {
            Logger.get().e(TAG, "fromString()", e);
            return null;
        }
    }

    @Override
    protected String toString(Boolean value) {
        if (value == null) {
            return "";
        }
        return value ? "1" : "0";
    }

    /**
     * Sets the value
     *
     * @param value The value
     */
    @Override
    public void setValue(Boolean value) {
        mValue = value;

        // different?
        setChanged();

        // A null value shows an unchecked box, but mValue stays null, so hasValue still reports
        // false.
        mValueLabel.setChecked((value == null ? false : value));
    }

    /***********************************************************************************************
     * handle click
     */

    /**
     * The view was clicked -> invert value
     *
     * @param v The View
     */
    @Override
    public void onClick(View v) {
        // getStringValue is "1" only for true, so true becomes false, while false and null both
        // become true.
        setValue(!getStringValue().equals("1"));
    }
}
