package de.belmeza.yellowfleetapp.views;

import android.view.View;
import android.widget.TextView;

import de.belmeza.yellowfleetapp.activities.R;
import de.belmeza.yellowfleetapp.core.dialogs.BaseInputDialog;
import de.belmeza.yellowfleetapp.inventory.ui.InventoryDetailFragment;
import de.belmeza.yellowfleetapp.logger.Logger;

import java.util.Locale;

/**
 * Float row edited through a numeric input dialog; the display can follow a format given to
 * setFormat.
 */
public class InventoryItemFloatView extends InventoryItemBaseView<Float> {

    private final static String TAG = "InventoryItemDoubleView";

    private TextView mValueLabel;
    private String mFormat = "";

    /***********************************************************************************************
     * Constructor/Initialization
     */

    /**
     * Creates a InventoryItemFloatView in an InventoryDetailFragment with a given id
     *
     * @param fragment The fragment this view is created in
     * @param id       The id of this view
     */
    public InventoryItemFloatView(InventoryDetailFragment fragment, int id) {
        super(fragment, id);

        mValueLabel = createTextLabel();
        addView(mValueLabel);
    }

    /***********************************************************************************************
     * Implementation of the interface
     */

    /**
     * Sets the lock status for this view
     *
     * @param locked true means locked,
     *               false unlocked
     */
    @Override
    public void setLocked(boolean locked) {
        setLocked(locked, mValueLabel);
    }


    @Override
    public Float fromString(String value) {
        try {
            if (value.isEmpty()) {
                return null;
            }
            // Accepts a comma as decimal separator: "3,5" parses as 3.5.
            return Float.parseFloat(value.replace(",", "."));
        } catch (Exception e) {
            Logger.get().e(TAG, "fromString()", e);
            return null;
        }
    }

    @Override
    protected String toString(Float value) {
        if (value == null) {
            return "";
        }
        // Float text such as "3.5" or "1.0E10", which fromString reads back.
        return String.valueOf(value);
    }

    /**
     * Sets the value
     *
     * @param value The value
     */
    @Override
    public void setValue(Float value) {
        mValue = value;

        // different?
        setChanged();

        mValueLabel.setText(getFormattedValue());
    }

    /***********************************************************************************************
     * handle click
     */

    /**
     * The view was clicked -> show number dialog
     *
     * @param v The View
     */
    @Override
    public void onClick(View v) {
        if (Logger.get().isEnabled()) {
            Logger.get().d(TAG, "onClick()");
        }
        showDialog();
        mFragment.setLoadingAllowed(false);
    }

    /***********************************************************************************************
     * handle number input
     */

    /**
     * Shows a number input dialog
     */
    private void showDialog() {
        // The title serves as the dialog title and fills the hint.
        String title = mTitleView.getText().toString();
        // enable filter -> only numeric, float
        BaseInputDialog.Builder builder =
                new BaseInputDialog.Builder(mFragment)
                        .setInputCanBeEmpty(false)
                        .setInputShowSoftKeyboard(false)
                        .setInputMaxLength(50)
                        .addInputFilterNumeric(true, true)
                        .setInputHint(getContext().getString(R.string.hint_input, title))
                        .setInputValue(getFormattedValue().replace(',', '.'))
                        .addNfcMime("text/plain")
                        .setNfcReturn(false)
                        .setNfcTitle(R.string.nfc_tag, R.string.put_on_nfc_reader)
                        .setBarcodeTitle(R.string.barcode_scan, R.string.put_on_code_scanner)
                        .setScanButtons(-1)
                        .setTitle(title)
                        .setPositiveButton(android.R.string.ok)
                        .setNeutralButton(R.string.reset)
                        .setNegativeButton(android.R.string.cancel)
                        .setCancelable(false);   // press Back

        // disable auto-load during dialog
        builder.showForResult(mFragment, getId(), mFragment.getDialogTag());
        mFragment.setLoadingAllowed(false);
    }


    /***********************************************************************************************
     * Formatting
     */

    /**
     * Sets the display format
     */
    public void setFormat(String format) {
        // The format receives the Float as its only argument, e.g. "%.2f". An empty string falls
        // back to plain String.valueOf.
        mFormat = format;
    }


    /**
     * Creates a formatted summary String for this view
     *
     * @return The formatted String
     */
    private String getFormattedValue() {
        String value = "";
        if (hasValue()) {
            if (mFormat.equals("")) {
                value = String.valueOf(getValue());
            } else {
                // The default locale picks the separator: "%.2f" of 3.5 gives "3,50" on a German
                // device. showDialog turns that comma back into a dot before prefilling the input.
                value = String.format(Locale.getDefault(), mFormat, getValue());
            }
        }
        return value;
    }
}
