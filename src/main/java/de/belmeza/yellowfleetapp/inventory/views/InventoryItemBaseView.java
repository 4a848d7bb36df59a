/*
 * Base for one editable row of the inventory detail table: a bold title cell, a value cell added
 * by each subclass, and a current and an original value of type E. Subclasses convert E to and
 * from a string and implement setValue, which in each subclass stores mValue, calls setChanged and
 * refreshes the value cell. Change detection compares the string forms and recolours the title. A
 * click anywhere on the row reaches the subclass's onClick unless the row is locked.
 */
package de.belmeza.yellowfleetapp.inventory.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.annotation.NonNull;

import de.belmeza.lib.common.yfui.ImageManipulation;
import de.belmeza.yellowfleetapp.activities.R;
import de.belmeza.yellowfleetapp.inventory.ui.InventoryDetailFragment;

public abstract class InventoryItemBaseView<E> extends TableRow implements View.OnClickListener {
    protected TextView mTitleView;
    protected Drawable mLockIcon;  // Lock icon shown next to locked values


    /**
     * Set only by the fragment constructor, after the context constructor has returned; the
     * subclasses' dialogs read it.
     */
    protected InventoryDetailFragment mDialogFragment;  // Reference to the fragment where the view is used

    protected final int mTextColorNormal;
    protected final int mTextColorChanged;

    protected E        mValue;
    protected E        mValueOriginal;


    protected abstract E fromString(String string);
    protected abstract String toString(E value);

    protected InventoryItemBaseView(@NonNull final InventoryDetailFragment fragment, int id) {
        this(fragment.getContext(), id);

        mDialogFragment = fragment;  // set reference to the fragment where the view is used
    }

    public InventoryItemBaseView(@NonNull final Context context, int id) {
        super(context);

        setId(id);

        Drawable zFrameDrawable;
        int iconColor;
        // The array order fixes the indexes read below: 0 background, 1 text color, 2 icon tint, 3
        // changed-title color; each color falls back to an app resource.
        TypedArray typedArray = context.obtainStyledAttributes(new int[]{android.R.attr.selectableItemBackground, android.R.attr.textColor, android.R.attr.colorControlNormal, R.attr.yfSolidColor});

        try {
            zFrameDrawable = typedArray.getDrawable(0);
            mTextColorNormal = typedArray.getColor(1, ImageManipulation.getColor(context, R.color.text_primary));
            iconColor        = typedArray.getColor(2, ImageManipulation.getColor(context, R.color.text_primary));
            mTextColorChanged  = typedArray.getColor(3, ImageManipulation.getColor(context, R.color.highlight));
        } finally {
            typedArray.recycle();
        }



        setBackground(zFrameDrawable);
        setPadding(24, 8, 16, 8);

        // Set minimum row height from listPreferredItemHeight, 56 as fallback
        TypedValue zTypedValue = new TypedValue();
        // The fallback is applied as raw pixels; only the theme value is converted from its
        // dimension unit.
        int mMinimumHeight= 56;

        if (context.getTheme().resolveAttribute(android.R.attr.listPreferredItemHeight, zTypedValue, true)) {
            DisplayMetrics zDisplayMetrics = getResources().getDisplayMetrics();
            mMinimumHeight = TypedValue.complexToDimensionPixelSize(zTypedValue.data, zDisplayMetrics);
        }

        setMinimumHeight(mMinimumHeight);

        // Create title label (property name)

        mTitleView = new TextView(getContext());
        mTitleView.setGravity(Gravity.CENTER_VERTICAL);
        mTitleView.setTypeface(null, Typeface.BOLD);
        mTitleView.setTextColor(mTextColorNormal);
        mTitleView.setMaxLines(2);
        mTitleView.setEllipsize(TextUtils.TruncateAt.END);

        TableRow.LayoutParams zParams = new TableRow.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT);
        zParams.gravity = Gravity.CENTER_VERTICAL;
        zParams.weight = 1;
        addView(mTitleView, zParams);


        // Lock icon tinted with the control color

        mLockIcon = ImageManipulation.getColoredDrawableDirect(getContext(), R.drawable.ic_lock, iconColor, false);


        // Clicks anywhere on the row go to the subclass's onClick; setLocked blocks them by
        // toggling clickability.
        this.setOnClickListener(this);
    }

    /**
     * Value cell styled like the title but not bold, with the same zero-width, weight-1 layout;
     * the caller adds it to the row.
     */
    protected TextView createTextLabel() {
        TextView textLabel = new TextView(getContext());
        textLabel.setGravity(Gravity.CENTER_VERTICAL);
        textLabel.setPadding(8, 0, 0, 0);
        textLabel.setTextColor(mTextColorNormal);
        TableRow.LayoutParams zParams = new TableRow.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT);
        zParams.gravity = Gravity.CENTER_VERTICAL;
        zParams.weight = 1;
        textLabel.setLayoutParams(zParams);

        return textLabel;
    }

    public void setTitle(String title) {
        if (mTitleView != null) {
            mTitleView.setText(title.trim());
        }
    }

    /**
     * Locking makes the row unclickable and puts mLockIcon at the end of a TextView value cell;
     * unlocking clears every compound drawable on that cell.
     */
    protected void setLocked(boolean isLocked, final View valueLabel) {
        setClickable(!isLocked);

        if (valueLabel instanceof TextView) {
            TextView textLabel = (TextView) valueLabel;
            textLabel.setCompoundDrawablesWithIntrinsicBounds(null, null, (isLocked) ? mLockIcon : null, null);
        }
    }

    public abstract void setLocked(boolean locked);

    public void setChanged() {
        mTitleView.setTextColor(isChanged() ? mTextColorChanged : mTextColorNormal);
    }

    /**
     * Compares string forms, so values that print alike count as equal; with Boolean, null prints
     * "" and false prints "0", so a false original later set to null counts as changed.
     */
    public boolean isChanged() {
        return !TextUtils.equals(toString(mValueOriginal), toString(mValue));
    }

    public abstract void setValue(E value);

    public boolean hasValue() {
        return mValue != null;
    }

    public E getValue() {
        return mValue;
    }


    /**
     * The subclass parsers return null on bad input, so an unreadable string clears the value.
     */
    public void setStringValue(String value) {
        setValue(fromString(value));
    }

    public String getStringValue() {
        return toString(mValue);
    }

    /**
     * Leaves isChanged false, since both sides then print the same.
     */
    public void resetValue() {
        setValue(mValueOriginal);
    }

    public void setStringValueOriginal(String value) {
        setValueOriginal(fromString(value));
    }

    /**
     * Does not recolour the title; that follows on the next setValue or setChanged call.
     */
    public void setValueOriginal(E value) {
        mValueOriginal = value;
    }
}
