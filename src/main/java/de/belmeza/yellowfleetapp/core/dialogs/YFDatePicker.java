/*
 * A date dialog that writes each pick into a shared DateTimePicker.Config and, on confirmation,
 * either opens a YFTimePicker or delivers the result. For the DATETIME type it hands the same
 * config object and consumer to a YFTimePicker, which then sees the chosen date and does the
 * delivery. Otherwise it gives the config's calendar to the consumer and all config fields to the
 * hosting activity, if that activity implements DateTimeCallback. Instances come from newInstance,
 * and the config is kept across recreation in the saved-state bundle under "save_config".
 */
package de.belmeza.yellowfleetapp.core.dialogs;

import android.os.Bundle;
import android.view.View;

import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;

import de.belmeza.lib.common.virtual.fun.Consumer;
import de.belmeza.yellowfleetapp.logger.Logger;

import java.util.GregorianCalendar;

/**
 * Extension of Datepicker that keeps its values in a {@link DateTimePicker.Config}
 */
public class YFDatePicker extends DatePickerDialog implements DatePickerDialog.OnDateSetListener
{
	private static final String TAG = "YFDatePicker";

	/**
	 * Mutable selection state; each day or year pick overwrites it before confirmation, so
	 * onDateSet reads the latest choice from here, not from its own parameters.
	 */
	private DateTimePicker.Config	mConfig;
	private Consumer<GregorianCalendar> mConsumer;

	@Override
	public void onDayOfMonthSelected(int year, int month, int day)
	{
		super.onDayOfMonthSelected(year, month, day);
		Logger.get().d(TAG, "onDayOfMonthSelected() " + year + " - " + month + " - " + day);
		mConfig.Year  = year;
		mConfig.Month = month;
		mConfig.Day   = day;
	}

	@Override
	public void onYearSelected(int year)
	{
		super.onYearSelected(year);
		Logger.get().d(TAG, "onYearSelected() " + year);
		mConfig.Year  = year;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);

		if(savedInstanceState != null)
		{
			// Takes back the config written by onSaveInstanceState under the same key, then
			// re-initializes with this instance as listener so the restored date is shown and
			// confirmation still reaches onDateSet.
			mConfig = savedInstanceState.getParcelable("save_config");
			initialize(this, mConfig.Year, mConfig.Month, mConfig.Day);
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		outState.putParcelable("save_config", mConfig);
	}

	/**
	 * Creates a new instance of {@link DatePickerDialog} initialized to the date held by the given config
	 */
	public static YFDatePicker newInstance(DateTimePicker.Config config, Consumer<GregorianCalendar> consumer)
	{
		if(Logger.get().isEnabled())
			Logger.get().d(TAG,"newInstance()");

		YFDatePicker picker 	  = new YFDatePicker();
					 picker.mConfig = config;
					 picker.mConsumer = consumer;
					 // Passing picker itself as the listener routes confirmation to this
					 // instance's onDateSet.
					 picker.initialize(picker, config.Year, config.Month, config.Day);

		// Set configuration
		picker.setCancelable(true);
		picker.setVersion(Version.VERSION_2);
		picker.setStyle(STYLE_NO_FRAME, 0);
		picker.setThemeDark(true);

		// Return configured object
		return picker;
	}

	@Override
	public void onDateSet(DatePickerDialog v, int year, int month, int day)
	{
		Logger.get().d(TAG, "onDateSet()");

		// Show Timepicker or notify
		if(mConfig.Type == DateTimePicker.Type.DATETIME)
		{
			// The time picker receives this same config object, so its onTimeSet reports the date
			// stored here; the date dialog itself notifies nobody in this case.
			YFTimePicker.newInstance(mConfig, mConsumer).show(getParentFragmentManager(), mConfig.Tag);
		}
		else
		{
			if(mConsumer != null)
			{
				// A failing consumer is only logged, so the activity callback below still runs.
				try
				{
					mConsumer.consume(mConfig.getCalendar());
				}
				catch(Throwable e)
				{
					Logger.get().d(TAG, "onDateSet()", e);
				}
			}

			// Notify parent - this supports multiple nested dialogs
			if (this.getActivity() != null && this.getActivity() instanceof DateTimePicker.DateTimeCallback)
			{
				((DateTimePicker.DateTimeCallback) this.getActivity()).onDateTimeSet(
						mConfig.valuesChanged(),
						mConfig.RequestCode,
						mConfig.Type,
						mConfig.Year,
						mConfig.Month,
						mConfig.Day,
						mConfig.Hour,
						mConfig.Minute,
						mConfig.Second,
						mConfig.getCalendar(),
						mConfig.getDateTime(),
						mConfig.ID);
			}
		}
	}
}
