/*
 * Row holding a String chosen from a list supplied through setItems, picked in a selection dialog
 * that marks the current value. An empty string form stands for null, and the chosen item goes to
 * the fragment's onFieldInput with this row's id.
 */
package de.belmeza.yellowfleetapp.inventory.views;

import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;

import de.belmeza.yellowfleetapp.core.ui.utils.SelectionWithTranslationDlg;
import de.belmeza.yellowfleetapp.inventory.ui.InventoryDetailFragment;
import de.belmeza.yellowfleetapp.logger.Logger;

import java.util.Collection;

public class InventoryItemSpinnerView extends InventoryItemBaseView<String> {
    private static final   String TAG = "InventoryItemSpinnerView";

    /**
     * Stored as given, so later changes to the collection show at the next click; showDialog
     * iterates it, so it must be set before the row is clicked.
     */
    private Collection<String> mItems = null;

    private final TextView mValueLabel;


    public InventoryItemSpinnerView(@NonNull final InventoryDetailFragment fragment, int id) {
        super(fragment, id);

        // create label for text field
        mValueLabel = createTextLabel();
        this.addView(mValueLabel);
    }


    @Override
    public void setLocked(boolean isLocked) {
        setLocked(isLocked, mValueLabel);
    }

    @Override
    protected String fromString(String value) {
        try {
            // Empty text becomes null, so "" and null share the string form that isChanged
            // compares.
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
        // index counts position in iteration order; with items A, B, C and value "B" the loop
        // stops at 1, while a null value or one not in the list leaves -1.
        int         selectedIndex        = -1;
        int         index                = -1;

        // preselect the current value, -1 if it is not in the list
        for (String item : mItems) {
            index++;

            if (item.equals(mValue)) {
                selectedIndex = index;
                break;
            }
        }

        // The array is built from the same collection, so selectedIndex points at the matching
        // entry in the dialog.
        SelectionWithTranslationDlg.show(
                mDialogFragment,
                mTitleView.getText().toString().trim(),
                mItems.toArray(new String[]{}),
                selectedIndex,
                true,
                null,
                (fragment, s) -> fragment.onFieldInput(getId(), s));
    }

    public void setItems(Collection<String> items) {
        this.mItems = items;
    }
}
