/*
 * A time dialog that keeps Hour and Minute of a shared DateTimePicker.Config up to date as the
 * user picks. On confirmation it gives the config's calendar to the consumer and passes every
 * config field to the hosting activity, if that activity implements DateTimeCallback. It is
 * created through newInstance, either directly or by YFDatePicker for the DATETIME type, where the
 * config already carries the chosen date. The config is saved and restored under "save_config".
 */
package de.belmeza.yellowfleetapp.core.dialogs;

import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.FragmentActivity;

import com.wdullaer.materialdatetimepicker.time.TimePickerDialog;
import com.wdullaer.materialdatetimepicker.time.Timepoint;

import de.belmeza.lib.common.virtual.fun.Consumer;
import de.belmeza.yellowfleetapp.logger.Logger;

import java.util.GregorianCalendar;

/**
 * Extension of Timepicker that keeps its values in a {@link DateTimePicker.Config}
 */
public class YFTimePicker extends TimePickerDialog implements TimePickerDialog.OnTimeSetListener
{
	private static final String TAG = "YFTimePicker";

	private DateTimePicker.Config mConfig;
	private Consumer<GregorianCalendar> mConsumer;

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);

		if(savedInstanceState != null)
		{
			mConfig = savedInstanceState.getParcelable("save_config");
			// After restore only the listener is registered again; unlike the date picker, no
			// initialize call is made here.
			setOnTimeSetListener(this);
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		outState.putParcelable("save_config", mConfig);
	}

	@Override
	public void onValueSelected(Timepoint timepoint)
	{
		super.onValueSelected(timepoint);
		Logger.get().d(TAG, "onValueSelected(" + timepoint.getHour() + " : " + timepoint.getMinute() + ")");
		// Second is not written here, so it keeps the value the dialog was initialized with.
		mConfig.Hour   = timepoint.getHour();
		mConfig.Minute = timepoint.getMinute();
	}

	/**
	 * Creates a new instance of {@link TimePickerDialog} initialized to time selected by mConfig
	 */
	public static YFTimePicker newInstance(DateTimePicker.Config config, Consumer<GregorianCalendar> consumer)
	{
		Logger.get().d(TAG, "newInstance()");

		YFTimePicker picker    = new YFTimePicker();
					 picker.mConfig = config;
			 		 picker.mConsumer = consumer;
					 // Second and the 12/24-hour mode also come from the config; picker is
					 // registered as its own listener for onTimeSet.
					 picker.initialize(picker, config.Hour, config.Minute, config.Second, config.Show24Hours);

		// Set configuration
		picker.setThemeDark(true);
		picker.setVersion(Version.VERSION_2);
		picker.setStyle(STYLE_NO_FRAME, 0);
		picker.setCancelable(true);

		// Return configured object
		return picker;
	}

	@Override
	public void onTimeSet(TimePickerDialog view, int hourOfDay, int minute, int second)
	{
		Logger.get().d(TAG, "onTimeSet()");

		// When no activity is attached this is null and the instanceof check below is false, so
		// only the consumer is notified.
		FragmentActivity parent = this.getActivity();

		if(mConsumer != null)
		{
			// Consumer failures are logged as errors and swallowed, so propagation to the activity
			// still happens.
			try
			{
				mConsumer.consume(mConfig.getCalendar());
			}
			catch(Throwable e)
			{
				Logger.get().e(TAG, "onTimeSet()", e);
			}
		}

		// Propagate
		if (parent instanceof DateTimePicker.DateTimeCallback)
			((DateTimePicker.DateTimeCallback) parent).onDateTimeSet(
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
