/*
 * Shows a date or time field as text with a delete button. Tapping the row opens a DateTimePicker
 * seeded from the shown text. A picked value is formatted with PortalMassageLocale and written to
 * the Backend, and clearing writes "". mContrastUI and mEmptyValue keep the state that setValue
 * and onContrastChanged need to pick consistent colors.
 */
package de.belmeza.yellowfleetapp.forms.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Vibrator;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import de.belmeza.lib.common.yfui.ImageManipulation;
import de.belmeza.yellowfleetapp.activities.R;
import de.belmeza.yellowfleetapp.app.YellowFleetApp;
import de.belmeza.yellowfleetapp.core.dialogs.DateTimePicker;
import de.belmeza.yellowfleetapp.forms.model.Backend;
import de.belmeza.yellowfleetapp.logger.Logger;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.Objects;
import java.util.TimeZone;

@SuppressLint("ViewConstructor")
public class CustomDialogDateTimeView extends CustomDialogBaseView {

    private static final String TAG = "YFForm-CustomDialogDateTimeView";

    /**
     * TIME selects "HH:mm" and the clock icon; setValue and init treat every other type as a date.
     */
    private final DateTimePicker.Type mType;

    // -------- UI ----------

    private TextView mValue;

    // -------- Logic ----------

    private boolean mContrastUI = false;
    /**
     * Stays true until a non-empty value is set, and selects the default rather than the selected
     * color.
     */
    private boolean mEmptyValue = true;

    // --------- Public Operations ---------

    public CustomDialogDateTimeView(Fragment fragment, Vibrator vibrator, Backend backend, int id, DateTimePicker.Type type, String value) {
        super(fragment, vibrator, backend, id);
        mType = type;
        init(fragment.requireActivity(), mType, value);
    }

    private void init(Context context, DateTimePicker.Type type, String value) {
        Logger.get().d(TAG, "CustomDialogDateTimeView()");

        mBtnFreeAction.setImageResource(R.drawable.ic_delete);
        // The delete button stays visible even for an empty value.
        mBtnFreeAction.setVisibility(VISIBLE);
        setIcon((type == DateTimePicker.Type.TIME) ? R.drawable.ic_baseline_schedule_24 : R.drawable.ic_event);

        mValue = new TextView(context);
        mValue.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        mValue.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        setControlView(mValue);
        setValue(value);

        // Routes taps on both the row and the delete button to onClick.
        setClickListener(this);
    }

    @Override
    public void setValue(String strValue) {

        // isEmpty rather than isBlank, so a whitespace-only value goes on to parsing.
        mEmptyValue = strValue.isEmpty();

        if (mEmptyValue) {
            mValue.setTextColor((mContrastUI) ? getContrastColor() : getDefaultColor());
            mValue.setText((mType == DateTimePicker.Type.TIME) ? R.string.set_time : R.string.set_date);

        } else {

            // Data was provided, try to parse it, but create a date even if parse fails.
            SimpleDateFormat format = new SimpleDateFormat((mType == DateTimePicker.Type.TIME) ? "HH:mm" : "dd.MM.yyyy", Locale.getDefault());
            format.setTimeZone(TimeZone.getDefault());
            // Stays null when parsing fails. The current time is then shown instead of the value.
            Long date = null;
            try {
                date = Objects.requireNonNull(format.parse(strValue)).getTime();
            } catch (Throwable ignored) {
                // The date was unparseable...
            }
            // An unparseable value shows the current date or time while the stored value stays
            // unchanged. A parsed value is reformatted, so "7:5" shows as "07:05".
            String prettyText = format.format((date == null) ? System.currentTimeMillis() : date);
            setSummary(SummaryType.INFO, "");
            mValue.setTextColor((mContrastUI) ? getContrastColor() : getSelectedColor());
            mValue.setText(prettyText);
        }
    }

    @Override
    public void onClick(View v) {
        Logger.get().d(TAG, "onClick()");

        if (v.getId() == R.id.btn_free_action) {
            // Clicked the x for removing content
            mBackend.updateValue("", mId);
            return;
        }

        // Defaults to now. The placeholder text from setValue fails to parse, which leaves now as
        // the start value.
        GregorianCalendar initDate = new GregorianCalendar();
        SimpleDateFormat format = new SimpleDateFormat((mType == DateTimePicker.Type.TIME) ? "HH:mm" : "dd.MM.yyyy", Locale.getDefault());
        format.setTimeZone(TimeZone.getDefault());
        try {
            initDate.setTime(Objects.requireNonNull(format.parse(mValue.getText().toString())));
        } catch (Throwable ignored) {
            // Date unparseable!
        }

        new DateTimePicker(mFragment.requireActivity().getSupportFragmentManager(), null, Gravity.BOTTOM | Gravity.LEFT, mType, initDate, false, true, 0, this::onDateTime);
    }

    @Override
    public void onContrastChanged(boolean isEnabled) {
        super.onContrastChanged(isEnabled);
        mContrastUI = isEnabled;
        // Contrast overrides everything; otherwise an empty value gets the default color and a set
        // value gets the selected color.
        mValue.setTextColor((isEnabled) ? getContrastColor() : (mEmptyValue) ? getDefaultColor() : getSelectedColor());
        mBtnFreeAction.setImageDrawable(ImageManipulation.getColoredDrawableDirect(getContext(), R.drawable.ic_delete, (mContrastUI) ? getContrastColor() : getDefaultColor(), true));
    }

    // --------- callbacks ---------

    private void onDateTime(GregorianCalendar dt) {
        // A null result from the picker means the value was cleared.
        if (dt == null) {
            // No date chosen, clear the value
            mBackend.updateValue("", mId);
            return;
        }

        Logger.get().d(TAG, "onDateTime() - " + dt);
        mBackend.updateValue(getString(dt), mId);
    }

    /**
     * Calendar.MONTH is zero-based, hence the +1. Fields are zero-padded, so 9:05 becomes "09:05".
     */
    public String getString(GregorianCalendar value) {
        if (mType == DateTimePicker.Type.DATE)
            return String.format(YellowFleetApp.PortalMassageLocale, "%02d.%02d.%04d", value.get(Calendar.DAY_OF_MONTH), value.get(Calendar.MONTH) + 1, value.get(Calendar.YEAR));
        else
            return String.format(YellowFleetApp.PortalMassageLocale, "%02d:%02d", value.get(Calendar.HOUR_OF_DAY), value.get(Calendar.MINUTE));
    }
}
