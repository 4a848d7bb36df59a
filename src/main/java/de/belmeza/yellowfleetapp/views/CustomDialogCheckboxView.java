/*
 * Yes/no form element shown as a checkbox that cannot be clicked directly. A tap on the row
 * reaches onClick, which sends the inverted state to the backend as "1" or "0" without touching
 * the box. Within this class the box and its yes/no label change only through setValue.
 */
package de.belmeza.yellowfleetapp.views;

import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.View;
import android.widget.CheckBox;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.core.widget.CompoundButtonCompat;
import androidx.fragment.app.Fragment;

import de.belmeza.yellowfleetapp.activities.R;
import de.belmeza.yellowfleetapp.forms.model.Backend;
import de.belmeza.yellowfleetapp.logger.Logger;

public class CustomDialogCheckboxView extends CustomDialogBaseView
{
  private static final String TAG = "CustomDialogCheckboxView";
  private final CheckBox mValue;

  public CustomDialogCheckboxView(@NonNull final Fragment fragment, @NonNull final Backend backend, final int id, String value)
  {
    super(fragment, backend, id);

    Logger.get().d(TAG, "CustomDialogCheckboxView()");

    setIcon(R.drawable.ic_check_box);

    mValue = new AppCompatCheckBox(fragment.requireContext());
    CompoundButtonCompat.setButtonTintList(mValue, ColorStateList.valueOf(getSelectedColor()));
    mValue.setText(R.string.no);
    mValue.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
    mValue.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
    mValue.setChecked(false);
    // Not clickable itself, so taps land on the row listener set below.
    mValue.setClickable(false);
    setControlView(mValue);

    setValue(value);

    setClickListener(this);
  }

  @Override
  public String getValue()
  {
    return mValue.isChecked() ? "1" : "0";
  }

  @Override
  public void setValue(String value)
  {
    // An empty string leaves the state unchanged; any value other than "1" shows unchecked.
    if(!value.isEmpty())
    {
      if(value.equals("1"))
      {
        mValue.setChecked(true);
        mValue.setText(R.string.yes);
      }
      else
      {
        mValue.setChecked(false);
        mValue.setText(R.string.no);
      }
    }
  }


  @Override
  public void onClick(View v)
  {
    super.onClick(v);
    if (Logger.get().isEnabled())
      Logger.get().d(TAG, "onClick()");
    setEditFlag();

    // Inverted: a checked box sends "0" and an unchecked one sends "1".
    mBackend.updateValue(mValue.isChecked() ? "0" : "1", mId);
  }

  @Override
  public boolean hasValue()
  {
    // Always true, because an unchecked box still yields "0".
    return true;
  }
}
