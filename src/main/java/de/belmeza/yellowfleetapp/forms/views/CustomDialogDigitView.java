package de.belmeza.yellowfleetapp.forms.views;

import android.graphics.Typeface;
import android.os.Vibrator;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.View;
import android.view.inputmethod.EditorInfo;

import androidx.fragment.app.Fragment;

import de.belmeza.app.libyfapl.ChainableFuture;
import de.belmeza.lib.common.virtual.fun.Consumer;
import de.belmeza.yellowfleetapp.activities.R;
import de.belmeza.yellowfleetapp.forms.model.Backend;
import de.belmeza.yellowfleetapp.logger.Logger;
import de.belmeza.yellowfleetapp.views.ScannableEditTextView;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Custom form dialog for digit entry
 */
public class CustomDialogDigitView extends CustomDialogBaseView implements TextWatcher, ScannableEditTextView.OnScanButtonClickListener
{
	private static final String TAG = "YFForm-CustomDialogDigitView";
	private final ScannableEditTextView mValue;
	private final ViewType              mViewType;

	/**
	 * Constructor
	 *
	 * @param vibrator       Vibration service
	 * @param backend        Backend access
	 * @param listener       First on view click listener
	 * @param secondListener Second on view click listener
	 */
	public CustomDialogDigitView(Fragment fragment, Vibrator vibrator, Backend backend, int elementId, ViewType type, String value, Consumer<Integer> listener, Consumer<Integer> secondListener) {
		super(fragment, vibrator, backend, elementId, listener, secondListener);
		Logger.get().d(TAG,"CustomDialogDigitView()");

		mViewType = type;

		// Set the icon
		setIcon(R.drawable.ic_looks_one);

		// Add the scanable edit text view as control view
		mValue = new ScannableEditTextView(fragment.getContext());

		// Configuration of the edit text view
		mValue.setScanButtons(-1);
		// Placeholder only. setBasicConfig and notifyTranslationReady replace it with the
		// title-based hint.
		mValue.setHint(R.string.set_value);
		mValue.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
		mValue.setUnderline(false);
		mValue.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL) );
		// Scan button clicks are routed to onScanButtonClick.
		mValue.setListener(this);
		mValue.setInputPadding(0,0,0, getResources().getDimensionPixelSize(R.dimen.raster2));

		// Configuration of the input field
		mValue.setSingleLine(true);
		mValue.setImeOptions(EditorInfo.IME_ACTION_DONE);
		// The first argument is true only for DOUBLE fields. mViewType must be assigned before
		// this line.
		mValue.addFilterNumeric(mViewType == ViewType.DOUBLE, true);

		// Set the current value to the edit field
		if (!value.isEmpty())
			mValue.setText(value);

		// Add our custom view control
		setControlView(mValue);

		// Set change listener
		mValue.addTextChangedListener(this);

		// Set the click listener to ourself. The click should be forwarded to the edit text.
		// if clicked outside the edit text field
		setOnClickListener(this);
	}

	/**
	 * Return the type of this instance
	 *
	 * @return {@link ViewType}
	 */
	public ViewType getViewType() {
		return mViewType;
	}

	/**
	 * Use the base setter to set the hint to the edit text. The hint can't be set here because the
	 * edit text field does not exists that early, this is why we override this method
	 *
	 * @param title              Title of the form element
	 * @param isReadOnly         ReadOnly state
	 * @param validationCount    Validation counter of this element
	 * @param translation        Translation future
	 * @param defaultTranslation Default translation
	 * @param readyAction        Action to run if all translations for this element are ready
	 * @param beginDissolve      Action to run at begin of delay dissolve
	 */
	@Override
	public void setBasicConfig(String title, boolean isReadOnly, AtomicInteger validationCount, ChainableFuture<String> translation, String defaultTranslation, Runnable readyAction, Runnable beginDissolve)
	{
		super.setBasicConfig(title, isReadOnly, validationCount, translation, defaultTranslation, readyAction, beginDissolve);
		// Until the translation arrives the hint uses the untranslated title.
		// notifyTranslationReady later replaces it.
		mValue.setHint(getContext().getString(R.string.hint_input, title));
	}

	/**
	 * Overwrite the base translation ready method to set the hint
	 *
	 * @param translation Translation result
	 */
	@Override
	protected void notifyTranslationReady(String translation) {
		// This overrides the base handling so that the hint follows the translated title.
		mValue.setHint(getContext().getString(R.string.hint_input, translation));
	}

	/**
	 * Set a value to the edit text.
	 *
	 * @param value Input value to set
	 */
	@Override
	public void setValue(final String value)
	{
		// The text watcher is attached, so this also runs afterTextChanged: the new text is
		// written to the backend and the summary is reset or set to an error.
		mValue.setText(value);
	}

	/**
	 * on view click, we request the edit text focus
	 * @param v The view that was clicked.
	 */
	@Override
	public void onClick(View v) {
		// Always set the focus to the edit text
		mValue.requestFocus();
	}

/* ScannableEditTextView.OnScanButtonClickListener implementation ************************************/

	@Override
	public void onScanButtonClick(ScannableEditTextView target, ScannableEditTextView.ScannableButtons buttonType) {
		Logger.get().d(TAG, "onScanButtonClick() " + buttonType);

		// These indices are what the click listeners receive: 0 for the NFC shortcut and 1 for the
		// barcode shortcut. Any other button type notifies nothing.
		switch (buttonType) {
			case NFC:
				// Shortcut to start the NFC code scan
				onClickNotify(0);
				break;
			case BARCODE:
				// Shortcut to start the camera barcode scan
				onClickNotify(1);
				break;
			default:
				// No action for undefined button types
				break;
		}
	}

/* TextWatcher implementation *************************************************************************/

	@Override
	public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
		// No implementation needed
	}

	@Override
	public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
		// No implementation needed
	}

	/**
	 * The user has changed the edit text - pass the new value to the backend and check the result
	 *
	 * @param editable Current editable object
	 */
	@Override
	public void afterTextChanged(Editable editable) {
		// The summary is cleared before the backend write, so a write that succeeds leaves no
		// error. Any exception from the backend replaces it with the invalid-value message and
		// keeps the field's text as typed.
		try {
			// Surrounding whitespace is never stored. An empty field passes an empty string to the
			// backend.
			String value = mValue.getText().trim();

			// Set the summary as empty (no error)
			setSummary(SummaryType.INFO, "");

			// Update the value
			mBackend.setValue(value, mId);
		} catch (Exception e) {
			Logger.get().a(TAG, "afterTextChanged()", e);

			// The value was invalid, set error message
			setSummary(SummaryType.ERROR, getContext().getString(R.string.invalid_value));
		}
	}

/* CustomDialogBaseView implementation ****************************************************************/

	/**
	 * Change the contrast of the view
	 *
	 * @param contrast If true, then change to high contrast
	 */
	@Override
	public void onContrastChanged(boolean contrast)
	{
		// The hint color follows the contrast mode along with the base colors.
		super.onContrastChanged(contrast);

		// Change the hint color
		mValue.setHintColor(contrast ? getContrastColor() : getDefaultColor());
	}

	/**
	 * Numeric type of the input
	 */
	public enum ViewType
	{
		/** This instance refers to a double form field */
		DOUBLE,

		/** This instance refers to an integer form field */
		INTEGER,
	}

}
