/*
 * Numeric form element built on ScannableEditTextView. Input is read as an integer or a decimal,
 * depending on the view type. After each text change the trimmed text is parsed and the normalized
 * number is written to the backend. An empty field writes an empty string, and a parse failure
 * shows an invalid-value error summary. The NFC and barcode scan buttons are forwarded to the two
 * consumers passed to the base class.
 */
package de.belmeza.yellowfleetapp.views;

import android.graphics.Typeface;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.View;
import android.view.inputmethod.EditorInfo;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import de.belmeza.yellowfleetapp.activities.R;
import de.belmeza.yellowfleetapp.async.ChainableFuture;
import de.belmeza.yellowfleetapp.forms.model.Backend;
import de.belmeza.yellowfleetapp.logger.Logger;

public class CustomDialogDigitView extends CustomDialogBaseView implements TextWatcher, ScannableEditTextView.OnScanButtonClickListener
{
  private static final String TAG = "CustomDialogDigitView";

  public enum ViewType {DOUBLE, INTEGER}

  private final ViewType mViewType;
  private final ScannableEditTextView mValue;

  public CustomDialogDigitView(@NonNull final Fragment fragment, @NonNull final Backend backend, final int id, final ViewType viewType, String value, ChainableFuture.Consumer<Integer> nfc, ChainableFuture.Consumer<Integer> barcode)
  {
    // nfc becomes consumer 0 and barcode consumer 1 for onClickNotify.
    super(fragment, backend, id, nfc, barcode);

    Logger.get().d(TAG, "CustomDialogDigitView()");

    mViewType = viewType;

    setIcon(R.drawable.ic_looks_one);

    mValue = new ScannableEditTextView(fragment.getContext());
    mValue.setScanButtons(-1);
    mValue.setHint(R.string.set_value);
    mValue.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
    mValue.setUnderline(false);
    mValue.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
    mValue.setListener(this);
    mValue.setInputPadding(0, 0, 0, getResources().getDimensionPixelSize(R.dimen.raster2));
    mValue.setSingleLine(true);
    mValue.setImeOptions(EditorInfo.IME_ACTION_DONE);

    mValue.addFilterNumeric(viewType == ViewType.DOUBLE, true);

    // An empty start value leaves the hint visible.
    if(!value.isEmpty())
      mValue.setText(value);
    setControlView(mValue);

    // Registered after the initial text is set, so that text never passes through
    // afterTextChanged.
    mValue.addTextChangedListener(this);

    // A tap anywhere on the row moves focus into the input field.
    setOnClickListener(this);
  }

  @Override
  public void setBasicConfig(final String descr, final int position, final boolean mandatory)
  {
    super.setBasicConfig(descr, position, mandatory);

    // Replaces the generic hint with one built from the description.
    mValue.setHint(getContext().getString(R.string.hint_input, descr));
  }

  @Override
  public boolean hasValue()
  {
    // Text made only of whitespace counts as no value.
    return !mValue.getText().trim().isEmpty();
  }

  @Override
  public String getValue()
  {
    return mValue.getText().trim();
  }

  @Override
  public void setValue(String value)
  {
    // storeValue parses first and throws on text that does not parse, e.g. "" or "abc"; the field
    // text is still set in that case.
    try
    {
      storeValue(value, false);
    } catch (NumberFormatException e)
    {
      Logger.get().d(TAG, "setValue() - not a number: " + value);
    }
    mValue.setText(value);
  }

  @Override
  public void onClick(View v)
  {
    super.onClick(v);
    mValue.requestFocus();
  }

  @Override
  public void onScanButtonClick(final ScannableEditTextView view, final ScannableEditTextView.ScannableButtons button)
  {
    Logger.get().d(TAG, "onScanButtonClick() " + button);
    // NFC goes to consumer 0 and BARCODE to consumer 1; any other button is ignored.
    switch (button)
    {
      case NFC:
        onClickNotify(0);
        break;
      case BARCODE:
        onClickNotify(1);
        break;
    }
  }

  @Override
  public void beforeTextChanged(CharSequence s, int start, int count, int after)
  {
  }

  @Override
  public void onTextChanged(CharSequence s, int start, int before, int count)
  {
  }

  @Override
  public void afterTextChanged(Editable s)
  {
    // Any exception from parsing or the backend is logged and shown as an error summary; the edit
    // flag is already set by then.
    try
    {
      setEditFlag();

      // Remove leading and trailing whitespaces
      final String strValue = mValue.getText().trim();
      // Empty input clears the summary and stores the empty text in the backend.
      if (strValue.length() == 0)
      {
        mBackend.setValue(strValue, mId);
        setSummary(CustomDialogBaseView.SummaryType.INFO, "");
        return;
      }
      // A successful parse writes the normalized number, and the summary is cleared afterwards.
      storeValue(strValue, true);

      setSummary(CustomDialogBaseView.SummaryType.INFO, "");
    } catch (Exception e)
    {
      Logger.get().a(TAG, "afterTextChanged()", e);
      setSummary(CustomDialogBaseView.SummaryType.ERROR, getContext().getString(R.string.invalid_value));
    }
  }

  @Override
  public void onContrastChanged(boolean mode)
  {
    super.onContrastChanged(mode);
    // In contrast mode the hint uses the contrast color; otherwise the field's default hint color
    // is restored.
    if(mode)
      mValue.setHintColor(getContrastColor());
    else
      mValue.setDefaultHintColor();
  }

  public ViewType getViewType()
  {
    return mViewType;
  }

  /**
   * Parses according to the view type and keeps the number as the field's tag. It writes to the
   * backend only when update is true. INTEGER uses parseInt, so "42" stores "42". DOUBLE first
   * turns a comma into a dot, so "3,5" stores "3.5" and "7" stores "7.0". Unparsable text throws
   * NumberFormatException before anything is stored.
   */
  private void storeValue(final String strValue, final boolean update)
  {
    Logger.get().d(TAG, "processScan() - text: " + strValue);

    if (mViewType == ViewType.INTEGER)
    {
      int value = Integer.parseInt(strValue);
      mValue.setTag(value);
      if (update)
        mBackend.setValue(String.valueOf(value), mId);
    }
    if (mViewType == ViewType.DOUBLE)
    {
      final double value = Double.parseDouble(strValue.replace(",", "."));
      mValue.setTag(value);
      if (update)
        mBackend.setValue(String.valueOf(value), mId);
    }
  }
}
