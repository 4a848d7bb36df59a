package de.belmeza.yellowfleetapp.views;

import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import de.belmeza.yellowfleetapp.activities.R;
import de.belmeza.yellowfleetapp.async.ChainableFuture;
import de.belmeza.yellowfleetapp.core.utils.GuiUtils;
import de.belmeza.yellowfleetapp.forms.model.Backend;
import de.belmeza.yellowfleetapp.logger.Logger;

/**
 * Selection field for a fixed list of items. The chosen item's index is kept as the label's tag,
 * and a null tag means nothing is chosen.
 */
public class CustomDialogSpinnerView extends CustomDialogBaseView {
    private static final String TAG = "CustomDialogSpinnerView";

    /// Variables
    private boolean  mContrastUI          = false;
    private final String[] mItems;

    /// UI references
    private final TextView mValue;

    /* Constructor */

    @SuppressWarnings("unchecked")
    public CustomDialogSpinnerView(Fragment origin, final Backend backend, int id,
                                   final String[] items, String value,
                                   final ChainableFuture.Consumer<Integer> spinnerClickListener) {

        super(origin, backend, id, spinnerClickListener);

        Logger.get().d(TAG, "CustomDialogSpinnerView()");

        // Store items for spinner
        mItems = items;

        // Get icon view from base custom view and set up
        setIcon(R.drawable.ic_list_numbered);

        // Get value view from base custom view and set up the value view
        mValue = new TextView(origin.getActivity());

        // Set a drawable resource icon as drawable right
        final Drawable[] currentDrawables = mValue.getCompoundDrawables();

        // Get icon drawable and colorize it
        final Drawable resource = GuiUtils.getColoredDrawableDirect(origin.requireContext(),
                R.drawable.ic_arrow_drop_down, getDefaultColor(), false);
        // Slot 2 of the compound drawables is the right-hand one, so the arrow sits after the
        // text. The other slots keep what the TextView already had.
        currentDrawables[2] = resource;

        mValue.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        mValue.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16.0f);
        mValue.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        mValue.setCompoundDrawablesWithIntrinsicBounds(currentDrawables[0], currentDrawables[1], currentDrawables[2], currentDrawables[3]);
        // mContrastUI is still false at this point, so the initial setValue that follows picks the
        // default or selected colour.
        setControlView(mValue);

        // Set initial value
        setValue(value);

        // Add custom listener
        setClickListener(this);
    }

    /* Implemented methods and overridden methods */

    /**
     * Returns the status of having a valid value.
     * Also indicates whether the value is mandatory and missing.
     *
     * @return False: value needs to be chosen, True: is valid value
     */
    @Override
    public boolean hasValue() {
        return mValue.getTag() != null;
    }

    /**
     * Get spinner value.
     *
     * @return Current value in the spinner view
     */
    @Override
    public String getValue() {
        // Returns the listed item at the stored index, not the label text. The two differ when
        // setValue got an unlisted value.
        return hasValue() ? mItems[(int) mValue.getTag()] : "";
    }

    /**
     * Set spinner value.
     *
     * @param value Value to set in the spinner view
     */
    @Override
    public void setValue(String value) {
        // value must not be null. A non-empty value that is not in mItems is still shown and
        // coloured as selected, but the index keeps its previous state. With duplicate items the
        // first match wins.
        if(!value.isEmpty()) {
            mValue.setText(value);

            // Find current spinner index; the tag stays unchanged if the value is not listed
            for(int i = 0; i < mItems.length; i++) {
                if(mItems[i].equals(value)) {
                    mValue.setTag(i);
                    break;
                }
            }

            mValue.setTextColor(mContrastUI ? getContrastColor() : getSelectedColor());
        }
        // The value is empty set default text
        else {
            mValue.setText(R.string.choose_value);
            mValue.setTag(null);
            mValue.setTextColor(mContrastUI ? getContrastColor() : getDefaultColor());
        }
    }

    /**
     * Get spinner title text.
     *
     * @return Spinner title
     */
    public String getTitle() {
        return mTitle.getText().toString().trim();
    }

    /**
     * Get spinner entries.
     *
     * @return String array with spinner entries
     */
    public String[] getEntries() {
        // Returns the array itself, so changes by the caller show up in this view.
        return mItems;
    }

    /**
     * Get spinner index.
     *
     * @return Current index in the spinner view
     */
    public int currentSelection() {
        // -1 when nothing is chosen.
        return mValue.getTag() == null ? -1 : (int) mValue.getTag();
    }

    /**
     * Handle click events of inserted view-controls.
     *
     * @param v View which received the click event
     */
    @Override
    public void onClick(final View v) {
        Logger.get().d(TAG, "onClick()");
        // The edit flag is set on every click before the listener is told, even if no item is then
        // picked.
        setEditFlag();
        onClickNotify(0);
    }

    /**
     * Update ui if contrast mode changed.
     *
     * @param contrast Different color mode setting for high contrast mode if enabled
     */
    @Override
    public void onContrastChanged(final boolean contrast) {
        super.onContrastChanged(contrast);

        // Remembered so that later setValue calls keep the contrast colour.
        mContrastUI = contrast;

        // Force contrast text-color mode
        if(contrast) {
            mValue.setTextColor(getContrastColor());
        }

        // Set default text-color if no item is selected and selected text-color if an item was selected
        else {
            mValue.setTextColor(mValue.getTag() == null ? getDefaultColor() : getSelectedColor());
        }
    }
}
