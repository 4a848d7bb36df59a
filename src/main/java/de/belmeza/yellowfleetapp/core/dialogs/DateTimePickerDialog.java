/*
 * Shows a platform DatePickerDialog or TimePickerDialog built from a shared Config and writes the
 * user's choice back into that Config. The set callbacks only record values and mark IsSet; the
 * activity is notified later, when the dialog is dismissed, and only if it implements
 * DateTimeCallback. Config survives recreation through the saved instance state.
 */
package de.belmeza.yellowfleetapp.core.dialogs;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.DatePicker;
import android.widget.TimePicker;

import androidx.fragment.app.DialogFragment;

import de.belmeza.yellowfleetapp.logger.Logger;

@SuppressWarnings("ALL")
public class DateTimePickerDialog extends DialogFragment implements TimePickerDialog.OnTimeSetListener, DatePickerDialog.OnDateSetListener
{
	private static final String TAG = "FragmentDialogDateTime";

	private Dialog                    mDialog;
	private DateTimePicker.Config mConfig;


	public DateTimePickerDialog()
	{
		Logger.get().d(TAG, "DateTimePickerDialog()");
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
        super.onCreateDialog(savedInstanceState);

		// On first creation mConfig must already come from setConfig, since only a saved state
		// replaces it here.
		if (savedInstanceState != null) mConfig = savedInstanceState.getParcelable(DateTimePicker.SAVE_CONFIG);

		// Show24Hours and CanCancel are unboxed, so they must be set before the dialog is built.
		if (mConfig.Type == DateTimePicker.Type.TIME)
			mDialog = new TimePickerDialog(getContext(), this, mConfig.Hour, mConfig.Minute, mConfig.Show24Hours);
		else
			mDialog = new DatePickerDialog(getContext(), this, mConfig.Year, mConfig.Month, mConfig.Day);

		// CanCancel controls both the back button and touches outside the dialog.
		mDialog.setCancelable(mConfig.CanCancel);
		mDialog.setCanceledOnTouchOutside(mConfig.CanCancel);
		return mDialog;
	}
	
	
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
	    super.onSaveInstanceState(outState);
		outState.putParcelable(DateTimePicker.SAVE_CONFIG, mConfig);
	}

	@Override
	public void onDismiss(DialogInterface  dialog)
	{
		super.onDismiss(dialog);
		if (Logger.get().isEnabled()) Logger.get().d(TAG, "onDismiss()");

		// Dismissal without a set value, for example by cancelling, leaves IsSet false and sends
		// no callback.
		if (mConfig.IsSet && getActivity() != null && getActivity() instanceof DateTimePicker.DateTimeCallback)
		{
			((DateTimePicker.DateTimeCallback) getActivity()).onDateTimeSet(mConfig.valuesChanged(), mConfig.RequestCode, mConfig.Type, mConfig.Year, mConfig.Month,
					mConfig.Day, mConfig.Hour, mConfig.Minute, mConfig.Second, mConfig.getCalendar(), mConfig.getDateTime(), mConfig.ID);
		}
	}

	///////////////////////////////////////////////////
	public void setConfig(DateTimePicker.Config aConfig)
	{
		// Stores the caller's Config object itself, so the picked values become visible to every
		// holder of it.
		mConfig = aConfig;
	}

	///////////////////////////////////////////////////
	@Override
	public void onDateSet(DatePicker view, int year, int month , int dayOfMonth)
	{
		if ( Logger.get().isEnabled())  Logger.get().d(TAG, String.format("onDateSet() %d - %d - %d", year, month, dayOfMonth));
		mConfig.Year  = year;
		mConfig.Month = month;
		mConfig.Day   = dayOfMonth;
		// Time fields stay unchanged, so a date pick keeps the starting hour, minute and second.
		mConfig.IsSet = true;
	}

	///////////////////////////////////////////////////
	@Override
	public void onTimeSet(TimePicker view, int hourOfDay, int minute)
	{
		if (Logger.get().isEnabled()) Logger.get().d(TAG, String.format("onTimeSet() %d - %d", hourOfDay, minute));
		// Second is never touched by the time picker and keeps its starting value.
		mConfig.Hour   = hourOfDay;
		mConfig.Minute = minute;
		mConfig.IsSet  = true;
	}
}
