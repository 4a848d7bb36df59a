/*
 * Row holding an Integer, edited in the same input dialog as the float row but with the first
 * numeric-filter flag off. The label and the dialog prefill are both the plain string form, and
 * the dialog result goes to the fragment's onFieldInput with this row's id rather than to
 * setValue.
 */
package de.belmeza.yellowfleetapp.inventory.views;

import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;

import de.belmeza.yellowfleetapp.activities.R;
import de.belmeza.yellowfleetapp.core.dialogs.BaseDialogInline;
import de.belmeza.yellowfleetapp.core.dialogs.BaseInputDialog;
import de.belmeza.yellowfleetapp.inventory.ui.InventoryDetailFragment;
import de.belmeza.yellowfleetapp.logger.Logger;

public class InventoryItemIntegerView extends InventoryItemBaseView<Integer> {
    private static final String TAG = "InventoryItemDoubleView";

    private TextView mValueLabel;


    public InventoryItemIntegerView(@NonNull final InventoryDetailFragment fragment, int id) {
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
    public Integer fromString(String value) {
        try {
            if (value.isEmpty())
                return null;

            // No comma handling: text such as "3.5", or "3000000000" beyond the int range, makes
            // parseInt throw, which is logged and gives null.
            return Integer.parseInt(value);
        } catch (Exception e) {
            Logger.get().e(TAG,"fromString()", e);
            return null;
        }
    }

    @Override
    protected String toString(Integer value) {
        // String.valueOf gives text parseInt reads back, so fromString(toString(v)) returns v for
        // any non-null v.
        return (value == null) ? "" : String.valueOf(value);
    }

    @Override
    public void setValue(Integer value) {
        mValue = value;

        setChanged();

        // Shows the unformatted string form, an empty label when the value is null.
        this.mValueLabel.setText(getStringValue());
    }

    @Override
    public boolean hasValue() {
        return mValue != null;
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

        // Prefilled with getStringValue, so a missing value opens an empty field; the first
        // numeric-filter flag is false here and true in the float row.
        BaseInputDialog.Builder builder = (BaseInputDialog.Builder) new BaseInputDialog.Builder(mDialogFragment)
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
                .setCancelable(false);

        // Input reaches the fragment, which is handed this row's id to route it.
        BaseDialogInline.advance(mDialogFragment, 1, builder, (fragment, result) -> fragment.onFieldInput(getId(), result)).showForResult(1);
    }
}
