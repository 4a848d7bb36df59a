package de.belmeza.yellowfleetapp.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.ListFragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import androidx.preference.PreferenceManager;
import androidx.viewpager.widget.ViewPager;

import de.belmeza.lib.common.yfui.GraphicHelper;
import de.belmeza.yellowfleetapp.activities.R;
import de.belmeza.yellowfleetapp.configuration.ConfigurationManager;
import de.belmeza.yellowfleetapp.core.device.Device;
import de.belmeza.yellowfleetapp.core.dialogs.BaseDialog;
import de.belmeza.yellowfleetapp.core.dialogs.BaseDialogHelper;
import de.belmeza.yellowfleetapp.core.dialogs.BaseInputDialog;
import de.belmeza.yellowfleetapp.core.driver.Driver;
import de.belmeza.yellowfleetapp.core.nfc.NfcResultParser;
import de.belmeza.yellowfleetapp.core.utils.AppUtils;
import de.belmeza.yellowfleetapp.database.WorktimeTable;
import de.belmeza.yellowfleetapp.logger.Logger;
import de.belmeza.yellowfleetapp.messagequeue.PNAProcessor;
import de.belmeza.yellowfleetapp.provider.SettingsProvider;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * Android worktime booking list fragment implementation
 *
 */
public class WorktimeBookingFragment extends ListFragment implements LoaderManager.LoaderCallbacks<Cursor>, SharedPreferences.OnSharedPreferenceChangeListener, BaseActivity.NfcBaseListener, BaseDialog.Callback {

    // Debugging
    private static final String TAG = "WorktimeBookingF";

    // Request codes
    private static final int REQUEST_PROJECT_TIME   = 10782;

    // Shared preferences
    private static final String PARAMETER_WORKTIME_LAST_KEY = "worktime_last_key";
    /**
     * The last booking is kept in a private preferences file named after TAG, separate from the
     * default preferences.
     */
    private static final String PARAMETER_WORKTIME_LAST_TITLE = "worktime_last_title";
    private static final String PARAMETER_WORKTIME_LAST_HEX_KEY = "worktime_last_hex_key";

    // Extras
    public static final String PARAMETER_INPUT_KEY = "param_input_key";
    public static final String PARAMETER_WORKTIME_KEY = "param_worktime_key";
    public static final String PARAMETER_WORKTIME_HEX_KEY = "param_worktime_hex_key";
    public static final String PARAMETER_WORKTIME_ID = "param_worktime_id";
    public static final String PARAMETER_WORKTIME_TYPE = "param_worktime_type";
    public static final String PARAMETER_WORKTIME_TITLE = "param_worktime_title";

    // State
    private static final String SAVED_STATE_WORKTIME = "saved_state_worktime";
    private static final String SAVED_STATE_PROJECT = "saved_state_project";
    private static final String SAVED_STATE_CHECKED = "saved_state_checked";
    private static final String SAVED_STATE_HEX_KEY = "saved_state_hex_key";

    /**
     * These ids tell the dialog results apart in onDialogResult.
     */
    private static final int DIALOG_PERSON_CHOOSE = 1;
    private static final int DIALOG_PERSON_CHOOSE_INPUT = 2;
    private static final int DIALOG_ASK_FOR_BOOKING = 4;
    private static final int DIALOG_ASK_FOR_RESEND = 5;
    private static final int DIALOG_BOOK_ERROR = 6;

    // Variables
    private WorktimeTable mWorktime;

    private String mHexKey;
    private String mProject;
    private String mChecked;

    private SharedPreferences mPreferences;
    private BaseDialogHelper mDialog;

    /**
     * Called when the fragment is first created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_list, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The preferences set here are needed by onResume, which always runs after this method.
        Logger.get().d(TAG, "onCreate()");

        // Get the application shared preferences
        mPreferences = PreferenceManager.getDefaultSharedPreferences(requireContext());

        // Initiate the bundle extras
        final Bundle bnd = requireActivity().getIntent().getExtras();
        // The "nfc_id" extra gives the initial person key. A saved state below overwrites it, so
        // the key survives recreation.
        if(bnd != null)
            mHexKey = bnd.getString("nfc_id", "");
        else
            mHexKey = "";

        // Set the empty text
        ((TextView)getListView().getEmptyView()).setText(R.string.empty_worktime);
        // The work-time list is single-choice (its layout is shared with other lists)
        getListView().setChoiceMode(ListView.CHOICE_MODE_SINGLE);

        // Try to retrieve state info
        if(savedInstanceState == null) {
            // Initiate
            mWorktime = null;
            mProject = "";
            mChecked = "";
        } else {
            // Check for worktime
            if(savedInstanceState.containsKey(SAVED_STATE_WORKTIME))
                mWorktime = savedInstanceState.getParcelable(SAVED_STATE_WORKTIME);

            // Project
            mProject = savedInstanceState.getString(SAVED_STATE_PROJECT, "");

            // Checked
            mChecked = savedInstanceState.getString(SAVED_STATE_CHECKED, "");

            // Worktime hex key
            mHexKey = savedInstanceState.getString(SAVED_STATE_HEX_KEY, "");
        }

        // Update driver information
        setupDriverInformation();

        // Create an empty adapter we will use to display the loaded data.
        setListAdapter(new WorktimeAdapter(getActivity(), Device.get().isGarmin()? R.layout.list_item_single_choice_left_garmin: R.layout.list_item_single_choice_left, android.R.id.text1, new ArrayList<>()));

        // Prepare the loader. Either re-connect with an existing one, or start a new one.
        getLoaderManager().initLoader(0, null, this);

        // Initialize the dialog
        mDialog = new BaseDialogHelper(requireActivity().getSupportFragmentManager(), TAG, true, savedInstanceState);
    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
        inflater.inflate(R.menu.menu_send, menu);
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        if(item.getItemId() == R.id.action_send) {
            send();
            return true;
        }
        return false;
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        // Put state info
        outState.putParcelable(SAVED_STATE_WORKTIME, mWorktime);
        // The selection, project, checked title and person key are all kept so a recreated
        // fragment resumes mid-flow.
        outState.putString(SAVED_STATE_PROJECT, mProject);
        outState.putString(SAVED_STATE_CHECKED, mChecked);
        outState.putString(SAVED_STATE_HEX_KEY, mHexKey);

        super.onSaveInstanceState(outState);
    }

    /**
     * User result handling
     *
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        // Logging
        Logger.get().d(TAG, "onActivityResult() Request: " + requestCode + " ResultCode: " + resultCode);

        try {
            // Check request code
            switch(requestCode) {
                // When the project time input returns
                case REQUEST_PROJECT_TIME:
                    // The cost centre text may be empty; the booking then goes out as an 81
                    // message. A null intent throws and ends in the choose error toast.
                    if(resultCode == Activity.RESULT_OK) {
                        // Get the project info
                        mProject = data.getStringExtra("param_input_value");

                        // Choose person
                        choosePerson();
                    } else if(resultCode == Activity.RESULT_CANCELED) {
                        // Cancelling in terminal mode clears the selection for the next person.
                        if(ConfigurationManager.Worktime.getTerminalMode())
                            setLastChoice(ConfigurationManager.Worktime.getTerminalMode());
                    }
                    break;

                default:
                    super.onActivityResult(requestCode, resultCode, data);
                    break;
            }
        } catch (Exception e) {
            Logger.get().e(TAG, "onActivityResult()", e);
            AppUtils.toast(R.string.choose_error, true);
        }
    }

    /**
     * Called when a shared preference is changed, added, or removed. This
     * may be called even if a preference is set to its existing value.
     *
     * @param sharedPreferences The SharedPreferences that received the change.
     * @param key The key of the preference that was changed, added, or removed.
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Check for change in terminal mode
        if("cfg_terminal_mode".equals(key))
            setLastChoice(ConfigurationManager.Worktime.getTerminalMode());
    }

    /**
     * Called when the fragment is paused.
     */
    @Override
    public void onPause() {
        // Unregister local broadcast receiver
        Driver.get().unregisterReceiver(mLocalReceiver);

        // Unregister preferences change listener
        mPreferences.unregisterOnSharedPreferenceChangeListener(this);

        // The receiver and listener are unregistered here to match the registration in onResume,
        // so no callback arrives while paused.
        super.onPause();
    }

    @Override
    public void onResume() {
        // The listener is registered here so terminal mode changes made elsewhere take effect as
        // soon as the fragment is visible.
        super.onResume();

        // Register for preferences change
        mPreferences.registerOnSharedPreferenceChangeListener(this);

        // Register local broadcast receiver for driver changed
        Driver.get().registerReceiver(mLocalReceiver, new IntentFilter("action_config_driver_changed"));
    }

    @Override
    public void onListItemClick(@NonNull ListView l, View v, int position, long id) {
        // Log info
        Logger.get().d(TAG, "onListItemClick() " + position);

        // Clicks that leave no row checked are ignored.
        try {
            // Make sure we have a selected item
            if(getListView().getCheckedItemPosition() == ListView.INVALID_POSITION)
                return;

            // Get selected item
            WorktimeItem item = (WorktimeItem)getListView().getItemAtPosition(position);

            // Save worktime id
            mWorktime = item.getWorktime();

            // Reset the project
            mProject = "";
            // The title is kept so a reload can re-check the same row by title.
            mChecked = mWorktime.Title;
        } catch (Exception e) {
            Logger.get().e(TAG, "onListItemClick()", e);
            AppUtils.toast(R.string.choose_error, true);
        }
    }

    /**
     * The BroadcastReceiver that listens for local broadcasts from the driver changed message
     */
    private final BroadcastReceiver mLocalReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Debug
            if(Logger.get().isEnabled())
                Logger.get().d(TAG, "onReceive()");

            // The driver subtitle is refreshed only while no person key is set, because a set key
            // takes the subtitle's place.
            if (intent != null && intent.getAction() != null && intent.getAction().equals("action_config_driver_changed")) {
                // If data is already filled, ignore.
                if(mHexKey.isEmpty())
                    setupDriverInformation();
            }
        }
    };

    @Override
    public void onNfcBaseDataReceive(int requestType, String nfcType, String nfcId, ArrayList<String> data) {
        Logger.get().d(TAG, "onNfcDataReceive()");

        // A null data list is ignored without a message.
        if (data != null) {
            // Make sure we have a selected worktime item
            if (mWorktime == null) {
                AppUtils.toast(R.string.message_worktime_booking_type_not_selected, false);
                return;
            }

            try {
                // Only handle the scan while the first page is shown
                ViewPager vp = requireActivity().findViewById(R.id.pager);
                // Scans are ignored while another pager page is shown. Without a pager, scans are
                // still handled.
                if (vp != null && vp.getCurrentItem() != 0)
                    return;

                // Check id there, if scanned
                final String[] record = data.get(0).split("\\|");
                // Only the first record of the scan is checked. Its first "|"-separated field must
                // be the "persid/plain" type.
                if(record[0].equals("persid/plain")) {
                    // Check if new driver has to set
                    if (mHexKey.length() > 0) {
                        // Set the driver information
                        String hex = nfcId.replace(":","");
                        // A scanned id replaces an existing person key, colons removed. For
                        // example, "04:AB:12" becomes "04AB12". With no key yet, nothing changes
                        // here unless terminal mode is on.
                        mHexKey = hex;

                        // Output driver information at status bar
                        setupDriverInformation();
                    }

                    // In terminal mode every scan sets the person key. Type 1 goes to the cost
                    // centre input; other types ask for confirmation first.
                    try {
                        // Check if we only register worktime
                        if (ConfigurationManager.Worktime.getTerminalMode()) {
                            // Set the driver information
                            String hex = nfcId.replace(":", "");
                            mHexKey = hex;

                            // Send the worktime information
                            if (mWorktime.Type == 1)
                                send();
                            else
                                dialogAskForBooking();
                        }
                    } catch (Exception e) {
                        Logger.get().a(TAG, "onNfcDataReceive()", e);
                    }
                }
            } catch (Exception e) {
                Logger.get().e(TAG, "onNfcDataReceive()", e);
            }
        }
    }

    @Override
    public boolean catchThisNfcData(final NfcResultParser parser, boolean calledByApi) {
        // Only person-id tags are delivered to this fragment.
        return parser.isPersId();
    }

    /**
     * Show the driver information
     *
     */
    private void setupDriverInformation() {
        // Get the current driver display text
        String display = Driver.get().getDriver().getDisplay(false);

        // Check if we have a agent or driver id
        String txt = mHexKey.length() > 0 ? mHexKey : display;

        // Change the subtitle
        Objects.requireNonNull(((AppCompatActivity) requireActivity()).getSupportActionBar()).setSubtitle(txt);
    }

    /**
     * Open a new activity to set the cost centre
     *
     */
    private void openProjectTime() {
        // Make sure we have a non-null worktime and the worktime is a project time recording
        if(mWorktime == null || mWorktime.Type != 1)
            return;

        // Start project time activity
        final Intent projectTimeIntent = new Intent(getActivity(), HistoryInputActivity.class);
        projectTimeIntent.putExtra("param_title", getString(R.string.project_time_recording));
        projectTimeIntent.putExtra("param_subtitle", mWorktime.Title);
        projectTimeIntent.putExtra(PARAMETER_INPUT_KEY, "projecttime");
        // Prefills the previous cost centre, so a retry keeps what was typed. No person key is
        // passed here.
        projectTimeIntent.putExtra("param_input_value", mProject);
        projectTimeIntent.putExtra("param_input_hint", getString(R.string.cost_centre));
        projectTimeIntent.putExtra("param_empty_input_message", getString(R.string.projecttime_no_cost_centre_question));
        projectTimeIntent.putExtra("param_empty_input_button1", getString(R.string.set_cost_centre));
        projectTimeIntent.putExtra("param_empty_input_button2", getString(R.string.send_without_cost_centre));
        projectTimeIntent.putExtra(PARAMETER_WORKTIME_ID, mWorktime.Id);
        projectTimeIntent.putExtra(PARAMETER_WORKTIME_KEY, mWorktime.Key);
        projectTimeIntent.putExtra(PARAMETER_WORKTIME_TYPE, mWorktime.Type);
        projectTimeIntent.putExtra(PARAMETER_WORKTIME_TITLE, mWorktime.Title);

        // Launch project time activity
        startActivityForResult(projectTimeIntent, REQUEST_PROJECT_TIME);
    }

    /**
     * Prepare and send the worktime information
     *
     */
    private void send() {
        // Logging
        Logger.get().d(TAG, "send()");

        try {
            // Check for worktime selection
            if(mWorktime == null)
                return;

            // Check worktime type
            if(mWorktime.Type == 1) {
                // Project time: start project time activity
                final Intent projectTimeIntent = new Intent(requireContext(), HistoryInputActivity.class);
                projectTimeIntent.putExtra("param_title", getString(R.string.project_time_recording));
                projectTimeIntent.putExtra("param_subtitle", mWorktime.Title);
                projectTimeIntent.putExtra(PARAMETER_INPUT_KEY, "projecttime");
                projectTimeIntent.putExtra("param_input_value", "");
                projectTimeIntent.putExtra("param_input_hint", getString(R.string.cost_centre));
                projectTimeIntent.putExtra("param_empty_input_message", getString(R.string.projecttime_no_cost_centre_question));
                projectTimeIntent.putExtra("param_empty_input_button1", getString(R.string.set_cost_centre));
                projectTimeIntent.putExtra("param_empty_input_button2", getString(R.string.send_without_cost_centre));
                projectTimeIntent.putExtra(PARAMETER_WORKTIME_ID, mWorktime.Id);
                projectTimeIntent.putExtra(PARAMETER_WORKTIME_KEY, mWorktime.Key);
                projectTimeIntent.putExtra(PARAMETER_WORKTIME_TYPE, mWorktime.Type);
                projectTimeIntent.putExtra(PARAMETER_WORKTIME_TITLE, mWorktime.Title);

                // If we already have a key available, set it
                if(!mHexKey.isEmpty())
                    projectTimeIntent.putExtra(PARAMETER_WORKTIME_HEX_KEY, mHexKey);

                // The input activity gets an empty cost centre here, unlike openProjectTime, which
                // prefills mProject. An already scanned key is passed along.
                startActivityForResult(projectTimeIntent, REQUEST_PROJECT_TIME);
            } else {
                // Time recording
                choosePerson();
            }
        } catch (Exception e) {
            // Any failure while preparing the send shows the booking error dialog. From there, OK
            // can reopen the cost centre input.
            Logger.get().a(TAG, "send()", e);
            dialogBookError();
        }
    }

    /**
     * Request person authorization
     *
     */
    private void choosePerson() {
        // Log worktime settings
        if(Logger.get().isEnabled())
            Logger.get().d(TAG, "choosePerson() Worktime: " + mWorktime + " Project: " + mProject);

        // Check if we already have the scanned key
        if(mHexKey.isEmpty()) {
            // Without a person key, the user is asked first. Each dialog answer comes back to
            // choosePerson with mHexKey set.
            dialogChoosePerson();
            return;
        } else {
            try {
                // Get shared preferences
                final SharedPreferences worktime = requireActivity().getSharedPreferences(TAG, Context.MODE_PRIVATE);

                // Get the last booked worktime
                final String lastKey    = worktime.getString(PARAMETER_WORKTIME_LAST_KEY, "");
                final String lastHex    = worktime.getString(PARAMETER_WORKTIME_LAST_HEX_KEY, "");

                // Check if we already sent this worktime for this person
                if (!lastKey.equals(mWorktime.Key) || !lastHex.equals(mHexKey)) {
                    sendBooking(true);
                } else {
                    dialogAskForResend();
                }
            } catch (Exception e) {
                Logger.get().e(TAG, "choosePerson()", e);
                dialogBookError();
            }
        }
    }

    /**
     * Ask the user who he/she is, then send the booking
     *
     */
    private void dialogChoosePerson() {
        // Check for a current driver
        if(Driver.get().hasDriver()) {
            // Generate the message
            String msg = getString(R.string.person_select_message) + "\n\n" + getString(R.string.person_driver_name, Driver.get().getDisplayText(false));

            // Prepare dialog builder for person choose
            new BaseDialog.Builder(this)
                    .setTitle(R.string.person_select_title)
                    .setMessage(msg)
                    .setPositiveButton(R.string.person_driver)
                    .setNegativeButton(R.string.person_other)
                    .setAutoClose(30000)
                    .setCancelable(false)
                    .showForResult(this, DIALOG_PERSON_CHOOSE, mDialog.getTag());
        } else
            dialogChoosePersonInput();
    }

    /**
     * Let the user enter or scan the key of another person
     *
     */
    private void dialogChoosePersonInput() {
        // Prepare dialog builder for person choose
        new BaseInputDialog.Builder(this)
                .addInputFilterPersId()
                .addNfcMime("persid/plain")
                .setNfcTitle(R.string.person_key, R.string.put_on_nfc_reader)
                .setBarcodeTitle(R.string.person_key, R.string.barcode_scan)
                .setTitle(R.string.person_select_title)
                .setMessage(R.string.person_select_message)
                .setPositiveButton(android.R.string.ok)
                .setNegativeButton(android.R.string.cancel)
                .setAutoClose(30000)
                .setCancelable(false)
                .showForResult(this, DIALOG_PERSON_CHOOSE_INPUT, mDialog.getTag());
    }

    /**
     * Show info about booking error
     *
     */
    private void dialogBookError() {
        // Show error dialog
        new BaseDialog.Builder(this)
                .setTitle(requireActivity().getTitle().toString())
                .setMessage(R.string.send_error)
                .setCancelable(false)
                .setPositiveButton(android.R.string.ok)
                .showForResult(this, DIALOG_BOOK_ERROR, mDialog.getTag());
    }

    /**
     * Ask to confirm booking
     *
     */
    private void dialogAskForBooking() {
        // Show booking dialog
        new BaseDialog.Builder(this)
                .setTitle(mWorktime.Title)
                .setMessage(getString(R.string.message_worktime_booking, mWorktime.Title, mHexKey))
                .setCancelable(false)
                .setPositiveButton(android.R.string.ok)
                .setNegativeButton(android.R.string.cancel)
                .showForResult(this, DIALOG_ASK_FOR_BOOKING, mDialog.getTag());
    }

    /**
     * The worktime item is already sent before, so ask if we should resend it
     *
     */
    private void dialogAskForResend() {
        // Check if worktime is already sent
        new BaseDialog.Builder(this)
                .setTitle(R.string.booking_worktime)
                .setMessage(R.string.message_worktime_booking_already_send)
                .setCancelable(false)
                .setNegativeButton(android.R.string.cancel)
                .setPositiveButton(android.R.string.ok)
                .showForResult(this, DIALOG_ASK_FOR_RESEND, mDialog.getTag());
    }

    /**
     * Send the worktime information
     *
     * @param alreadySent True to send the booking, false to only store it as the last booking
     */
    private void sendBooking(boolean alreadySent) {
        try {
            // Get worktime settings
            String Project  = "";

            // Check project inputs
            if(mWorktime.Type == 1)
                Project = mProject;

            // The 82 message is used only for a non-zero type with a non-empty project, and
            // project text is only taken for type 1, so in practice it carries type 1 bookings
            // that have a cost centre. The value is worktime key + person key, then "-" + project
            // for 82. For example, Key "K3", mHexKey "04AB12" and project "P7" give "K304AB12-P7",
            // or "K304AB12" for 81. An empty mHexKey falls back to the current driver's key.
            if(alreadySent) {
                // Check for project time cost centre input
                if(mWorktime.Type != 0 && !Project.isEmpty())
                    PNAProcessor.number(82).addValues(mWorktime.Id, String.format("%s%s-%s", mWorktime.Key, mHexKey.isEmpty()?Driver.get().getKey(): mHexKey, Project)).requireGps().handle();
                else
                    PNAProcessor.number(81).addValues(mWorktime.Id, String.format("%s%s", mWorktime.Key, mHexKey.isEmpty()?Driver.get().getKey(): mHexKey)).requireGps().handle();

                // Show booking done message
                final String person = Driver.get().isDriver(mHexKey) ? Driver.get().getDisplayText(false) : mHexKey;
                AppUtils.toast(getString(R.string.message_worktime_booking_completed, person), false);
            }

            // Save the last booking key
            final SharedPreferences worktime = requireActivity().getSharedPreferences(TAG, Context.MODE_PRIVATE);
            // The last booking is stored even when alreadySent is false. Declining a resend
            // therefore still records this worktime/person pair, and choosePerson compares against
            // it next time.
            final SharedPreferences.Editor edit = worktime.edit();
            edit.putString(PARAMETER_WORKTIME_LAST_KEY, mWorktime.Key);
            edit.putString(PARAMETER_WORKTIME_LAST_TITLE, mWorktime.Title);
            edit.putString(PARAMETER_WORKTIME_LAST_HEX_KEY, mHexKey);
            // After storing, the person key is cleared and the subtitle goes back to the driver.
            // The selection is cleared in terminal mode and restored otherwise. The activity
            // closes only after a real send outside terminal mode.
            edit.apply();

            // Clear the hex key
            mHexKey = "";

            // Update driver information
            setupDriverInformation();

            // Choose the last worktime
            setLastChoice(ConfigurationManager.Worktime.getTerminalMode());

            // Close activity
            if(!ConfigurationManager.Worktime.getTerminalMode() && alreadySent)
                requireActivity().finish();
        } catch (Exception e) {
            Logger.get().e(TAG, "sendBooking()", e);
        }
    }

    /**
     * Check which item was selected last time
     *
     */
    private void setLastChoice(final boolean clear) {
        // Deselect all view elements
        if(clear) {
            // Terminal mode only clears the visible check; mWorktime keeps its previous value.
            getListView().setItemChecked(-1, true);
            return;
        }

        try {
            // Get shared preferences
            final SharedPreferences worktime = requireActivity().getSharedPreferences(TAG, Context.MODE_PRIVATE);

            // Get the last booked worktime
            final String lastKey    = worktime.getString(PARAMETER_WORKTIME_LAST_KEY, "");
            // A missing key or title means nothing was booked yet, and the list stays unselected.
            final String lastTitle  = worktime.getString(PARAMETER_WORKTIME_LAST_TITLE, "");

            // Check if we have a last choice
            if(lastKey.isEmpty() || lastTitle.isEmpty())
                return;

            // Set the selected item
            for(int i = 0; i < Objects.requireNonNull(getListAdapter()).getCount(); i++) {
                // Get the item and compare
                WorktimeItem item = (WorktimeItem)getListAdapter().getItem(i);
                // A last choice must match both key and title. The match also becomes the current
                // worktime, so a send works without a fresh tap.
                if(item.getWorktime() != null && item.getWorktime().Key.equals(lastKey) && item.getWorktime().Title.equals(lastTitle)) {
                    getListView().setItemChecked(i, true);
                    mWorktime = item.mWorktime;
                    mChecked = lastTitle;
                    break;
                }
            }
        } catch (Exception e) {
            Logger.get().e(TAG, "setLastChoice()", e);
        }
    }

    /**
     * Check which item is selected by title (distinct)
     *
     */
    private void setChoice(String title) {
        try {
            // Set the selected item
            for(int i = 0; i < Objects.requireNonNull(getListAdapter()).getCount(); i++) {
                // Get the item and compare
                WorktimeItem item = (WorktimeItem)getListAdapter().getItem(i);
                // Matches by title only and takes the first match. mWorktime is not changed here
                // because it comes from saved state or the click.
                if(item.getWorktime() != null && item.getWorktime().Title.equals(title)) {
                    getListView().setItemChecked(i, true);
                    break;
                }
            }
        } catch (Exception e) {
            Logger.get().e(TAG, "setLastChoice()", e);
        }
    }

    @Override
    public void onDialogCreated(int id, @NonNull Dialog dialog, @Nullable Bundle state) {
        // Nothing to do here...
    }

    @Override
    public void onDialogResult(int id, int result, int r, int c, final String text, final Object obj) {
        if(id == DIALOG_ASK_FOR_BOOKING) {
            // ACTION_POSITIVE restarts send(). ACTION_NEGATIVE drops the person key and resets the
            // selection exactly as after a booking.
            if(result == BaseDialog.ACTION_POSITIVE) {
                // Send the worktime information
                send();
            } else if(result == BaseDialog.ACTION_NEGATIVE) {
                // Clear the hex key
                mHexKey = "";

                // Update driver information
                setupDriverInformation();

                // Choose the last worktime
                setLastChoice(ConfigurationManager.Worktime.getTerminalMode());
            }
        } else if(id == DIALOG_ASK_FOR_RESEND) {
            // ACTION_POSITIVE sends again. ACTION_NEGATIVE only stores the pair as the last
            // booking, without sending.
            if(result == BaseDialog.ACTION_POSITIVE) {
                // Send the worktime information
                sendBooking(true);
            } else if(result == BaseDialog.ACTION_NEGATIVE) {
                // Only store the worktime information
                sendBooking(false);
            }
        } else if(id == DIALOG_BOOK_ERROR && result == BaseDialog.ACTION_POSITIVE) {
            // Also goes through openProjectTime, so only type 1 worktimes get a retry after a
            // booking error.
            if(mWorktime != null)
                openProjectTime();
        } else if(id == DIALOG_PERSON_CHOOSE) {
            // Hides any keyboard left open before the next dialog or booking.
            GraphicHelper.keyboardHide(requireActivity(), getView());

            if(result == BaseDialog.ACTION_POSITIVE) {
                // Get current driver id
                mHexKey = Driver.get().getKey();
                // mHexKey is now the driver's key, so choosePerson goes straight to the duplicate
                // check instead of asking again.
                choosePerson();
            } else if(result == BaseDialog.ACTION_NEGATIVE)
                dialogChoosePersonInput();
        } else if(id == DIALOG_PERSON_CHOOSE_INPUT) {
            // ACTION_POSITIVE and ACTION_INPUT both take the dialog text as the person key.
            if(result == BaseDialog.ACTION_POSITIVE || result == BaseDialog.ACTION_INPUT) {
                // Set the driver information
                mHexKey = text;

                // Check if we already have the scanned key
                choosePerson();
            } else if(result == BaseDialog.ACTION_NEGATIVE && mWorktime != null)
                openProjectTime();
        }
    }

    @Override
    public void onDialogSaveInstanceState(int id, @NonNull Dialog dialog, @NonNull Bundle bundle) {
        // Nothing to do here...
    }

    @Nullable
    @Override
    public Object onDialogResultObject(int id, @NonNull Dialog dialog, int result) {
        // Nothing to do here...
        return null;
    }

    /**
     * Rows are read from the settings provider, ordered by _id and then type.
     */
    @NonNull
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Load all items
        return new CursorLoader(requireContext(), Uri.parse(SettingsProvider.CONTENT_URI + "/20"), null, null, null, "_id ASC, type ASC");
    }

    @Override
    public void onLoadFinished(@NonNull Loader<Cursor> loader, Cursor data) {
        try {
            // Create new array list
            ArrayList<WorktimeItem> items = new ArrayList<>();

            // Get adapter
            WorktimeAdapter adapter = (WorktimeAdapter)getListAdapter();

            // Fill list with data
            boolean projectTime = false;
            // An empty or null cursor empties the list and returns from the method, so no
            // selection is restored.
            if(data == null || !data.moveToFirst()) {
                Objects.requireNonNull(adapter).clear();
                adapter.notifyDataSetChanged();
                return;
            }

            // Repeat for all data entries
            do {
                WorktimeTable item = WorktimeTable.getItem(data);

                // A single section header is inserted before the first type 1 row, however many
                // type 1 rows follow.
                if(item.Type == 1 && !projectTime) {
                    projectTime = true;
                    items.add(new WorktimeItem(WorktimeItem.TYPE_SECTION, getString(R.string.project_time)));
                }
                // Section rows hold no worktime, which is why the selection loops check
                // getWorktime() for null.
                items.add(new WorktimeItem(WorktimeItem.TYPE_ITEM, item));
            } while (data.moveToNext());

            // Update the list view
            Objects.requireNonNull(adapter).clear();
            // Anything thrown while filling the list is logged, and selection restore still runs
            // afterwards.
            adapter.addAll(items);
            adapter.notifyDataSetChanged();
        } catch (Exception e) {
            Logger.get().a(TAG, "onLoadFinished()", e);
        }

        // Check if we have a pre selection
        if(!mChecked.isEmpty())
            setChoice(mChecked);
        else
            setLastChoice(ConfigurationManager.Worktime.getTerminalMode());
    }

    @Override
    public void onLoaderReset(@NonNull Loader<Cursor> loader) {
        // Remove old adapter data
        WorktimeAdapter adapter = (WorktimeAdapter)getListAdapter();
        Objects.requireNonNull(adapter).clear();
        adapter.notifyDataSetChanged();
    }

    /**
     * Worktime item list class
     *
     * @noinspection unused
     */
    private static class WorktimeItem {
        public static final byte TYPE_ITEM      = 0;
        public static final byte TYPE_SECTION   = 1;

        // Variables
        private final byte mType;
        /**
         * A section item has only a title, and a worktime item has only a worktime. The other
         * field stays null.
         */
        private WorktimeTable mWorktime;
        private String mTitle;

        /**
         * Constructor
         *
         * @param type Item type
         * @param title The title
         */
        public WorktimeItem(byte type, String title) {
            mType = type;
            mTitle = title;
        }

        /**
         * Constructor
         *
         * @param type Item type
         * @param worktime The worktime table item
         */
        public WorktimeItem(byte type, WorktimeTable worktime) {
            mType = type;
            mWorktime = worktime;
        }

        /**
         * Get the title
         *
         * @return The title
         */
        public String getTitle() {
            return mTitle;
        }

        /**
         * Gets the item type
         *
         * @return The item type
         */
        public byte getType() {
            return mType;
        }

        /**
         * Gets the worktime table item
         *
         * @return The worktime table item
         */
        public WorktimeTable getWorktime() {
            return mWorktime;
        }
    }

    /**
     * Worktime list adapter class
     *
     */
    private static class WorktimeAdapter extends ArrayAdapter<WorktimeItem> {
        // The resource id
        private final int mResource;

        // Variables
        private final LayoutInflater mLayoutInflater;

        /**
         * Constructor
         *
         * @param ctx           The application context
         * @param resource      The view resource id
         * @param textViewResId The text view resource id
         * @param objects       The list of objects
         */
        public WorktimeAdapter(Context ctx, int resource, final int textViewResId, final List<WorktimeItem> objects) {
            super(ctx, resource, textViewResId, objects);

            // Store the means for later use
            mLayoutInflater = LayoutInflater.from(ctx);

            // Save resource id
            mResource = resource;
        }

        @NonNull
        @Override
        public View getView(int position, View view, ViewGroup viewGroup) {
            View localView;
            ViewHolder viewHolder;

            // Get current item
            final WorktimeItem item = getItem(position);

            // Inflate layout on demand
            if(view == null && item.getType() == WorktimeItem.TYPE_SECTION) {
                viewHolder = new ViewHolder();
                localView = createSectionView(viewGroup, viewHolder);

                // Set view to item
                localView.setTag(viewHolder);
            } else if(view == null && item.getType() == WorktimeItem.TYPE_ITEM) {
                viewHolder = new ViewHolder();
                localView = createItemView(viewGroup, viewHolder);

                // Set view to item
                localView.setTag(viewHolder);
            } else if(view == null)
                return null;
            else {
                // Reuse existing view
                localView = view;
                // A recycled view is reused only if its holder type matches the row. Otherwise a
                // new view of the right type is inflated.
                viewHolder = (ViewHolder)localView.getTag();

                // Check if holder is matching
                if(viewHolder.type != item.getType()) {
                    viewHolder = new ViewHolder();

                    // Check the type
                    switch(item.getType()) {
                        case WorktimeItem.TYPE_SECTION:
                            localView = createSectionView(viewGroup, viewHolder);
                            break;

                        case WorktimeItem.TYPE_ITEM:
                            localView = createItemView(viewGroup, viewHolder);
                            break;
                    }


                    // Set view to item
                    localView.setTag(viewHolder);
                }
            }

            // Fill item data
            if (item.getType() == WorktimeItem.TYPE_SECTION) {
                // Section rows show their own title; worktime rows show the worktime's Title.
                viewHolder.tv1.setText(item.getTitle());
            } else if(item.getType() == WorktimeItem.TYPE_ITEM) {
                viewHolder.tv1.setText(item.getWorktime().Title);
            }

            return localView;
        }

        /**
         * Creates section view
         *
         * @param viewGroup The parent view group
         * @param viewHolder The view holder
         * @return The new section view
         */
        private View createSectionView(ViewGroup viewGroup, ViewHolder viewHolder) {
            // Create the new section view
            View localView = mLayoutInflater.inflate(R.layout.list_item_section, viewGroup, false);
            // Setting any click listener, even null, makes the header view clickable. It then
            // consumes taps, so the list never reports a click on a section header.
            localView.setOnClickListener(null);

            // Set holder information
            viewHolder.type = WorktimeItem.TYPE_SECTION;
            viewHolder.tv1 = localView.findViewById(android.R.id.text1);

            return localView;
        }

        /**
         * Creates item view
         *
         * @param viewGroup The parent view group
         * @param viewHolder The view holder
         * @return The new item view
         */
        private View createItemView(ViewGroup viewGroup, ViewHolder viewHolder) {
            // Create the new item view
            View localView = mLayoutInflater.inflate(mResource, viewGroup, false);

            // Set holder information
            viewHolder.type = WorktimeItem.TYPE_ITEM;
            viewHolder.tv1 = localView.findViewById(android.R.id.text1);

            return localView;
        }

        /**
         * A view holder class for worktime items and sections
         *
         */
        public static class ViewHolder {
            // Views
            public TextView tv1;

            // Variables
            public byte type;
        }
    }
}
