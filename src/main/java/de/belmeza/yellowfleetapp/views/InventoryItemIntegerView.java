package de.belmeza.yellowfleetapp.views;

import android.view.View;
import android.widget.TextView;

import de.belmeza.yellowfleetapp.activities.R;
import de.belmeza.yellowfleetapp.core.dialogs.BaseInputDialog;
import de.belmeza.yellowfleetapp.inventory.ui.InventoryDetailFragment;
import de.belmeza.yellowfleetapp.logger.Logger;

/**
 * Integer row edited through a numeric input dialog without decimals; the label shows the number
 * unformatted.
 */
public class InventoryItemIntegerView extends InventoryItemBaseView<Integer> {

    private final static String TAG = "InventoryItemDoubleView";

    private TextView mValueLabel;

    /***********************************************************************************************
     * Constructor/Initialization
     */

    /**
     * Creates a InventoryItemIntegerView in an InventoryDetailFragment with a given id
     *
     * @param fragment The fragment this view is created in
     * @param id       The id of this view
     */
    public InventoryItemIntegerView(InventoryDetailFragment fragment, int id) {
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
        super.setLocked(locked, mValueLabel);
    }


    @Override
    public Integer fromString(String value) {
        try {
            if (value.isEmpty()) {
                return null;
            }
            // Only plain integers parse. "3.0", "3,5" or anything beyond int range, such as
            // "2147483648", is logged and gives null.
            return Integer.parseInt(value);
        } catch (Exception e) {
            Logger.get().e(TAG, "fromString()", e);
            return null;
        }
    }

    @Override
    protected String toString(Integer value) {
        if (value == null) {
            return "";
        }
        return String.valueOf(value);
    }

    /**
     * Sets the value
     *
     * @param value The value
     */
    @Override
    public void setValue(Integer value) {
        mValue = value;

        // different?
        setChanged();

        // No display formatting here, so the label shows exactly the text toString writes, and an
        // unset value shows as empty.
        mValueLabel.setText(getStringValue());
    }

    @Override
    public boolean hasValue() {
        return (mValue != null);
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
        // The title serves as the dialog title and fills the hint; the input is prefilled with the
        // current value's text, empty when unset.
        String title = mTitleView.getText().toString();
        // enable filter -> only numeric, no float
        BaseInputDialog.Builder builder =
                new BaseInputDialog.Builder(mFragment)
                        .setInputCanBeEmpty(false)
                        .setInputShowSoftKeyboard(false)
                        .setInputMaxLength(50)
                        .addInputFilterNumeric(false, true)
                        .setInputHint(getContext().getString(R.string.hint_input, title))
                        .setInputValue(getStringValue())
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
}
