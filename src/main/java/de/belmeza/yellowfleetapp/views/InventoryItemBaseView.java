package de.belmeza.yellowfleetapp.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TableRow;
import android.widget.TextView;

import de.belmeza.yellowfleetapp.core.utils.GuiUtils;
import de.belmeza.yellowfleetapp.inventory.ui.InventoryDetailFragment;

import java.util.Locale;

/**
 * Base row of the inventory detail form: a bold title followed by a value widget that subclasses
 * add. It keeps a current value and an original value of type E. The title turns to the highlight
 * color whenever their string forms differ. Each subclass supplies toString and fromString, and
 * these must read each other's output for saved state and comparison to work.
 */
public abstract class InventoryItemBaseView<E> extends TableRow implements View.OnClickListener {

    private static final String SAVED_STATE_ORIGINAL = "saved_state_%d_original";
    private static final String SAVED_STATE_VALUE = "saved_state_%d_value";

    protected InventoryDetailFragment mFragment;
    protected TextView mTitleView;

    protected final int mTextColorNormal;
    protected final int mTextColorChanged;

    protected E mValue;
    protected E mValueOriginal;

    protected Drawable mLockIcon;

    protected String mSavedStateOriginal, mSavedStateValue;


    /***********************************************************************************************
     * Constructor/Initialization
     */

    protected abstract String toString(E value);

    /**
     * Creates a InventoryItemBaseView in an InventoryDetailFragment with a specific id
     *
     * @param fragment The fragment this view is created in
     * @param id       The id of this view
     */
    public InventoryItemBaseView(InventoryDetailFragment fragment, int id) {
        this(fragment.getContext(), id);
        mFragment = fragment;
        // Locale.ENGLISH keeps the digits ASCII whatever the device locale, so the keys match
        // between save and restore; id 7 gives "saved_state_7_original". Ids must differ between
        // rows of one fragment, or rows overwrite each other's saved state.
        mSavedStateOriginal = String.format(Locale.ENGLISH, SAVED_STATE_ORIGINAL, id);
        mSavedStateValue = String.format(Locale.ENGLISH, SAVED_STATE_VALUE, id);
    }

    /**
     * Creates a InventoryItemBaseView object
     */
    public InventoryItemBaseView(Context context, int id) {
        super(context);
        setId(id);
        // The indices 0 to 3 used in getDrawable and getColor below follow the order of this
        // array; reordering it means changing them too.
        TypedArray a = context.obtainStyledAttributes(new int[]{android.R.attr.selectableItemBackground,
                android.R.attr.textColor,
                androidx.appcompat.R.attr.colorControlNormal,
                de.belmeza.yellowfleetapp.activities.R.attr.yfSolidColor});
        Drawable drawable = a.getDrawable(0);
        mTextColorNormal = a.getColor(1, context.getResources().getColor(de.belmeza.yellowfleetapp.activities.R.color.text_primary));
        int iconColor = a.getColor(2, getContext().getResources().getColor(de.belmeza.yellowfleetapp.activities.R.color.text_primary));
        mTextColorChanged = a.getColor(3, context.getResources().getColor(de.belmeza.yellowfleetapp.activities.R.color.highlight));
        // The TypedArray is recycled only after all four reads.
        a.recycle();

        // background
        setBackground(drawable);

        // padding left - top - right - bottom
        setPadding(24, 8, 16, 8);

        // get default row height
        TypedValue typedValue = new TypedValue();
        // Fallback in raw pixels, used only when the theme cannot resolve listPreferredItemHeight.
        int height = 56;
        if (context.getTheme().resolveAttribute(android.R.attr.listPreferredItemHeight, typedValue, true)) {
            height = TypedValue.complexToDimensionPixelSize(typedValue.data, getResources().getDisplayMetrics());
        }
        setMinimumHeight(height);

        mTitleView = new TextView(getContext());
        mTitleView.setGravity(Gravity.CENTER_VERTICAL);
        mTitleView.setTypeface(null, Typeface.BOLD);
        mTitleView.setTextColor(mTextColorNormal);
        LayoutParams titleParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        titleParams.gravity = Gravity.CENTER_VERTICAL;
        mTitleView.setLayoutParams(titleParams);
        addView(mTitleView);

        mLockIcon = GuiUtils.getColoredDrawableDirect(getContext(), de.belmeza.yellowfleetapp.activities.R.drawable.ic_lock, iconColor, false);

        // The whole row is the click target; subclasses react in onClick, and setLocked turns
        // clicks off.
        setOnClickListener(this);
    }

    /**
     * Creates a TextView object for the value
     */
    protected TextView createTextLabel() {
        TextView label = new TextView(getContext());
        label.setGravity(Gravity.CENTER_VERTICAL);
        label.setPadding(8, 0, 0, 0);
        label.setTextColor(mTextColorNormal);

        LayoutParams factorParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        factorParams.gravity = Gravity.CENTER_VERTICAL;
        factorParams.weight = 1;
        label.setLayoutParams(factorParams);
        return label;
    }


    /***************************************************************************
     * Implementation of the interface
     */

    /**
     * An InventoryDetailFragment should call this method when saving its state
     *
     * @param outState The state to be saved
     */
    public void saveInstanceState(Bundle outState) {
        // Null values are not written, so a restore leaves that field as it was.
        if (mValueOriginal != null) {
            outState.putString(mSavedStateOriginal, toString(mValueOriginal));
        }
        if (mValue != null) {
            outState.putString(mSavedStateValue, toString(mValue));
        }
    }

    /**
     * An InventoryDetailFragment should call this method when restoring its state
     *
     * @param inState The state to be restored
     */
    public void restoreInstanceState(Bundle inState) {
        // The original is restored first because setValue recolors the title by comparing against
        // the original.
        if (inState != null && inState.containsKey(mSavedStateOriginal)) {
            setValueOriginal(fromString(inState.getString(mSavedStateOriginal)));
        }
        if (inState != null && inState.containsKey(mSavedStateValue)) {
            setValue(fromString(inState.getString(mSavedStateValue)));
        }
    }

    /**
     * Sets the title
     *
     * @param title The title
     */
    public void setTitle(String title) {
        // remove leading and trailing whitespace
        if (null != mTitleView) {
            mTitleView.setText(title.trim());
        }
    }

    /**
     * Gets the title
     *
     * @return The title
     */
    public String getTitle() {
        if (null != mTitleView) {
            return mTitleView.getText().toString();
        }
        return "";
    }

    /**
     * Sets the lock status for this view and shows the lock icon on the given view
     *
     * @param locked true means locked,
     *               false unlocked
     */
    protected void setLocked(boolean locked, View view) {
        // this = TableRow
        setClickable(!locked);

        // view != TableRow
        if (view != null) {
            // A locked row stops taking clicks. The lock icon sits at the end side of the value
            // view, and passing null removes it.
            if (view instanceof TextView) {
                ((TextView) view).setCompoundDrawablesWithIntrinsicBounds(null, null, locked ? mLockIcon : null, null);
            } else if (view instanceof CompoundButton) {
                ((CompoundButton) view).setCompoundDrawablesWithIntrinsicBounds(null, null, locked ? mLockIcon : null, null);
            }
        }
    }

    /**
     * Sets the lock status for this view
     * Has to be implemented in every child class
     */
    public abstract void setLocked(boolean locked);


    /**
     * Change color, if value was changed
     */
    public void setChanged() {
        // Runs from every setValue. setValueOriginal does not call it, so after the original
        // changes the title keeps its old color until the next setValue.
        mTitleView.setTextColor(isChanged() ? mTextColorChanged : mTextColorNormal);
    }

    /**
     * Compares the current value with original value
     *
     * @return true, if values are different
     */
    public boolean isChanged() {
        // Values are compared through their string form, so two values with the same text count as
        // unchanged. When both are null, every subclass here yields "" on each side, so the row is
        // unchanged. Null against a value is always changed, even if that value's text is empty.
        return (mValueOriginal == null && mValue != null)
                || (mValueOriginal != null && mValue == null)
                || !toString(mValueOriginal).equals(toString(mValue));
    }


    /**
     * Has a value been set
     *
     * @return true, if a value is set
     */
    public boolean hasValue() {
        return mValue != null;
    }

    /**
     * Subclasses return null for text they cannot parse and log the failure instead of throwing.
     */
    protected abstract E fromString(String value);

    public E getValue() {
        return mValue;
    }

    public abstract void setValue(E value);

    public void setStringValue(String value) {
        setValue(fromString(value));
    }

    public String getStringValue() {
        return toString(mValue);
    }

    /**
     * Goes through setValue so the label and title color refresh; a null original clears the
     * value.
     */
    public void resetValue() {
        setValue(mValueOriginal);
    }

    /*****************************************************
     * original
     */

    public void setStringValueOriginal(String value) {
        setValueOriginal(fromString(value));
    }


    /**
     * Sets the original value
     *
     * @param value The value
     */
    public void setValueOriginal(E value) {
        mValueOriginal = value;
    }


    /**
     * Has the original value been set before
     */
    public boolean hasValueOriginal() {
        return (mValueOriginal != null);
    }


    /**
     * Gets the original value
     *
     * @return the original value
     */
    public E getValueOriginal() {
        return mValueOriginal;
    }

}
