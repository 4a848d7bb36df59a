/*
 * Holds an initial date and time plus dialog options in a parcelable Config, then shows a picker
 * at once from the constructor. Each full constructor fills Config from separate fields, a Joda
 * DateTime or a GregorianCalendar, then snapshots those values with setInput and calls showDialog.
 * A TIME type opens the time picker and every other type opens the date picker. Config later
 * converts the picked values back with getCalendar or getDateTime, and valuesChanged compares them
 * with the snapshot so a receiver of DateTimeCallback can tell whether the user changed anything.
 */
package de.belmeza.yellowfleetapp.core.dialogs;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.fragment.app.FragmentManager;

import de.belmeza.lib.common.virtual.fun.Consumer;
import de.belmeza.yellowfleetapp.logger.Logger;

import java.util.Calendar;
import java.util.GregorianCalendar;

import org.joda.time.DateTime;

public class DateTimePicker
{
	/**
	 * Bundle key under which the dialog saves and restores its Config across recreation.
	 */
	public static final String SAVE_CONFIG    = "save_config";

	// ==========================================================================================
	// Inner classes
	// ==========================================================================================

	public enum Type { DATE, TIME, DATETIME }

	/**
	 * Implemented by the hosting activity; isDateOrTimeChange is true only when a picked value
	 * differs from the starting value.
	 */
	public interface DateTimeCallback
	{
		void onDateTimeSet(boolean isDateOrTimeChange, int requestCode, Type dateTimeType, int year, int month, int day, int hourOfDay, int minute, int second,
				GregorianCalendar aGregCal, DateTime aDateTime, int aId);
	}

	/**
	 * Month follows Calendar numbering (0 for January), while the Input fields keep the starting
	 * values for the change check.
	 */
	protected static class Config implements Parcelable
	{
		public int    Year;
		public int    Month;
		public int    Day;
		public int    Hour;
		public int    Minute;
		public int    Second;

		/**
		 * Snapshot written by setInput; only valuesChanged reads these fields.
		 */
		public int    YearInput;
		public int    MonthInput;
		public int    DayInput;
		public int    HourInput;
		public int    MinuteInput;
		public int    SecondInput;

		public int    RequestCode;
		public int    ID;
		public String Tag;
		public Type   Type;

		/**
		 * Nullable flags are written to the parcel as 0 for null, 1 for true and 2 for false.
		 */
		public Boolean CanCancel;
		public Boolean Show24Hours;
		public Boolean IsShowing;
		public Boolean  IsSet;


		/**
		 * CanCancel and Show24Hours stay null until a constructor sets them.
		 */
		public Config() { IsSet = IsShowing = false; }

		/**
		 * Reads fields in exactly the order writeToParcel writes them, so both methods must change
		 * together.
		 */
		protected Config(Parcel in)
		{
			Year     = in.readInt();
			Month    = in.readInt();
			Day      = in.readInt();
			Hour     = in.readInt();
			Minute   = in.readInt();
			Second   = in.readInt();

			YearInput   = in.readInt();
			MonthInput  = in.readInt();
			DayInput    = in.readInt();
			HourInput   = in.readInt();
			MinuteInput = in.readInt();
			SecondInput = in.readInt();

			byte tmpCanCancel    = in.readByte();
			// Turns the byte back into the flag: 0 gives null, 1 gives true, and 2 (or any other
			// value) gives false.
			CanCancel  = tmpCanCancel == 0 ? null : tmpCanCancel == 1;
			byte tmpShow24Hours  = in.readByte();
			Show24Hours = tmpShow24Hours == 0 ? null : tmpShow24Hours == 1;
			byte tmpIsSet       = in.readByte();
			IsSet    = tmpIsSet == 0 ? null : tmpIsSet == 1;
			byte tmpIsShowing   = in.readByte();
			IsShowing     = tmpIsShowing == 0 ? null : tmpIsShowing == 1;
			RequestCode   = in.readInt();
		}

		/**
		 * Called once after the starting values are set, so valuesChanged is false until a picker
		 * writes new values.
		 */
		public void setInput()
		{
			YearInput   = Year;
			MonthInput  = Month;
			DayInput    = Day;
			HourInput   = Hour;
			MinuteInput = Minute;
			SecondInput = Second;
		}

		/**
		 * True if any of the six date or time fields differs from its snapshot.
		 */
		public Boolean valuesChanged()
		{
			return (YearInput != Year) || (MonthInput != Month) || (DayInput != Day)
					|| (HourInput != Hour) || (MinuteInput != Minute) || (SecondInput != Second);
		}


		/**
		 * Starts from the current moment and overwrites the six fields, so milliseconds keep the
		 * current time's value.
		 */
		public GregorianCalendar getCalendar()
		{
			GregorianCalendar cal = new GregorianCalendar();
			try
			{
				cal.set(Calendar.YEAR      , Year);
				cal.set(Calendar.MONTH     , Month);
				cal.set(Calendar.DAY_OF_MONTH ,  Day);
				cal.set( Calendar.HOUR_OF_DAY, Hour);
				cal.set( Calendar.MINUTE     , Minute);
				cal.set(Calendar.SECOND   , Second);
			}
			catch (Exception ignored) { }
			return cal;
		}


		/**
		 * Year 0 counts as "no date set" and yields the current time.
		 */
		public DateTime getDateTime()
		{
			if (Year == 0) return new DateTime();
			// Joda numbers months from 1, so the Calendar month gets 1 added: Month 2 becomes
			// March.
			return new DateTime(Year, Month + 1, Day, Hour, Minute, Second);
		}

		@Override
		public int describeContents() { return 0; }

		@Override
		public void writeToParcel(Parcel dest, int flags)
		{
			dest.writeInt(Year);
			dest.writeInt(Month);
			dest.writeInt(Day);
			dest.writeInt(Hour);
			dest.writeInt(Minute);
			dest.writeInt(Second);

			dest.writeInt(YearInput);
			dest.writeInt(MonthInput);
			dest.writeInt(DayInput);
			dest.writeInt(HourInput);
			dest.writeInt(MinuteInput);
			dest.writeInt(SecondInput);

			// Example: CanCancel true writes 1, false writes 2, null writes 0.
			dest.writeByte((byte) (CanCancel   == null ? 0 : (CanCancel ? 1 : 2)));
			dest.writeByte((byte) (Show24Hours == null ? 0 : (Show24Hours ?   1 : 2)));
			dest.writeByte((byte) (IsSet       == null ? 0 : (IsSet ?      1 : 2)));
			dest.writeByte((byte) (IsShowing   == null ? 0 : (IsShowing ?  1 : 2)));
			dest.writeInt(RequestCode  );
		}

		public static final Creator<Config> CREATOR = new Creator<Config>()
		{
			@Override
			public Config createFromParcel(Parcel in) { return new Config(in); }
			@Override
			public Config[] newArray(int size)        { return new Config[size]; }
		};
	}


	// ==========================================================================================
	// Private members
	// ==========================================================================================

	private static final String TAG = "DateTimePicker";
	/**
	 * Created once per picker and passed by reference to the dialog, which writes the picked
	 * values into it.
	 */
	private final Config mConfig;

	// ==========================================================================================
	// Constructor
	// ==========================================================================================

	public DateTimePicker()
	{
		// Callers normally use the other constructors, which run this one first so that mConfig
		// exists before they fill it.
		Logger.get().d(TAG, "DateTimePicker()");
		mConfig      = new Config();
	}


	/////////////////////////////////////////////////////////////////////
	public DateTimePicker(FragmentManager aFragMan, String aTag, final int aRequestCode, Type aType,
	                      int aYear, int aMonth, int aDay, int aHour, int aMinute, int aSec, boolean aCanCancel, boolean aShow24, int aId,
	                      Consumer<GregorianCalendar> aCallback)
	{
		this();
		mConfig.Type   = aType;
		mConfig.Year   = aYear;
		mConfig.Month  = aMonth;
		mConfig.Day    = aDay;
		mConfig.Hour   = aHour;
		mConfig.Minute = aMinute;
		mConfig.Second = aSec;
		mConfig.CanCancel   = aCanCancel;
		mConfig.Show24Hours = aShow24;
		mConfig.RequestCode = aRequestCode;
		mConfig.Tag = aTag;
		mConfig.ID  = aId;
		// Must run after all fields are set, otherwise the snapshot would hold zeros and
		// valuesChanged would report a change.
		mConfig.setInput();

		// Showing happens inside the constructor, so building the object is enough to open the
		// dialog.
		showDialog(aFragMan, aCallback);
	}


	/////////////////////////////////////////////////////////////////////
	public DateTimePicker(FragmentManager aFragMan, String aTag, final int aRequestCode, Type aType, DateTime aDT, boolean aCanCancel,
			boolean aShow24, int aId, Consumer<GregorianCalendar> aCallback)
	{
		this();
		mConfig.Type   = aType;
		mConfig.Year   = aDT.getYear();
		// Joda's month of year 3 (March) is stored as 2, matching Calendar.MONTH.
		mConfig.Month  = aDT.getMonthOfYear() - 1;
		mConfig.Day    = aDT.getDayOfMonth();
		mConfig.Hour   = aDT.getHourOfDay();
		mConfig.Minute = aDT.getMinuteOfHour();
		mConfig.Second = aDT.getSecondOfMinute();
		mConfig.CanCancel   = aCanCancel;
		mConfig.Show24Hours = aShow24;
		mConfig.RequestCode = aRequestCode;
		mConfig.Tag = aTag;
		mConfig.ID  = aId;
		mConfig.setInput();

		showDialog(aFragMan, aCallback);
	}


	/////////////////////////////////////////////////////////////////////
	public DateTimePicker(FragmentManager aFragMan, String aTag, final int aRequestCode, Type aType, GregorianCalendar aCal, boolean aCanCancel,
	                      boolean aShow24, int aId, Consumer<GregorianCalendar> aCallback)
	{
		this();
		mConfig.Type   = aType;
		mConfig.Year   = aCal.get(Calendar.YEAR);
		// Calendar.MONTH is already 0-based, so it is copied without adjustment.
		mConfig.Month  = aCal.get(Calendar.MONTH);
		mConfig.Day    = aCal.get(Calendar.DAY_OF_MONTH);
		mConfig.Hour   = aCal.get(Calendar.HOUR_OF_DAY);
		mConfig.Minute = aCal.get(Calendar.MINUTE);
		mConfig.Second = aCal.get(Calendar.SECOND);
		mConfig.CanCancel   = aCanCancel;
		mConfig.Show24Hours = aShow24;
		mConfig.RequestCode = aRequestCode;
		mConfig.Tag = aTag;
		mConfig.ID  = aId;
		mConfig.setInput();

		showDialog(aFragMan, aCallback);
	}



	// ==========================================================================================
	// Private methods
	// ==========================================================================================

	/////////////////////////////////////////////////////////////////////
	private void showDialog(FragmentManager aFragMan, Consumer<GregorianCalendar> aCallback)
	{
		Logger.get().d(TAG, "show()");

		// DATE and DATETIME both take the date picker branch; only TIME opens the time picker.
		if (mConfig.Type == Type.TIME)
			YFTimePicker.newInstance(mConfig, aCallback).show(aFragMan, mConfig.Tag);
		else
			YFDatePicker.newInstance(mConfig, aCallback).show(aFragMan, mConfig.Tag);
	}
}
