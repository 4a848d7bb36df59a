package de.belmeza.yellowfleetapp.views;

import android.content.Context;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import de.belmeza.yellowfleetapp.activities.R;
import de.belmeza.yellowfleetapp.app.YellowFleetApp;
import de.belmeza.yellowfleetapp.async.ChainableFuture;
import de.belmeza.yellowfleetapp.database.CustomDialogTable;
import de.belmeza.yellowfleetapp.forms.model.Backend;
import de.belmeza.yellowfleetapp.logger.Logger;

/**
 * Field that opens a sub form and shows how many of its entries are filled against the allowed
 * range. A max of 0 means no upper bound.
 */
public class CustomDialogSubFormView extends CustomDialogBaseView {
    private static final String TAG = "CustomDialogDateTimeView";

    /// Variables
    private final int  mMin;
    private final int  mMax;
    private int  mCurrent;
    private final CustomDialogTable mForm;

    /// UI references
    private       TextView mValue;

    /* Constructor */

    @SuppressWarnings("unchecked")
    public CustomDialogSubFormView(Fragment origin, Backend backend, int id, final CustomDialogTable form, final int min, final int max,
                                   int countOfFilledForms, final ChainableFuture.Consumer<Integer> formViewClickListener) {
        super(origin, backend, id, formViewClickListener);

        mForm = form;
        mMax = max;
        mMin = min;

        // Initialize UI
        init(origin.requireContext());

        // Must follow init, since setting the count writes into mValue. It also reports the count
        // to the backend.
        setCountOfFillForms(countOfFilledForms);
    }

    /* Implemented methods and overridden methods */

    /**
     * Initialize layout content.
     */
    private void init(Context context) {
        Logger.get().d(TAG, "CustomDialogDateTimeView()");

        // Get icon view from base custom view and set up
        setIcon(R.drawable.ic_content_paste_grey600_48dp);

        // Get value view from base custom view and set up the value view
        mValue = new TextView(context);
        mValue.setTextColor(getDefaultColor());
        mValue.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16.0f);
        mValue.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        setControlView(mValue);

        // Add custom listener
        setClickListener(this);
    }

    public void setValueText() {
        // With min and max both 0, only a filled or not-filled text is shown. Otherwise, current
        // 2, min 1, max 3 gives "2 <forms> <filled out> 1 - 3". With max 0 the upper bound is the
        // infinite text.
        if (mMin == 0 && mMax == 0 && mCurrent == 0)
            mValue.setText(YellowFleetApp.getAppContext().getString(R.string.fill_form));
        else if (mMin == 0 && mMax == 0 && mCurrent > 0)
            mValue.setText(YellowFleetApp.getAppContext().getString(R.string.form_is_filled));
        else if(mMax == 0)
            mValue.setText(String.format(YellowFleetApp.PortalMassageLocale,"%d %s %s %d - %s",
                    mCurrent,
                    YellowFleetApp.getAppContext().getResources().getQuantityString(R.plurals.forms, mCurrent),
                    YellowFleetApp.getAppContext().getString(R.string.form_filled_out),
                    mMin,
                    YellowFleetApp.getAppContext().getString(R.string.infinite)));
        else
            mValue.setText(String.format(YellowFleetApp.PortalMassageLocale,"%d %s %s %d - %d",
                    mCurrent,
                    YellowFleetApp.getAppContext().getResources().getQuantityString(R.plurals.forms, mCurrent),
                    YellowFleetApp.getAppContext().getString(R.string.form_filled_out),
                    mMin,
                    mMax));

        // The summary is reset only once the minimum is reached. Below it, whatever summary is set
        // stays.
        if (mCurrent >= mMin) setSummary(SummaryType.INFO, "");
    }

    public void setCountOfFillForms(int countOfFilledForms) {
        mCurrent = countOfFilledForms;

        // Set text of form view
        setValueText();
        // The backend gets the count text on every update, including the first one from the
        // constructor.
        mBackend.setValue(mCurrent + " " + YellowFleetApp.getAppContext().getResources().getQuantityString(R.plurals.forms, mCurrent) + " " + YellowFleetApp.getAppContext().getString(R.string.forms_filled), mId);
    }

    /**
     * Returns the status of having a valid value.
     * Also indicates whether the value is mandatory and missing.
     *
     * @return False: value needs to be chosen, True: is valid value
     */
    @Override
    public boolean hasValue() {
        return mCurrent > 0;
    }

    /**
     * The value lives in the filled forms, not here: getValue is always empty and setValue does
     * nothing.
     */
    @Override
    public String getValue() { return ""; }

    @Override
    public void setValue(String value) { }

    public CustomDialogTable getDialogSubForm() {
        return mForm;
    }

    /**
     * Handle click events of inserted view-controls.
     *
     * @param v View which received the click event
     */
    @Override
    public void onClick(final View v) {
        super.onClick(v);

        Logger.get().d(TAG, "onClick()");

        // A max of 0 never blocks. A positive max blocks once current reaches it; for example, max
        // 3 with 3 filled shows the toast. A negative max always blocks.
        if(mMax != 0 && (mMax <= 0 || mCurrent >= mMax)) {
            Toast.makeText(YellowFleetApp.getAppContext(), YellowFleetApp.getAppContext().getString(R.string.forms_max_is_reached), Toast.LENGTH_SHORT).show();
        } else {
            onClickNotify(0);
        }

    }

    /**
     * Update ui if contrast mode changed.
     *
     * @param contrast Different color mode setting for high contrast mode if enabled
     */
    @Override
    public void onContrastChanged(final boolean contrast) {
        super.onContrastChanged(contrast);

        // Set default text-color if no item is selected and selected text-color if an item was selected
        if(contrast) {
            mValue.setTextColor(getContrastColor());
        } else {
            mValue.setTextColor(mValue.getTag() == null ? getDefaultColor() : getSelectedColor());
        }
    }
}
