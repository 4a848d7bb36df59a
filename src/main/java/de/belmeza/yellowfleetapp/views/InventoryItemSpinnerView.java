package de.belmeza.yellowfleetapp.views;

import android.view.View;
import android.widget.TextView;

import de.belmeza.yellowfleetapp.activities.R;
import de.belmeza.yellowfleetapp.core.dialogs.BaseDialog;
import de.belmeza.yellowfleetapp.inventory.ui.InventoryDetailFragment;
import de.belmeza.yellowfleetapp.logger.Logger;

/**
 * Row whose value is one of the strings given to setItems, picked from a single-choice dialog.
 */
public class InventoryItemSpinnerView extends InventoryItemBaseView<String> {

    private final static String TAG = "InventoryItemSpinnerView";

    private TextView mValueLabel;
    private String[] mItems;

    /***********************************************************************************************
     * Constructor/Initialization
     */

    /**
     * Creates a InventoryItemSpinnerView in an InventoryDetailFragment with a given id
     *
     * @param fragment The fragment this view is created in
     * @param id       The id of this view
     */
    public InventoryItemSpinnerView(InventoryDetailFragment fragment, int id) {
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
    protected String fromString(String value) {
        try {
            // Empty text maps to null, so "" and an unset value are treated alike.
            if (value.isEmpty()) {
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
     * Sets the value for this view
     *
     * @param value The value
     */
    @Override
    public void setValue(String value) {
        // The value is not checked against mItems; any string is stored and shown.
        mValue = value;

        // different?
        setChanged();

        mValueLabel.setText(getStringValue());
    }

    /**
     * Sets the items for this spinner
     *
     * @param items An array containing the items
     */
    public void setItems(String[] items) {
        // Must be called before the first click, since showDialog reads mItems without a null
        // check.
        mItems = items;
    }

    /***********************************************************************************************
     * handle click
     */

    /**
     * The view was clicked -> show spinner dialog
     *
     * @param v The View
     */
    @Override
    public void onClick(View v) {
        showDialog();
    }

    private void showDialog() {
        // Stays -1 when the value is null or not among the items, and is passed on as the selected
        // index.
        int index = -1;
        for (int i = 0; i < mItems.length; i++) {
            if (mItems[i].equals(mValue)) {
                index = i;
                break;
            }
        }
        BaseDialog.Builder builder = new BaseDialog.Builder(mFragment)
                .setTitle(mTitleView.getText().toString().trim())
                .setNeutralButton(R.string.reset)
                .setNegativeButton(android.R.string.cancel)
                .setSingleChoiceList(false, mItems, index)
                .setCancelable(false)
                .setBlockNfc(true);
        // disable auto-load during dialog
        builder.showForResult(mFragment, getId(), mFragment.getDialogTag());
        mFragment.setLoadingAllowed(false);
    }
}
