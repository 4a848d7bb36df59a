/*
 * Row holding a Joda DateTime, edited in a date, time or date-and-time picker chosen by the Type
 * given at construction. The value's string form is ISO-8601 with a zone offset, and the label
 * shows day.month.year and 24-hour fields trimmed to that Type. A picker result is applied
 * straight through setValue.
 */
package de.belmeza.yellowfleetapp.inventory.views;

import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;

import de.belmeza.yellowfleetapp.core.dialogs.DateTimePicker;
import de.belmeza.yellowfleetapp.core.dialogs.DateTimePicker.Type;
import de.belmeza.yellowfleetapp.inventory.ui.InventoryDetailFragment;
import de.belmeza.yellowfleetapp.logger.Logger;

import java.util.Locale;

import org.joda.time.DateTime;

public class InventoryItemDateTimeView extends InventoryItemBaseView<DateTime> {
    /**
     * Passed to the picker together with this row's id.
     */
    public  static final int    REQUEST_CODE = 5647;  // for date time picker

    private static final String TAG = "InventoryItemDateTimeView";

    private final TextView mValueLabel;
    /**
     * Chooses both the picker mode and which fields getFormattedValue shows.
     */
    private final Type mType;

    public InventoryItemDateTimeView(@NonNull final InventoryDetailFragment fragment, Type type, int id) {
        super(fragment, id);

        mType = type;

        // create label for text field
        mValueLabel = createTextLabel();
        this.addView(mValueLabel);
    }


    @Override
    public void setLocked(boolean isLocked) {
        super.setLocked(isLocked, mValueLabel);
    }

    @Override
    protected DateTime fromString(String value) {
        try {
            // Empty text means no value; other text goes to Joda's parser, and a string it rejects
            // is logged and gives null.
            if (value.isEmpty())
                return null;

            return new DateTime(value);
        } catch (Exception e) {
            Logger.get().e(TAG,"fromString()", e);
            return null;
        }
    }

    @Override
    protected String toString(DateTime value) {
        // ZZ writes the offset with a colon, a form the DateTime(String) constructor in fromString
        // reads back.
        return (value == null) ? "" : value.toString("yyyy-MM-dd'T'HH:mm:ssZZ");
    }

    @Override
    public void setValue(DateTime value) {
        mValue = value;

        setChanged();

        this.mValueLabel.setText(getFormattedValue());
    }

    @Override
    public void onClick(View view) {
        // With no value the picker opens at the current time.
        DateTime dateTime = (hasValue()) ? getValue() : new DateTime();

        if (Logger.get().isEnabled())
            Logger.get().d(TAG, "onClick() " + dateTime);

        showDateTimePicker(dateTime, mType);
    }


   /*-------------------------------------------------------------------------------*
    *                          DATE AND TIME PICKER                                 *
    *-------------------------------------------------------------------------------*/

    private void showDateTimePicker(@NonNull final DateTime value, @NonNull final Type type) {
        // The result replaces the value directly, unlike the dialog rows, which report input to
        // the fragment through onFieldInput; its millis are turned into a DateTime in the default
        // time zone.
        new DateTimePicker(
                mDialogFragment.requireActivity().getSupportFragmentManager(),
                TAG,
                REQUEST_CODE,
                type,
                value,
                false,
                true,
                getId(),
                resultValue -> setValue(new DateTime(resultValue.getTimeInMillis())));
    }

    private String getFormattedValue() {
        if (hasValue()) {
            DateTime dateTime = getValue();

            // Fields are zero-padded, two digits for day, month, hour and minute and four for the
            // year; seconds and zone are not shown.
            switch (mType) {
                case DATETIME:
                    return String.format(Locale.getDefault(), "%02d.%02d.%04d %02d:%02d",
                            dateTime.getDayOfMonth(),
                            dateTime.getMonthOfYear(),
                            dateTime.getYear(),
                            dateTime.getHourOfDay(),
                            dateTime.getMinuteOfHour());

                case DATE:
                    return String.format(Locale.getDefault(), "%02d.%02d.%04d",
                            dateTime.getDayOfMonth(),
                            dateTime.getMonthOfYear(),
                            dateTime.getYear());

                case TIME:
                    return String.format(Locale.getDefault(), "%02d:%02d",
                            dateTime.getHourOfDay(),
                            dateTime.getMinuteOfHour());
            }
        }

        return "";
    }
}
