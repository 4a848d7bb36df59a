/*
 * Date or time form element that shows its value in a TextView, as "dd.MM.yyyy" or "HH:mm"
 * depending on the type. setValue parses and reformats the incoming text, or shows a placeholder
 * when the text is empty, and mEmptyValue records which case holds. A tap opens a DateTimePicker
 * seeded from the shown text. The picked value is formatted by getString and sent to the backend
 * rather than written to the view here. mContrastUI selects the color of a non-empty value.
 */
package de.belmeza.yellowfleetapp.views;

import android.content.Context;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import de.belmeza.yellowfleetapp.activities.R;
import de.belmeza.yellowfleetapp.app.YellowFleetApp;
import de.belmeza.yellowfleetapp.core.dialogs.DateTimePicker;
import de.belmeza.yellowfleetapp.forms.model.Backend;
import de.belmeza.yellowfleetapp.logger.Logger;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;

public class CustomDialogDateTimeView extends CustomDialogBaseView
{
  private static final String TAG = "CustomDialogDateTimeView";
  private final DateTimePicker.Type mType;
  private boolean mContrastUI = false;
  /**
   * Starts true; getValue and hasValue answer from this flag, not from the shown text.
   */
  private boolean mEmptyValue = true;
  private TextView mValue;

  public CustomDialogDateTimeView(@NonNull final Fragment fragment, @NonNull final Backend backend, final int id, final DateTimePicker.Type type, String value)
  {
    super(fragment, backend, id);

    mType = type;

    // Runs after mType is assigned, because setValue reads it.
    init(fragment.requireActivity(), type, value);
  }

  private void init(final Context context, final DateTimePicker.Type type, String value)
  {
    Logger.get().d(TAG, "CustomDialogDateTimeView()");

    setIcon((type == DateTimePicker.Type.TIME) ? R.drawable.ic_baseline_schedule_24 : R.drawable.ic_event);

    mValue = new TextView(context);
    mValue.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
    mValue.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
    setControlView(mValue);

    setValue(value);

    setClickListener(this);
  }

  @Override
  public void setValue(String value)
  {
    mEmptyValue = value.isEmpty();
    if(!mEmptyValue)
    {
      // Parsing and formatting with the same pattern normalizes the value, so a time "8:30" is
      // shown as "08:30".
      final SimpleDateFormat sdf = new SimpleDateFormat((mType == DateTimePicker.Type.TIME) ? "HH:mm" : "dd.MM.yyyy", Locale.getDefault());
      sdf.setTimeZone(TimeZone.getDefault());

      Long milis = null;
      try
      {
        milis = sdf.parse(value).getTime();
      } catch (Throwable ignored) { }

      // A value that fails to parse falls back to the current time.
      if (null == milis)
        milis = System.currentTimeMillis();

      final String result = sdf.format(milis);

      // A value that was set clears any summary.
      setSummary(CustomDialogBaseView.SummaryType.INFO, "");
      mValue.setTextColor(mContrastUI ? getContrastColor() : getSelectedColor());
      mValue.setText(result);
    }
    else
    {
      // The placeholder keeps the default color in both contrast modes.
      mValue.setTextColor(getDefaultColor());
      // From here on the text is the placeholder, and getValue returns an empty value.
      mValue.setText((mType == DateTimePicker.Type.TIME) ? R.string.set_time : R.string.set_date);
    }
  }

  @Override
  public String getValue()
  {
    return mEmptyValue ? "" : mValue.getText().toString();
  }

  @Override
  public void onClick(View v)
  {
    super.onClick(v);
    Logger.get().d(TAG, "onClick()");

    Date date;
    GregorianCalendar calendar = new GregorianCalendar();

    final SimpleDateFormat sdf = new SimpleDateFormat((mType == DateTimePicker.Type.TIME) ? "HH:mm" : "dd.MM.yyyy", Locale.getDefault());
    sdf.setTimeZone(TimeZone.getDefault());
    // The placeholder text does not parse, so the picker then opens at the current date and time.
    try
    {
      date = sdf.parse(mValue.getText().toString());
      calendar.setTime(date);
    } catch (Throwable ignored) { }

    // The picked result is delivered to onDateTime.
    new DateTimePicker(mFragment.requireActivity().getSupportFragmentManager(),
                       null,
                       Gravity.LEFT | Gravity.BOTTOM,
                       mType,
                       calendar,
                       false,
                       true,
                       0,
                       this::onDateTime);
  }

  @Override
  public void onContrastChanged(boolean mode)
  {
    super.onContrastChanged(mode);
    mContrastUI = mode;
    // An empty value keeps the default color whatever the mode.
    mValue.setTextColor(mEmptyValue ? getDefaultColor() : (mode ? getContrastColor() : getSelectedColor()));
  }

  /**
   * A null result sends an empty string to the backend; the displayed text is not changed here.
   */
  private void onDateTime(final GregorianCalendar result)
  {
    if(null == result)
    {
      mBackend.updateValue("", mId);
    }
    else
    {
      Logger.get().d(TAG, "onDateTime() - " + result);
      mBackend.updateValue(getString(result), mId);
    }
  }

  /**
   * DATE gives two-digit day and month and a four-digit year separated by dots; the month gets +1
   * because Calendar months start at 0, so a MONTH field of 0 gives "01". TIME gives two-digit
   * hour of day and minute.
   */
  public String getString(final GregorianCalendar result)
  {
    final String value;

    if (mType == DateTimePicker.Type.DATE)
      value = String.format(YellowFleetApp.PortalMassageLocale, "%02d.%02d.%04d", result.get(GregorianCalendar.DAY_OF_MONTH), result.get(GregorianCalendar.MONTH) + 1, result.get(GregorianCalendar.YEAR));
    else
      value = String.format(YellowFleetApp.PortalMassageLocale, "%02d:%02d", result.get(GregorianCalendar.HOUR_OF_DAY), result.get(GregorianCalendar.MINUTE));

    return value;
  }

  @Override
  public boolean hasValue()
  {
    return !mEmptyValue;
  }
}
