/*
 * Row showing a Boolean as a check box that toggles when the row is tapped; the string form is "1"
 * or "0", with null as an empty string.
 */
package de.belmeza.yellowfleetapp.inventory.views;

import android.content.res.ColorStateList;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TableRow;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.core.widget.CompoundButtonCompat;

import de.belmeza.yellowfleetapp.inventory.ui.InventoryDetailFragment;
import de.belmeza.yellowfleetapp.logger.Logger;

public class InventoryItemCheckBoxView extends InventoryItemBaseView<Boolean> {
    private static final String   TAG = "InventoryItemCheckBoxView";

    private final CheckBox mValueLabel;


    public InventoryItemCheckBoxView(@NonNull final InventoryDetailFragment fragment, int id) {
        super(fragment, id);

        // Column "value" - check box for the "value" column
        this.mValueLabel = new AppCompatCheckBox(getContext());
        this.mValueLabel.setGravity(Gravity.CENTER_VERTICAL);
        this.mValueLabel.setPadding(8, 0, 0, 0);
        CompoundButtonCompat.setButtonTintList(this.mValueLabel, ColorStateList.valueOf(mTextColorNormal));
        // The box itself ignores taps, so the row's onClick handles the toggle, and locking the
        // row also locks the box.
        this.mValueLabel.setClickable(false);

        TableRow.LayoutParams zParams = new TableRow.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT);
        zParams.gravity = Gravity.CENTER_VERTICAL;
        zParams.weight = 1;
        this.mValueLabel.setLayoutParams(zParams);

        addView(this.mValueLabel);
    }

    @Override
    public void setLocked(boolean isLocked) {
        // CheckBox is a TextView subclass, so the lock icon is drawn beside the box.
        setLocked(isLocked, this.mValueLabel);
    }

    @Override
    protected Boolean fromString(String value) {
        try {
            // Only "1" gives true; a null input throws here, is logged and gives null.
            return value.equals("1");

        } catch (Exception e) {
            Logger.get().e(TAG,"fromString()", e);
            return null;
        }
    }

    @Override
    protected String toString(Boolean value) {
        return (value == null) ? "" : ((value) ? "1" : "0");
    }

    @Override
    public void setValue(Boolean value) {
        mValue = value;

        setChanged();

        // A null value shows as unchecked.
        this.mValueLabel.setChecked((value != null) && value);
    }

    @Override
    public void onClick(View view) {
        // Null and false both print something other than "1", so a tap turns null into true and
        // true into false.
        setValue(!getStringValue().equals("1"));
    }
}
