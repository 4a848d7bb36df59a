package de.belmeza.yellowfleetapp.views;

import android.view.View;
import android.widget.TextView;

import de.belmeza.yellowfleetapp.core.dialogs.DateTimePicker;
import de.belmeza.yellowfleetapp.inventory.ui.InventoryDetailFragment;
import de.belmeza.yellowfleetapp.logger.Logger;

import org.joda.time.DateTime;

/**
 * Joda DateTime row. mType decides both what the label shows and which picker opens.
 */
public class InventoryItemDateTimeView extends InventoryItemBaseView<DateTime> {

    public static final int REQUEST_CODE = 5647;

    private final static String TAG = "InventoryItemDateTimeView";

    private TextView mValueLabel;

    // the type of data: DATETIME, DATE, TIME
    private DateTimePicker.Type mType;

    /***********************************************************************************************
     * Constructor/Initialization
     ***********************************************************************************************
     */

    /**
     * Creates a InventoryItemDateTimeView in an InventoryDetailFragment with a given id
     * that is of a given type: DATETIME, DATE, TIME
     *
     * @param fragment The fragment this view is created in
     * @param type     The type of this view: DATETIME, DATE, TIME
     * @param id       The id of this view
     */
    public InventoryItemDateTimeView(InventoryDetailFragment fragment, DateTimePicker.Type type, int id) {
        super(fragment, id);
        mType = type;

        mValueLabel = createTextLabel();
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
    protected DateTime fromString(String value) {
        try {
            if (value.isEmpty()) {
                return null;
            }
            // Parses the ISO-8601 text that toString writes.
            return new DateTime(value);
        } catch (Exception e) {
            Logger.get().e(TAG, "fromString()", e);
            return null;
        }
    }

    @Override
    protected String toString(DateTime value) {
        if (value == null) {
            return "";
        }
        // The offset is written as ±HH:mm and milliseconds are dropped. Values that differ only in
        // milliseconds therefore compare as unchanged in isChanged.
        return value.toString("yyyy-MM-dd'T'HH:mm:ssZZ");
    }

    /**
     * Sets the value
     *
     * @param value The value
     */
    @Override
    public void setValue(DateTime value) {
        mValue = value;

        // different?
        setChanged();

        mValueLabel.setText(getFormattedValue());
    }


    /***********************************************************************************************
     * handle click
     */

    /**
     * The view was clicked -> open date dialog
     *
     * @param v The View
     */
    @Override
    public void onClick(View v) {
        DateTime value;
        if (hasValue()) {
            value = getValue();
        } else {
            // With no value set, the picker opens at the current time.
            value = new DateTime();
        }

        if (Logger.get().isEnabled()) {
            Logger.get().d(TAG, "onClick() " + value);
        }
        showDateTimePicker(value, mType);
    }


    /***********************************************************************************************
     * handle date/time input
     */

    /**
     * Shows the date/time dialog
     *
     * @param value The current value
     * @param type  The type: DATETIME, DATE or TIME
     */
    private void showDateTimePicker(DateTime value, DateTimePicker.Type type) {
        // The picker goes through the hosting activity's fragment manager, so mFragment must be
        // attached to an activity when the row is clicked.
        new DateTimePicker(mFragment.getActivity().getSupportFragmentManager(), TAG, REQUEST_CODE, type, value, false, true, getId(), null);
    }

    // create String representing the value
    private String getFormattedValue() {
        DateTime value;

        if (hasValue()) {
            value = getValue();
            // Zero-padded day.month.year with a four-digit year, so a time of 9:05 shows as
            // "09:05". The default locale decides the digits. A type outside the three cases falls
            // through to "".
            switch (mType) {
                case DATETIME:
                    return String.format("%02d.%02d.%04d %02d:%02d", value.getDayOfMonth(), value.getMonthOfYear(), value.getYear(), value.getHourOfDay(), value.getMinuteOfHour());

                case DATE:
                    return String.format("%02d.%02d.%04d", value.getDayOfMonth(), value.getMonthOfYear(), value.getYear());

                case TIME:
                    return String.format("%02d:%02d", value.getHourOfDay(), value.getMinuteOfHour());
            }
        }
        return "";
    }
}
