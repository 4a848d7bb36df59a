/*
 * Edits one driving-time protocol entry: its start and end time, activity, odometer reading and
 * remark. The neighbouring entries' times are shown for context. The entry comes from the
 * launching intent's extras, or from saved state after recreation, and setDriveItem copies it into
 * the views. Time pickers report back through setDateTime and the activity list through
 * onDialogResult. Each result is written into the view hints, which act as the current value.
 * isValid checks the edits against the neighbouring ranges, and send saves them through
 * EditDriveData.save and closes the activity. The mStored* fields carry edits across recreation
 * while a dialog is open.
 */
package de.belmeza.yellowfleetapp.drivingtimeprotocol.ui;

import android.app.Dialog;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import de.belmeza.app.libyfapl.Flow;
import de.belmeza.app.libyfapl.FlowEvent;
import de.belmeza.lib.common.yfui.GraphicHelper;
import de.belmeza.yellowfleetapp.activities.R;
import de.belmeza.yellowfleetapp.core.dialogs.BaseDialog;
import de.belmeza.yellowfleetapp.core.dialogs.BaseDialogHelper;
import de.belmeza.yellowfleetapp.core.dialogs.DateTimePicker;
import de.belmeza.yellowfleetapp.core.utils.AppUtils;
import de.belmeza.yellowfleetapp.core.utils.TimeUtils;
import de.belmeza.yellowfleetapp.drivingtimeprotocol.model.EditDriveData;
import de.belmeza.yellowfleetapp.drivingtimeprotocol.model.Utils;
import de.belmeza.yellowfleetapp.logger.Logger;
import de.belmeza.yellowfleetapp.utils.DateTimeUtils;

import java.util.GregorianCalendar;

import org.joda.time.DateTime;

public class EditBookingFragment extends Fragment implements View.OnFocusChangeListener, BaseDialog.Callback
{
    private static final String TAG = "DrivingTimeEditF";

    /**
     * REQUEST_CODE tags time-picker results so setDateTime can ignore others, and DIALOG_ACTIVITY
     * tags the activity choice list checked in onDialogResult.
     */
    private static final int REQUEST_CODE    = 7869;
    private static final int DIALOG_ACTIVITY = 11;

    /**
     * Bundle keys for onSaveInstanceState. SAVE_TIME_TO and SAVE_ODOMETER are written only when a
     * value was stored, so their presence is checked on restore.
     */
    private static final String SAVE_EDIT_DATA  = "save_edit_data";
    private static final String SAVE_TIME_FROM  = "save_time_from";
    private static final String SAVE_TIME_TO    = "save_time_to";
    private static final String SAVE_ACTION     = "save_action";
    private static final String SAVE_ODOMETER   = "save_odometer";

    private TextView            mTvBeforeEditFrom, mTvBeforeEditTo, mTvAfterEditFrom, mTvAfterEditTo, mTvAfterDash, mTvActivity;
    private TextView            mTvTimeFrom, mTvTimeTo, mTvOdometerHelp, mTvOdometer, mTvErrorOdometer;
    private EditText            mEtOdometer, mEtRemark;

    /**
     * Holds the activity code used by setActivity and save, not the position in the choice list;
     * onDialogResult and openActivityDialog convert between the two.
     */
    private int                 mSelectedAction;
    private View mFooterAfterTime, mViewFooterOdometer;
    private EditDriveData       mEditDriveData;
    private BaseDialogHelper    mDialog;
    /**
     * Subscription token from Flow, released in onDestroy; 0 means no subscription is held.
     */
    private long                mKeyboardToken = 0;

    /**
     * -1 means nothing is stored; storeValues fills these before a dialog opens, and they are
     * cleared again once a dialog result is handled.
     */
    private long                 mStoredTsFromEdited = -1;
    private long                 mStoredTsToEdited = -1;
    private long                 mStoredOdometer = -1;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.fragment_driving_time_edit, container, false);

        mTvBeforeEditFrom   = view.findViewById(R.id.tvBeforeEditFrom);
        mTvBeforeEditTo     = view.findViewById(R.id.tvBeforeEditTo);
        mTvAfterEditFrom    = view.findViewById(R.id.tvAfterEditFrom);
        mTvAfterEditTo      = view.findViewById(R.id.tvAfterEditTo);
        mTvAfterDash        = view.findViewById(R.id.tvAfterDash);
        mFooterAfterTime    = view.findViewById(R.id.footerAfterTime);

        mEtOdometer         = view.findViewById(R.id.etOdometer);
        mEtOdometer.setOnFocusChangeListener(this);

        mEtRemark           = view.findViewById(R.id.etRemark);
        mTvOdometerHelp     = view.findViewById(R.id.tvHelpOdometer);
        mViewFooterOdometer = view.findViewById(R.id.footerOdometer);
        mTvOdometer         = view.findViewById(R.id.tvOdometer);
        mTvErrorOdometer    = view.findViewById(R.id.errorOdometer);

        // Whenever the global hide-keyboard event fires, the soft keyboard is closed for the
        // odometer field.
        mKeyboardToken = Flow.instance().subscribe(FlowEvent.GLOBAL_HIDE_KEYBOARD,
                                                   o -> GraphicHelper.keyboardHide(requireActivity(), mEtOdometer));

        mTvTimeFrom         = view.findViewById(R.id.tvInputTimeFrom);
        mTvTimeFrom.setOnClickListener(v -> openTimePickerDialog(v));
        mTvTimeTo           = view.findViewById(R.id.tvInputTimeTo);
        mTvTimeTo.setOnClickListener(v -> openTimePickerDialog(v));
        mTvActivity         = view.findViewById(R.id.tvInputActivity);
        mTvActivity.setOnClickListener(v -> openActivityDialog());

        // Starts with all time inputs white and the odometer error hidden, so no error shows
        // before the first check.
        resetErrorLabels();

        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        if (Logger.get().isEnabled()) Logger.get().d(TAG, "onActivityCreated()");

        setHasOptionsMenu(true);

        // After recreation the entry comes from the saved parcel; otherwise it is built from the
        // intent extras.
        if (savedInstanceState != null)
        {
            mEditDriveData = savedInstanceState.getParcelable(SAVE_EDIT_DATA);
        }
        else
        {
            Bundle extras = getActivity().getIntent().getExtras();
            // Without extras no entry is built, so the dialog helper is not created and no views
            // are filled.
            if (extras == null) return;

            String driverHexKey       = extras.getString("driver_hexkey");
            long tsFromBefore         = extras.getLong("ts_before_from");
            long tsFrom               = extras.getLong("ts_from");
            int tsIdFrom              = extras.getInt("ts_id_from");
            int idPortalFrom          = extras.getInt("id_paortal_from");
            long tsTo                 = extras.getLong("ts_to");
            int tsIdTo                = extras.getInt("ts_id_to");
            int idPortalTo            = extras.getInt("id_portal_to");
            long tsAfterTo            = extras.getLong("ts_after_to");
            int action                = extras.getInt("action");
            long odometer             = extras.getLong("odometer");
            boolean showOdometer      = extras.getBoolean("show_odometer");
            String remarks            = extras.getString("param_remarks");

            mEditDriveData = new EditDriveData(driverHexKey, tsFromBefore, idPortalFrom, tsFrom, tsIdFrom, tsTo, tsIdTo, tsAfterTo, idPortalTo, action, odometer, showOdometer, remarks);
        }

        // Passing savedInstanceState lets the helper reconnect to dialogs that were open before
        // recreation.
        mDialog = new BaseDialogHelper(getActivity().getSupportFragmentManager(), TAG, true, savedInstanceState);

        // The original entry values are applied first, and the saved edits below then overwrite
        // the hints. A rotation therefore keeps the user's changes.
        setDriveItem();

        if (savedInstanceState != null)
        {
            mSelectedAction = savedInstanceState.getInt(SAVE_ACTION);
            mTvTimeFrom.setHint(DateTimeUtils.toShortTimeString(savedInstanceState.getLong(SAVE_TIME_FROM)));
            mTvTimeFrom.setText(DateTimeUtils.toShortTimeString(savedInstanceState.getLong(SAVE_TIME_FROM)));

            // The end time is saved only when it was enabled, so an entry without a following one
            // keeps its fixed "23:59" hint.
            if (savedInstanceState.containsKey(SAVE_TIME_TO))
            {
                mTvTimeTo.setHint(DateTimeUtils.toShortTimeString(savedInstanceState.getLong(SAVE_TIME_TO)));
                mTvTimeTo.setText(DateTimeUtils.toShortTimeString(savedInstanceState.getLong(SAVE_TIME_TO)));
            }

            // The restored odometer becomes both the hint and the "> value" help text that
            // checkOdometerRange compares against.
            if (savedInstanceState.containsKey(SAVE_ODOMETER))
            {
                long odometer = savedInstanceState.getLong(SAVE_ODOMETER);
                mEtOdometer.setHint(String.valueOf(odometer));
                mTvOdometerHelp.setText(String.format("> %s", odometer));
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        outState.putParcelable(SAVE_EDIT_DATA, mEditDriveData);
        // If a dialog is open, storeValues already ran when it opened and the stored values are
        // kept. Otherwise they are read now from the hints.
        if (mStoredTsFromEdited == -1)
            storeValues();
        outState.putInt(SAVE_ACTION, mSelectedAction);
        outState.putLong(SAVE_TIME_FROM, mStoredTsFromEdited);
        if (mStoredTsToEdited != -1) outState.putLong(SAVE_TIME_TO, mStoredTsToEdited);
        if (mStoredOdometer != -1) outState.putLong(SAVE_ODOMETER, mStoredOdometer);
    }

    @Override
    public void onDestroy()
    {
        // Releases the subscription so the lambda no longer refers to this fragment's activity.
        Flow.instance().unsubscribe(mKeyboardToken);
        mKeyboardToken = 0;

        super.onDestroy();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        inflater.inflate(R.menu.menu_send, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Only the send item is handled here; every item still goes on to the superclass.
        if (item.getItemId() == R.id.action_send) send();
        return super.onOptionsItemSelected(item);
    }

    /**
     * Only the odometer field registers this listener, so losing focus there re-runs every check
     * and shows errors at once.
     */
    @Override
    public void onFocusChange(View v, boolean hasFocus)
    {
        if (Logger.get().isEnabled()) Logger.get().d(TAG, "onFocusChange()");

        // Gaining focus needs no check; validation waits until the user leaves the field.
        if (hasFocus)
            return;

        isValid();
    }

    @Override
    public void onDialogCreated(int requestCode, Dialog dialog, Bundle savedInstanceState) {}

    @Override
    public void onDialogSaveInstanceState(int requestCode, Dialog dialog, Bundle outState) {}

    @Override
    public void onDialogResult(int requestCode, int result, int index, int checkState, String choice, Object userData)
    {
        Logger.get().d(TAG, "onDialogResult()");

        try
        {
            // The result is applied on the UI thread because it changes the activity label.
            getActivity().runOnUiThread(() -> {
                if ((requestCode == DIALOG_ACTIVITY) &&
                    (result == BaseDialog.ACTION_INPUT))
                {
                    // list index -> action code
                    switch (checkState)
                    {
                        case 0:
                            mSelectedAction = 3;
                            break;
                        case 1:
                            mSelectedAction = 2;
                            break;
                        case 2:
                            mSelectedAction = 1;
                            break;
                        case 3:
                            mSelectedAction = 4;
                            break;
                        case 4:
                            mSelectedAction = 5;
                            break;
                    }

                    setActivity(mSelectedAction);
                }
            });
        }
        catch (Exception e)
        {
            Logger.get().e(TAG, "onDialogResult()", e);
        }
        finally
        {
            // Clears the values kept for the dialog, so the next save reads the current hints
            // again.
            mStoredTsFromEdited = -1;
            mStoredTsToEdited = -1;
            mStoredOdometer = -1;
        }
    }

    @Override
    public Object onDialogResultObject(int requestCode, Dialog dialog, int result) { return null; }

    private void openActivityDialog()
    {
        // Stores the current edits first so they survive recreation while the list is shown.
        storeValues();

        // action code -> list index
        int index = 0;
        // Inverse of the mapping in onDialogResult, e.g. code 1 preselects position 2. Codes
        // without a position, such as 7, preselect position 0.
        switch (mSelectedAction)
        {
            case 1: index = 2; break;
            case 2: index = 1; break;
            case 3: index = 0; break;
            case 4: index = 3; break;
            case 5: index = 4; break;
        }

        new BaseDialog.Builder((AppCompatActivity)getActivity())
                .setTitle(R.string.activity_choose)
                .setSingleChoiceList(false, getResources().getStringArray(R.array.driving_protocol_activities), index)
                .setNegativeButton(android.R.string.cancel)
                .showForResult(this, DIALOG_ACTIVITY, mDialog.getTag());
    }

    /**
     * Reads the current values from the hints, not the typed text, because every confirmed picker
     * value is written into the hint. Each time is turned back into a timestamp by
     * Utils.getTSfromDate, using the entry's original start or end timestamp as the base.
     */
    private void storeValues()
    {
        mStoredTsFromEdited = -1;
        mStoredTsToEdited = -1;
        mStoredOdometer = -1;

        String hint = mTvTimeFrom.getHint().toString();
        mStoredTsFromEdited = Utils.getTSfromDate(mEditDriveData.TSFrom, hint);

        // The end time is disabled when the entry has no following one (TSTo == 0), and then it is
        // not stored.
        if (mTvTimeTo.isEnabled())
        {
            hint = mTvTimeTo.getHint().toString();
            mStoredTsToEdited = Utils.getTSfromDate(mEditDriveData.TSTo, hint);
        }

        if (mEditDriveData.ShowOdometer)
        {
            hint = mEtOdometer.getHint().toString();
            // parseInt throws NumberFormatException if the hint is not a plain integer.
            mStoredOdometer = Integer.parseInt(hint);
        }
    }

    /**
     * Checks every visible input, marks each failure and returns false if any fails. Passing times
     * are also copied into the neighbouring rows, so the previous entry's end and the next entry's
     * start follow the edits.
     */
    private boolean isValid()
    {
        if (Logger.get().isEnabled()) Logger.get().d(TAG, "isValid()");

        resetErrorLabels();

        boolean result = true;

        // Despite its name, beforeTimeTo holds the current end time: the typed text, or else the
        // hint.
        String beforeTimeFrom = mTvBeforeEditFrom.getText().toString();
        String beforeTimeTo = mTvTimeTo.getText().toString();
        if (beforeTimeTo.isEmpty())
            beforeTimeTo = mTvTimeTo.getHint().toString();
        // When there is no following entry, the start may move only up to its original time, so
        // that time becomes the upper bound.
        if (mTvAfterEditTo.getVisibility() == View.GONE)
            beforeTimeTo = DateTimeUtils.toShortTimeString(mEditDriveData.TSFrom);

        String timeFrom = mTvTimeFrom.getText().toString();
        if (timeFrom.isEmpty())
            timeFrom = mTvTimeFrom.getHint().toString();

        // The arguments are the value, then the lower and upper bound: the start must lie between
        // the previous entry's start and the bound chosen above.
        if (!TimeUtils.checkTimeRange(timeFrom,
                                      beforeTimeFrom,
                                      beforeTimeTo))
        {
            result = false;
            mTvTimeFrom.setTextColor(Color.RED);
        }
        else
        {
            // A valid start becomes the displayed end of the previous entry.
            mTvBeforeEditTo.setText(timeFrom);
        }

        // The end time is checked only when a following entry exists. It must lie between the new
        // start and that entry's end.
        if (mTvAfterEditFrom.getVisibility() == View.VISIBLE)
        {
            timeFrom = mTvTimeFrom.getText().toString();
            if (timeFrom.isEmpty())
                timeFrom = mTvTimeFrom.getHint().toString();

            String afterTimeTo = mTvAfterEditTo.getText().toString();

            String timeTo = mTvTimeTo.getText().toString();
            if (timeTo.isEmpty())
                timeTo = mTvTimeTo.getHint().toString();

            if (!TimeUtils.checkTimeRange(timeTo,
                                          timeFrom,
                                          afterTimeTo))
            {
                result = false;
                mTvTimeTo.setTextColor(Color.RED);
            }
            else
            {
                mTvAfterEditFrom.setText(timeTo);
            }
        }

        // Uses the typed reading or else the hint, compared with the lower limit in the help text.
        if (mEtOdometer.getVisibility() == View.VISIBLE)
        {
            String odometer = mEtOdometer.getText().toString();
            if (odometer.isEmpty())
                odometer = mEtOdometer.getHint().toString();

            String help =  mTvOdometerHelp.getText().toString();
            if (!checkOdometerRange(odometer, help))
            {
                result = false;
                mTvErrorOdometer.setVisibility(View.VISIBLE);
            }
        }

        return result;
    }

    private void resetErrorLabels()
    {
        if (Logger.get().isEnabled()) Logger.get().d(TAG, "isValid()");

        mTvErrorOdometer.setVisibility(View.GONE);

        mTvTimeTo.setTextColor(Color.WHITE);
        mTvTimeFrom.setTextColor(Color.WHITE);
    }

    /**
     * Example: help "> 12345" gives substring(2) "12345". A reading of 12400 passes, 12345 passes
     * because equality is allowed, and 12000 fails. An empty reading always fails. Integer.valueOf
     * throws on non-digits or values beyond int range.
     */
    private boolean checkOdometerRange(String odometer, String help)
    {
        if (Logger.get().isEnabled()) Logger.get().d(TAG, "checkOdometerRange()");

        if (odometer.isEmpty())
            return false;

        int editOdo = Integer.valueOf(odometer);
        // help text has the form "> <value>"
        int helpOdo = Integer.valueOf(help.substring(2));

        return editOdo >= helpOdo;
    }

    private void send()
    {
        Logger.get().d(TAG, "send()");

        // Invalid input leaves the screen open with the error marks that isValid set.
        if (!isValid())
        {
            AppUtils.toast ( "Überprüfen Sie die Eingaben.", false );
            return;
        }

        // The original odometer is kept unless a reading was typed into the visible field.
        long odometer = mEditDriveData.Odometer;
        if ((mEtOdometer.getVisibility() == View.VISIBLE) &&
            !mEtOdometer.getText().toString().equals(""))
        {
            odometer = Integer.parseInt(mEtOdometer.getText().toString());
        }

        // The hints are sent because the pickers write every chosen time into them, while the text
        // may be empty.
        String timeFrom = mTvTimeFrom.getHint().toString();

        String timeTo = mTvTimeTo.getHint().toString();
        // An empty end time signals that the entry has no following one.
        if (!mTvTimeTo.isEnabled())
            timeTo = "";

        String remark = mEtRemark.getText().toString();

        // Result codes: 10 saved, 20 no changes, 30 save error; other codes give an empty toast.
        // The activity finishes in every case, failures included.
        mEditDriveData.save(mSelectedAction, timeFrom, timeTo, odometer, remark).whenCompleteUI((result, throwable) -> {
            String msg;

            if (throwable != null)
            {
                Logger.get().e(TAG, "send()", throwable);
                msg = getResources().getString(R.string.changes_error_while_saving);
            }
            else
            {
                switch (result)
                {
                    case 30:
                        msg = getResources().getString(R.string.changes_error_while_saving);
                        break;
                    case 10:
                        msg = getResources().getString(R.string.changes_saved);
                        break;
                    case 20:
                        msg = getResources().getString(R.string.changes_no);
                        break;
                    default:
                        msg = "";
                        break;
                }
            }

            AppUtils.toast (msg, false);
            requireActivity().finish();
        });
    }

    /**
     * Fills the views from mEditDriveData. The previous entry's range runs from TSBeforeFrom to
     * this entry's original start. A TSTo of 0 means no following entry: the end time is then
     * fixed to a disabled "23:59" and the following-entry row is hidden.
     */
    private void setDriveItem()
    {
        if (Logger.get().isEnabled()) Logger.get().d(TAG, "setDriveItem()");

        mTvBeforeEditFrom.setText(DateTimeUtils.toShortTimeString(mEditDriveData.TSBeforeFrom));
        mTvBeforeEditTo.setText(DateTimeUtils.toShortTimeString(mEditDriveData.TSFrom));

        mTvTimeFrom.setHint(DateTimeUtils.toShortTimeString(mEditDriveData.TSFrom));

        if (mEditDriveData.TSTo != 0)
        {
            mTvTimeTo.setHint(DateTimeUtils.toShortTimeString(mEditDriveData.TSTo));
        }
        else
        {
            mTvTimeTo.setHint("23:59");
            mTvTimeTo.setEnabled(false);
        }

        // TSTo == 0: no following entry, hide the "after" range
        if (mEditDriveData.TSTo != 0)
        {
            mTvAfterEditFrom.setText(DateTimeUtils.toShortTimeString(mEditDriveData.TSTo));
            // A following entry with TSAfterTo 0 is shown as lasting until 23:59.
            if (mEditDriveData.TSAfterTo != 0)
                mTvAfterEditTo.setText(DateTimeUtils.toShortTimeString(mEditDriveData.TSAfterTo));
            else
                mTvAfterEditTo.setText("23:59");
        }
        else
        {
            mTvAfterEditFrom.setVisibility(View.GONE);
            mTvAfterEditTo.setVisibility(View.GONE);
            mTvAfterDash.setVisibility(View.GONE);
            mFooterAfterTime.setVisibility(View.GONE);
        }

        mSelectedAction = mEditDriveData.Action;
        setActivity(mEditDriveData.Action);

        // Example: Odometer 12345 gives hint "12345" and help "> 12345", so the new reading must
        // be at least 12345.
        if (mEditDriveData.ShowOdometer)
        {
            mEtOdometer.setHint(String.valueOf(mEditDriveData.Odometer));
            mTvOdometerHelp.setText(String.format("> %s", mEditDriveData.Odometer));
        }
        else
        {
            mEtOdometer.setVisibility(View.GONE);
            mTvOdometerHelp.setVisibility(View.GONE);
            mViewFooterOdometer.setVisibility(View.GONE);
            mTvOdometer.setVisibility(View.GONE);
        }

        mEtRemark.setText(mEditDriveData.Remarks);
    }

    /**
     * Maps action codes to labels; any code not listed leaves the label empty. Code 7 cannot come
     * from the choice list and shows only when the entry already has it.
     */
    private void setActivity(int action)
    {
        if (Logger.get().isEnabled()) Logger.get().d(TAG, "setActivity() - activity: " + action);

        String activity = "";

        switch (action)
        {
            case 5:
                activity = getResources().getString(R.string.standby);
                break;
            case 1:
                activity = getResources().getString(R.string.driving);
                break;
            case 2:
                activity = getResources().getString(R.string.driving_break);
                break;
            case 3:
                activity = getResources().getString(R.string.silent_break);
                break;
            case 4:
                activity = getResources().getString(R.string.diverse);
                break;
            case 7:
                activity = getResources().getString(R.string.drive_finish);
                break;
        }

        mTvActivity.setText(activity);
    }

    private void openTimePickerDialog(View view)
    {
        int h = 0;
        int m = 0;
        // Uses the typed time or else the hint, in "H:M" form: "07:30" gives h 7 and m 30. Text
        // without a colon throws when split[1] is read.
        String time = ((TextView)view).getText().toString();
        if (time.isEmpty())
            time = ((TextView)view).getHint().toString();
        String[] split = time.split(":");

        h = Integer.parseInt(split[0]);
        m = Integer.parseInt(split[1]);

        // Stores the current edits first so they survive recreation while the picker is open.
        storeValues();

        new DateTimePicker(getActivity().getSupportFragmentManager(),
                           mDialog.getTag(),
                           REQUEST_CODE,
                           DateTimePicker.Type.TIME,
                           0,
                           0,
                           0,
                           h,
                           m,
                           0,
                           false,
                           true,
                           view.getId(),
                           null);
    }

    public void setDateTime(boolean perform,
                            int requestCode,
                            DateTimePicker.Type type,
                            int year,
                            int month,
                            int day,
                            int hour,
                            int min,
                            int second,
                            GregorianCalendar result,
                            DateTime userDate,
                            int id)
    {
        if (Logger.get().isEnabled()) Logger.get().d(TAG, String.format("onDateTimeSet() %d - %d - %d - %d - %d - %d", year, month, day, hour, min, second));

        // Results with another request code, and cancelled pickers (perform false), are ignored.
        if (requestCode  != REQUEST_CODE || !perform) return;

        AppUtils.runOnMainLoop(new Runnable() {
            @Override
            public void run()
            {
                // Hour 14 and minute 30 give "14:30". Values are not zero-padded, so 7 and 5 give
                // "7:5".
                String newTime = String.format("%d:%d", hour, min);

                if (id == R.id.tvInputTimeFrom)
                {
                    mTvTimeFrom.setText(newTime);
                    // Writing the hint as well keeps it the current value that storeValues and
                    // send read.
                    mTvTimeFrom.setHint(newTime);
                }
                else if (id == R.id.tvInputTimeTo)
                {
                    mTvTimeTo.setText(newTime);
                    mTvTimeTo.setHint(newTime);
                }

                // Re-checks at once so the new time shows its error colour, then clears the values
                // stored when the picker opened.
                isValid();

                mStoredTsFromEdited = -1;
                mStoredTsToEdited = -1;
                mStoredOdometer = -1;
            }
        });
    }
}
