/*
 * Shows a free-text form field with a 10, 30 or 500 character limit. The constructor sets the
 * limit, the icon, single- or multi-line input and a length filter. Each edit goes through
 * afterTextChanged, which updates a character counter in the summary and writes the text to the
 * backend under mId. The NFC and barcode scan buttons are passed to onClickNotify as indexes 0 and
 * 1.
 */
package de.belmeza.yellowfleetapp.forms.views;

import android.graphics.Typeface;
import android.os.Vibrator;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.View;
import android.view.inputmethod.EditorInfo;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import de.belmeza.app.libyfapl.ChainableFuture;
import de.belmeza.lib.common.virtual.fun.Consumer;
import de.belmeza.yellowfleetapp.activities.R;
import de.belmeza.yellowfleetapp.forms.model.Backend;
import de.belmeza.yellowfleetapp.logger.Logger;
import de.belmeza.yellowfleetapp.views.ScannableEditTextView;

import java.util.concurrent.atomic.AtomicInteger;

public class CustomDialogTextView extends CustomDialogBaseView implements TextWatcher, ScannableEditTextView.OnScanButtonClickListener {
    private final static String TAG = "YFForm-CustomDialogTextView";

    public enum ViewType {TEXT10, TEXT30, TEXT500}

    private final ScannableEditTextView mValue;
    /**
     * Set once by the type switch and used both for the input filter and for the counter's upper
     * bound.
     */
    private int mMaxInputLength;

    public CustomDialogTextView(@NonNull Fragment fragment, @NonNull Vibrator vibrator, @NonNull Backend backend, int id, ViewType type, @NonNull String def,
                                Consumer<Integer> setUpdateListener, Consumer<Integer> removeUpdateListener) {
        super(fragment, vibrator, backend, id, setUpdateListener, removeUpdateListener);
        Logger.get().d(TAG, "CustomDialogTextView()");

        switch (type) {
            case TEXT10:
                mMaxInputLength = 10;
                break;
            case TEXT30:
                mMaxInputLength = 30;
                break;
            case TEXT500:
                mMaxInputLength = 500;
                break;
        }

        setIcon((type == ViewType.TEXT500) ? R.drawable.ic_chat : R.drawable.ic_sms);

        mValue = new ScannableEditTextView(fragment.getContext());
        mValue.setScanButtons(-1);
        mValue.setHint(R.string.set_value);
        mValue.setUnderline(false);
        mValue.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        mValue.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        // Only TEXT500 allows several lines, and it also gets the chat icon.
        mValue.setSingleLine(type != ViewType.TEXT500);
        mValue.addFilterLength(mMaxInputLength);
        mValue.setInputPadding(0, 0, 0, this.getResources().getDimensionPixelSize(R.dimen.raster2));
        mValue.setListener(this);
        mValue.setImeOptions(EditorInfo.IME_ACTION_DONE);

        // An empty default leaves the field blank so the hint shows.
        if (!def.isEmpty()) mValue.setText(def);

        setControlView(mValue);
        // The watcher is attached after the default text is set, so that text does not pass
        // through afterTextChanged or get written to the backend here.
        mValue.addTextChangedListener(this);
        mValue.attachLongClickNotificator(this::onLongClickNotify);
        setOnClickListener(this);
    }

    @Override
    public void setBasicConfig(@NonNull String title, boolean enable, @NonNull AtomicInteger id, @NonNull ChainableFuture<String> trans,
                               String summary, @NonNull Runnable started, @NonNull Runnable completed) {
        super.setBasicConfig(title, enable, id, trans, summary, started, completed);
        // The hint uses the untranslated title at first; notifyTranslationReady replaces it when
        // the translation arrives.
        mValue.setHint(getContext().getString(R.string.hint_input, title));
    }

    @Override
    protected void notifyTranslationReady(@NonNull String title) { mValue.setHint(getContext().getString(R.string.hint_input, title)); }

    @Override
    public void setValue(@NonNull String value) { mValue.setText(value); }

    @Override
    public void onClick(View view) {
        super.onClick(view);
        mValue.requestFocus();
    }

    @Override
    public void onScanButtonClick(ScannableEditTextView view, ScannableEditTextView.ScannableButtons button) {
        Logger.get().d(TAG, "onScanButtonClick() " + button);

        // NFC maps to 0 and BARCODE to 1; any other button is ignored.
        switch (button) {
            case NFC: onClickNotify(0); break;
            case BARCODE: onClickNotify(1); break;
        }
    }

    // ---------------------------------------------------------------------------------------------
    // TextWatcher

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {}

    @Override
    public void afterTextChanged(Editable s) {
        try {
            final String value = mValue.getText();
            // Example: "hello" in a TEXT30 field gives the summary "5/30"; empty text clears the
            // summary.
            if (value.isEmpty()) setSummary(SummaryType.INFO, "");
            else setSummary(SummaryType.INFO, value.length() + "/" + mMaxInputLength);

            mBackend.setValue(value, mId);
        } catch (Exception e) {
            Logger.get().a(TAG, "afterTextChanged()", e);
            setSummary(SummaryType.ERROR, getContext().getString(R.string.invalid_value));
        }
    }

    // ---------------------------------------------------------------------------------------------
    // View handling

    @Override
    public void onContrastChanged(boolean show) {
        super.onContrastChanged(show);
        // Only the hint colour follows contrast mode; the entered text colour is left unchanged.
        mValue.setHintColor(show ? getContrastColor() : getDefaultColor());
    }
}
