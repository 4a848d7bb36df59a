package de.belmeza.yellowfleetapp.inventory.views;

import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.annotation.NonNull;

import de.belmeza.yellowfleetapp.activities.R;
import de.belmeza.yellowfleetapp.core.dialogs.BaseDialogInline;
import de.belmeza.yellowfleetapp.core.dialogs.BaseInputDialog;
import de.belmeza.yellowfleetapp.inventory.ui.InventoryDetailFragment;
import de.belmeza.yellowfleetapp.logger.Logger;

/**
 * Free-text row. An empty string and null are treated as the same value.
 */
public class InventoryItemTextView extends InventoryItemBaseView<String> {
    private static final String TAG = "InventoryItemTextView";

    private final TextView mValueLabel;


    public InventoryItemTextView(@NonNull final InventoryDetailFragment fragment, int id) {
        super(fragment, id);

        // create label for text field

        mValueLabel = new TextView(fragment.getContext());
        // Built here instead of with createTextLabel, so no text color is set and the label keeps
        // the theme's default.
        mValueLabel.setGravity(Gravity.CENTER_VERTICAL);
        mValueLabel.setPadding(8, 0, 0, 0);

        TableRow.LayoutParams zParams = new TableRow.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT);
        zParams.gravity = Gravity.CENTER_VERTICAL;
        zParams.weight = 1;
        mValueLabel.setLayoutParams(zParams);

        this.addView(mValueLabel);
    }


    @Override
    public void setLocked(boolean isLocked) {
        setLocked(isLocked, mValueLabel);
    }

    @Override
    protected String fromString(String value) {
        try {
            // Cleared text becomes null, so it matches a missing original. A null argument throws
            // here, is logged, and gives null.
            return (value.isEmpty()) ? null : value;
        } catch (Exception e) {
            Logger.get().e(TAG,"fromString()", e);
            return null;
        }
    }

    @Override
    protected String toString(String value) {
        return (value == null) ? "" : value;
    }

    @Override
    public void setValue(String value) {
        mValue = value;

        setChanged();

        this.mValueLabel.setText(getStringValue());
    }

    @Override
    public void onClick(View view) {
        showDialog();
    }


    /*-------------------------------------------------------------------------------*
     *                                   DIALOG                                      *
     *-------------------------------------------------------------------------------*/

    private void showDialog() {
        final String title = mTitleView.getText().toString().trim();

        BaseInputDialog.Builder builder = (BaseInputDialog.Builder) new BaseInputDialog.Builder(mDialogFragment) // Creates the Builder for the Dialog, we need it to customize the Dialog
                .setInputCanBeEmpty(false)                      // input must not be empty
                .setInputShowSoftKeyboard(false)                // don't show the soft keyboard
                .setInputMaxLength(50)
                .setInputHint(getContext().getString(R.string.hint_input, title)) // set the hint for the input field
                .setInputValue(getStringValue())
                .addNfcMime("text/plain")                                      // accept plain text NFC tags
                .setNfcReturn(false)
                .setNfcTitle(R.string.nfc_tag, R.string.put_on_nfc_reader)        // pane title and message if a NFC tag is ready
                .setBarcodeTitle(R.string.barcode_scan, R.string.put_on_code_scanner) // pane title and message if a barcode scanner is ready
                .setScanButtons(-1)
                .setTitle(title)                           // ... and add a title with the name of the field
                .setPositiveButton(android.R.string.ok)
                .setNeutralButton(R.string.reset)
                .setNegativeButton(android.R.string.cancel)
                .setCancelable(false);

        // The result goes to the fragment's onFieldInput with this row's id. The fragment decides
        // how to apply it.
        BaseDialogInline.advance(mDialogFragment, 1, builder, (fragment, result) -> fragment.onFieldInput(getId(), result)).showForResult(1);
    }
}
