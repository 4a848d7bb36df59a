package de.belmeza.yellowfleetapp.views;

import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import de.belmeza.yellowfleetapp.activities.R;
import de.belmeza.yellowfleetapp.core.dialogs.BaseInputDialog;
import de.belmeza.yellowfleetapp.inventory.ui.InventoryDetailFragment;
import de.belmeza.yellowfleetapp.logger.Logger;

/**
 * Free-text row edited through an input dialog; empty text means no value.
 */
public class InventoryItemTextView extends InventoryItemBaseView<String> {

    private final static String TAG = "InventoryItemTextView";

    private TextView mValueLabel;

    /***********************************************************************************************
     * Constructor/Initialization
     */

    /**
     * Creates a InventoryItemTextView in an InventoryDetailFragment with a given id
     *
     * @param fragment The fragment this view is created in
     * @param id       The id of this view
     */
    public InventoryItemTextView(InventoryDetailFragment fragment, int id) {
        super(fragment, id);
        // Built here rather than by createTextLabel, so no text color is set and the label keeps
        // the theme default instead of mTextColorNormal.
        mValueLabel = new TextView(fragment.getContext());
        mValueLabel.setGravity(Gravity.CENTER_VERTICAL);
        mValueLabel.setPadding(8, 0, 0, 0);

        // center vertical
        LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.CENTER_VERTICAL;
        params.weight = 1;
        mValueLabel.setLayoutParams(params);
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
    protected String fromString(String value) {
        try {
            if (value.isEmpty()) {
                // Empty text maps to null, so clearing the text leaves the row without a value.
                return null;
            }
            return value;
        } catch (Exception e) {
            Logger.get().e(TAG, "fromString()", e);
            return null;
        }
    }

    @Override
    protected String toString(String value) {
        if (value == null) {
            return "";
        }
        return value;
    }

    /**
     * Sets the value
     *
     * @param value The value
     */
    @Override
    public void setValue(String value) {
        mValue = value;

        // different?
        setChanged();

        // The label shows the stored text unchanged; null shows as empty.
        mValueLabel.setText(getStringValue());
    }


    /***********************************************************************************************
     * handle click
     */

    /**
     * The view was clicked -> show StringInput dialog
     *
     * @param v The View
     */
    @Override
    public void onClick(View v) {
        showDialog();
    }


    /***********************************************************************************************
     * handle String input
     */

    /**
     * Shows a String input dialog
     */
    private void showDialog() {
        // The trimmed title serves as the dialog title and fills the hint.
        String title = mTitleView.getText().toString().trim();
        BaseInputDialog.Builder builder =
                new BaseInputDialog.Builder(mFragment)
                        .setInputCanBeEmpty(false)
                        .setInputShowSoftKeyboard(false)
                        .setInputMaxLength(50)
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
