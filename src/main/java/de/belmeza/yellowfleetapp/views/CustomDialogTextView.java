package de.belmeza.yellowfleetapp.views;

import android.graphics.Typeface;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.View;
import android.view.inputmethod.EditorInfo;

import androidx.fragment.app.Fragment;

import de.belmeza.yellowfleetapp.activities.R;
import de.belmeza.yellowfleetapp.async.ChainableFuture;
import de.belmeza.yellowfleetapp.forms.model.Backend;
import de.belmeza.yellowfleetapp.logger.Logger;

/**
 * Free text field with an optional NFC or barcode scan. Every edit, including clearing the text, is
 * pushed to the backend at once.
 */
public class CustomDialogTextView extends CustomDialogBaseView implements TextWatcher,
                                                                          ScannableEditTextView.OnScanButtonClickListener {
    private static final String TAG = "CustomDialogTextView";

    /// Public enumeration
    public enum ViewType {TEXT10, TEXT30, TEXT500}

    /// UI references
    private final ScannableEditTextView mValue;

    /// Variable
    private int mMaxInputLength;

    /* Constructor */

    @SuppressWarnings("unchecked")
    public CustomDialogTextView(Fragment origin, final Backend backend, int id, final ViewType type, String value,
                                final ChainableFuture.Consumer<Integer> nfcClickListener,
                                final ChainableFuture.Consumer<Integer> barcodeClickListener) {

        super(origin, backend, id, nfcClickListener, barcodeClickListener);

        Logger.get().d(TAG, "CustomDialogTextView()");

        // Set correct maximum length limit
        switch (type) {
            // The length limit also shows in the summary counter, for example "12/30" for TEXT30.
            case TEXT10: mMaxInputLength = 10;
                break;
            case TEXT30: mMaxInputLength = 30;
                break;
            case TEXT500: mMaxInputLength = 500;
                break;
        }

        // Set icon for text-view
        setIcon(type == ViewType.TEXT500 ? R.drawable.ic_chat : R.drawable.ic_sms);

        // Create a new instance of EditText and add it to the value content
        mValue = new ScannableEditTextView(origin.getContext());
        mValue.setScanButtons(-1);
        mValue.setHint(R.string.set_value);
        mValue.setUnderline(false);
        mValue.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16.0f);
        mValue.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));

        // Single line unless it is the long text type
        mValue.setSingleLine(type != ViewType.TEXT500);

        // Set text view and limit number of characters
        mValue.addFilterLength(mMaxInputLength);
        mValue.setInputPadding(0, 0, 0, getResources().getDimensionPixelSize(R.dimen.raster2));
        mValue.setListener(this);

        // Set IME options to done
        mValue.setImeOptions(EditorInfo.IME_ACTION_DONE);

        // Set value if it is not empty
        if (!value.isEmpty()) mValue.setText(value);

        // Set text view as main content
        setControlView(mValue);

        // Register listener for editable state changed
        mValue.addTextChangedListener(this);

        // Add custom listener
        setOnClickListener(this);
    }

    /* Implemented methods and overridden methods */

    /**
     * Set the basic configuration. The remaining values will be set later via the update routine.
     *
     * @param name     Name of the view
     * @param group    Group of the view
     * @param editable Editable state of the view
     */
    @Override
    public void setBasicConfig(String name, int group, boolean editable) {
        // Set basic configuration
        super.setBasicConfig(name, group, editable);

        // Set hint containing the view name
        mValue.setHint(getContext().getString(R.string.hint_input, name));
    }

    /**
     * Returns the status of having a valid value.
     * Also indicates whether the value is mandatory and missing.
     *
     * @return False: value needs to be chosen, True: is valid value
     */
    @Override
    public boolean hasValue() {
        // Whitespace-only input counts as no value, matching the trimmed getValue.
        return !mValue.getText().trim().isEmpty();
    }

    /**
     * Get edit text value.
     *
     * @return Current value in the edit text view
     */
    @Override
    public String getValue() {
        // Trimmed here, while the backend is sent the untrimmed text from afterTextChanged.
        return mValue.getText().trim();
    }

    /**
     * Set edit text value.
     *
     * @param value Value to set in the edit text view
     */
    @Override
    public void setValue(String value) {
        // Set the value as text
        mValue.setText(value);
    }

    /**
     * Handle click events of inserted view-controls.
     *
     * @param v View which received the click event
     */
    @Override
    public void onClick(View v) {
        super.onClick(v);
        // A click anywhere on the row moves focus into the input.
        mValue.requestFocus();
    }

    /**
     * Handle button click events.
     *
     * @param view    EditTextView that is clicked
     * @param buttons ScannableButtons identify the clicked button
     */
    @Override
    public void onScanButtonClick(ScannableEditTextView view, ScannableEditTextView.ScannableButtons buttons) {
        Logger.get().d(TAG, "onScanButtonClick() "+buttons);

        // NFC notifies index 0 and barcode index 1, the same order in which the two listeners are
        // passed to the base constructor. Other buttons are ignored.
        switch (buttons) {
            case NFC:
                onClickNotify(0);
                break;
            case BARCODE:
                onClickNotify(1);
                break;
            default:
                break;
        }
    }

    /**
     * Handle text changed event
     *
     * @param s Contains the current edited text
     */
    @Override
    public void afterTextChanged(Editable s) {
        // The constructor sets its initial text before this watcher is added, so that text never
        // reaches here. Only later edits and setValue calls set the edit flag and update the
        // backend.
        try {
            // Set edit flag to define that value is in edit mode
            setEditFlag();

            // String is empty, clear the summary
            final String text = mValue.getText();
            // Emptying the field clears the summary and stores the empty text in the backend.
            if(text.length() == 0) {
                storeValue(text);
                setSummary(SummaryType.INFO, "");
            }

            // Set summary hint with the character count
            else {
                // Store changed value
                storeValue(text);
                // Counts characters of the untrimmed text against the limit; for example, 7 typed
                // of 10 shows "7/10".
                setSummary(SummaryType.INFO, text.length() + "/" + mMaxInputLength);
            }
        } catch (Exception e) {
            // Any failure while flagging or storing is logged and shown as an invalid-value error
            // instead of propagating out of the watcher.
            Logger.get().a(TAG, "afterTextChanged()", e);
            setSummary(SummaryType.ERROR, getContext().getString(R.string.invalid_value));
        }
    }

    /**
     * Update ui if contrast mode changed.
     *
     * @param contrast Different color mode setting for high contrast mode if enabled
     */
    @Override
    public void onContrastChanged(final boolean contrast) {
        super.onContrastChanged(contrast);

        // Force contrast hint-color mode
        if (contrast) {
            mValue.setHintColor(getContrastColor());
        }

        // Otherwise restore the default hint-color
        else {
            mValue.setDefaultHintColor();
        }
    }


    /* Private methods */

    /**
     * Store new item data as new value.
     *
     * @param value New data from input
     */
    private void storeValue(final String value) {
        Logger.get().d(TAG, "processScan() - text: " + value);
        mBackend.setValue(value, mId);
    }

    /**
     * Required by TextWatcher; all handling is in afterTextChanged.
     */
    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        // Nothing to do here..
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Nothing to do here..
    }

}
