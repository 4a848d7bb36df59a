package de.belmeza.yellowfleetapp.forms.views;

import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Vibrator;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import de.belmeza.lib.common.virtual.fun.Consumer;
import de.belmeza.lib.common.yfui.ImageManipulation;
import de.belmeza.yellowfleetapp.activities.R;
import de.belmeza.yellowfleetapp.forms.model.Backend;
import de.belmeza.yellowfleetapp.logger.Logger;

/**
 * Custom form view for spinner input.
 */
public class CustomDialogSpinnerView extends CustomDialogBaseView
{
	private static final String TAG = "YFForm-CustomDialogSpinnerView";
	private       boolean         mContrastUI = false;
	private final String[]        mItems;
	private final TextView        mValue;

	/**
	 * Constructor
	 *
	 * @param vibrator  Vibration service
	 * @param backend   Backend access
	 * @param listener  On view click listener
	 */
	public CustomDialogSpinnerView(Fragment fragment, Vibrator vibrator, Backend backend, int elementId, String[] items, String value, Consumer<Integer> listener) {
		super(fragment, vibrator, backend, elementId, listener);
		Logger.get().d(TAG,"CustomDialogSpinnerView()");

		mItems = items;

		// Set the icon
		setIcon(R.drawable.ic_list_numbered);

		// Add a text view as control view
		mValue = new TextView(fragment.getActivity());

		// Set the spinner arrow
		Drawable[] compoundDrawables = mValue.getCompoundDrawables();
		// Index 2 is the right-hand drawable. The arrow is tinted once with the default color and
		// is not recolored on contrast changes.
		compoundDrawables[2] = ImageManipulation.getColoredDrawableDirect(fragment.requireContext(), R.drawable.ic_arrow_drop_down, getDefaultColor(), false);
		mValue.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		mValue.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
		mValue.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL) );
		mValue.setCompoundDrawablesWithIntrinsicBounds(compoundDrawables[0], compoundDrawables[1], compoundDrawables[2], compoundDrawables[3]);

		// Set custom view and initial value if available
		setControlView(mValue);
		// Must run after mItems is assigned, because setValue searches it.
		setValue(value);

		// Set our custom click listener
		setClickListener(this);
	}

	/**
	 * Set a value to the spinner. If empty, the selection is cleared.
	 * If the value is an element within the entries list, its index is stored as selection.
	 *
	 * @param value Input value to set
	 */
	@Override
	public void setValue(final String value)
	{
		// value must not be null: the constructor passes it straight in, and isEmpty() would
		// throw.
		boolean isEmptyValue = value.isEmpty();
		if ( ! isEmptyValue ) {
			mValue.setText(value);

			// The selection tag changes only when the value matches an item. With items {"A","B"}
			// and tag 1, setValue("C") shows "C" but currentSelection() still returns 1.
			for (int i=0; i<mItems.length; i++)
				if (mItems[i].equals(value)) {
					mValue.setTag(i);
					break;
				}

			// Non-empty text uses the selected color even when no item matched.
			mValue.setTextColor(mContrastUI ? getContrastColor() : getSelectedColor());
		} else {
			mValue.setText(R.string.choose_value);
			mValue.setTag(null);
			mValue.setTextColor(mContrastUI ? getContrastColor() : getDefaultColor());
		}
	}

	/**
	 * Gets the title text
	 *
	 * @return Title
	 */
	public String getTitle() {
		// Leading and trailing whitespace of the title text is removed.
		return mTitle.getText().toString().trim();
	}

	/**
	 * Return all items of the spinner
	 *
	 * @return Items
	 */
	public String[] getEntries() {
		// The array passed to the constructor is returned as is.
		return mItems;
	}

	/**
	 * Get current selected index
	 *
	 * @return Index, or -1 if nothing is selected
	 */
	public int currentSelection() {
		// The tag holds an Integer item index, or null after an empty value.
		return mValue.getTag() == null ? -1 : (Integer) mValue.getTag();
	}

/* View.OnClickListener implementation *****************************************************************/

	/**
	 * @param v The view that was clicked.
	 */
	@Override
	public void onClick(View v) {
		Logger.get().d(TAG,"onClick()");

		// Notify the first click listener
		onClickNotify(0);
	}

/* CustomDialogBaseView implementation *****************************************************************/

	/**
	 * Change the contrast of the view
	 *
	 * @param contrast If true, then change to high contrast
	 */
	@Override
	public void onContrastChanged(boolean contrast) {
		super.onContrastChanged(contrast);
		mContrastUI = contrast;

		if (contrast)
			mValue.setTextColor(getContrastColor());
		else
			mValue.setTextColor(mValue.getTag() == null ? getDefaultColor() : getSelectedColor());
	}
}
