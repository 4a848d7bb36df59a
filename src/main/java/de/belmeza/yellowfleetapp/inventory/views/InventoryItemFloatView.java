/*
 * Row holding a Float, edited in a numeric input dialog that is also set up with NFC and barcode
 * titles. The label uses an optional DigitFormat, while the string form is plain String.valueOf,
 * so formatting never affects change detection. Dialog results go to the fragment's onFieldInput
 * with this row's id, and the fragment decides what reaches setValue.
 */
package de.belmeza.yellowfleetapp.inventory.views;

import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;

import de.belmeza.lib.inventory.Entity;
import de.belmeza.yellowfleetapp.activities.R;
import de.belmeza.yellowfleetapp.core.dialogs.BaseDialogInline;
import de.belmeza.yellowfleetapp.core.dialogs.BaseInputDialog;
import de.belmeza.yellowfleetapp.inventory.ui.InventoryDetailFragment;
import de.belmeza.yellowfleetapp.logger.Logger;

public class InventoryItemFloatView extends InventoryItemBaseView<Float> {
    private static final   String TAG = "InventoryItemDoubleView";

    private final TextView mValueLabel;

    /**
     * Null makes the label show String.valueOf of the value.
     */
    private Entity.DigitFormat mFormat = null;


    public InventoryItemFloatView(@NonNull final InventoryDetailFragment fragment, int id) {
        super(fragment, id);

        // create label for text field
        mValueLabel = createTextLabel();
        this.addView(mValueLabel);
    }


    @Override
    public void setLocked(boolean isLocked) {
        super.setLocked(isLocked, mValueLabel);
    }

    @Override
    public Float fromString(String value) {
        try {
            if (value.isEmpty())
                return null;

            // Accepts a comma as decimal mark: "3,5" becomes 3.5f; text Float.parseFloat rejects
            // is logged and gives null.
            return Float.parseFloat(value.replace(",", "."));
        } catch (Exception e) {
            Logger.get().e(TAG,"fromString()", e);
            return null;
        }
    }

    @Override
    protected String toString(Float value) {
        // For example 3.5f prints "3.5", and this string is what isChanged compares.
        return (value == null) ? "" : String.valueOf(value);
    }

    @Override
    public void setValue(Float value) {
        mValue = value;

        setChanged();

        this.mValueLabel.setText(getFormattedValue());
    }

    @Override
    public void onClick(View view) {
        if (Logger.get().isEnabled())
            Logger.get().d(TAG, "onClick()");

        showDialog();
    }


    /*-------------------------------------------------------------------------------*
     *                                   DIALOG                                      *
     *-------------------------------------------------------------------------------*/

    private void showDialog() {
        final String title = mTitleView.getText().toString();

        // Differs from the integer row only in the first addInputFilterNumeric flag and in the
        // prefill, which is the formatted value with commas turned to dots, so a format writing
        // "3,50" shows "3.50", text fromString also reads.
        BaseInputDialog.Builder builder = (BaseInputDialog.Builder) new BaseInputDialog.Builder(mDialogFragment)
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
                .setCancelable(false);

        // The result is not applied here; the fragment receives it with getId() so it can tell
        // which row it belongs to.
        BaseDialogInline.advance(mDialogFragment, 1, builder, (fragment, result) -> fragment.onFieldInput(getId(), result)).showForResult(1);
    }

    /**
     * Affects only the label and the dialog prefill, and shows on the next setValue.
     */
    public void setFormat(Entity.DigitFormat format) {
        this.mFormat = format;
    }

    private String getFormattedValue() {
        if (hasValue()) {
            Entity.DigitFormat format = this.mFormat;

            return (format == null) ? String.valueOf(getValue()) : format.format(getValue());
        }

        return "";
    }
}
