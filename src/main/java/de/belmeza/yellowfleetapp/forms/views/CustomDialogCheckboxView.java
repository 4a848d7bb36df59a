/*
 * Renders a yes/no field as two radio buttons plus a clear button. Clicks write "1", "0" or ""
 * through Backend.updateValue, while setValue alone sets which button is checked from the value
 * string. A blank value leaves both buttons unchecked and hides the clear button.
 */
package de.belmeza.yellowfleetapp.forms.views;

import android.annotation.SuppressLint;
import android.os.Vibrator;
import android.view.LayoutInflater;
import android.view.View;

import androidx.appcompat.widget.AppCompatRadioButton;
import androidx.fragment.app.Fragment;

import de.belmeza.yellowfleetapp.activities.R;
import de.belmeza.yellowfleetapp.forms.model.Backend;
import de.belmeza.yellowfleetapp.logger.Logger;

@SuppressLint("ViewConstructor")
public class CustomDialogCheckboxView extends CustomDialogBaseView {

    private static final String TAG = "YFForm-CustomDialogCheckboxView";

    // -------- UI ----------

    private final AppCompatRadioButton mBtnYes;
    private final AppCompatRadioButton mBtnNo;

    // --------- Public Operations ---------

    public CustomDialogCheckboxView(Fragment fragment, Vibrator vibrator, Backend backend, int id, String strValue) {
        // No click callbacks are passed, so getClickableCount is 0.
        super(fragment, vibrator, backend, id);
        Logger.get().d(TAG, "CustomDialogCheckboxView()");

        setIcon(R.drawable.ic_check_box);

        LayoutInflater inflater = LayoutInflater.from(fragment.requireContext());
        View control = inflater.inflate(R.layout.custom_form_check_view, getViewParent(), false);

        mBtnYes = control.findViewById(R.id.btn_yes);
        mBtnYes.setOnClickListener(this);
        mBtnNo = control.findViewById(R.id.btn_no);
        mBtnNo.setOnClickListener(this);
        setControlView(control);

        // The free-action button already exists from the base constructor, so setValue can set its
        // visibility here.
        setValue(strValue);

        mBtnFreeAction.setImageResource(R.drawable.ic_delete);
        mBtnFreeAction.setVisibility((strValue.isBlank()) ? GONE : VISIBLE);
        // This is registered directly instead of through setClickListener, so the row itself stays
        // non-clickable.
        mBtnFreeAction.setOnClickListener(this);
        mBtnFreeAction.setClickable(true);
    }

    @Override
    public void setValue(String strValue) {
        // Only exactly "1" means yes; any other non-blank value, such as "0" or "x", checks No.
        // strValue must not be null.
        boolean bValue = strValue.equals("1");
        mBtnYes.setChecked(bValue);
        mBtnNo.setChecked(!strValue.isBlank() && !bValue);
        mBtnFreeAction.setVisibility((strValue.isBlank()) ? GONE : VISIBLE);
    }

    @Override
    public void onClick(View v) {
        Logger.get().d(TAG, "onClick()");

        // Dispatches by child view id; all three buttons share this listener.
        if (v.getId() == R.id.btn_free_action)
            // Clicked the x for removing content
            mBackend.updateValue("", mId);

        else if (v.getId() == R.id.btn_yes)
            // Clicked Yes button
            mBackend.updateValue("1",  mId);

        else if (v.getId() == R.id.btn_no)
            // Clicked No button
            mBackend.updateValue("0", mId);
    }
}
