/*
 * Shows a driver license check screen: it waits for an NFC driver license card, sends a check for
 * it, and lists that card's past check results merged from queue tables. Card data arrives through
 * the host activity's NFC listener while the fragment is resumed, or through the history pick
 * contract that ends in openDLC. Both paths call openHistory, which runs three table queries,
 * filters and sorts them in onMergeDbQueries, and hands the result to onLoadHistory. The fragment
 * arguments hold the pending-request flag, which changes the menu, the back handling and the check
 * source.
 */
package de.belmeza.yellowfleetapp.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import de.belmeza.yellowfleetapp.activities.R;
import de.belmeza.yellowfleetapp.async.Flow;
import de.belmeza.yellowfleetapp.async.FlowEvent;
import de.belmeza.yellowfleetapp.core.dialogs.BaseDialog;
import de.belmeza.yellowfleetapp.core.dialogs.BaseDialogInline;
import de.belmeza.yellowfleetapp.core.driver.DriverLicenseCheck;
import de.belmeza.yellowfleetapp.core.module.ModuleManager;
import de.belmeza.yellowfleetapp.core.nfc.NfcResultParser;
import de.belmeza.yellowfleetapp.core.ui.utils.Contracts;
import de.belmeza.yellowfleetapp.core.ui.utils.MultipleTableQueries;
import de.belmeza.yellowfleetapp.core.utils.AppUtils;
import de.belmeza.yellowfleetapp.core.utils.GuiUtils;
import de.belmeza.yellowfleetapp.core.utils.YfMenu;
import de.belmeza.yellowfleetapp.database.ApiRequestQueueTable;
import de.belmeza.yellowfleetapp.database.PnaTable;
import de.belmeza.yellowfleetapp.logger.Logger;
import de.belmeza.yellowfleetapp.messagequeue.MSG_STATE;
import de.belmeza.yellowfleetapp.messagequeue.ParsePNA;
import de.belmeza.yellowfleetapp.messagequeue.PnaOverApi;
import de.belmeza.yellowfleetapp.utils.DateTimeUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import org.json.JSONObject;

public class DriverLicenseFragment extends Fragment implements BaseActivity.NfcBaseListener {
    private static final String TAG = "DriverLicenseCheck-UI-Fragment";
    /**
     * Keys are prefixed with DriverLicenseActivity's class name, so the host intent and the
     * fragment arguments use the same keys; onCreate copies the values from the intent into the
     * arguments.
     */
    public static final String PARAMETER_SHOW_LAST_CHECK = DriverLicenseActivity.class.getName() + ".param_show_last_check";
    public static final String PARAMETER_LAST_CHECK = DriverLicenseActivity.class.getName() + ".param_last_check";
    /**
     * Bundle key under which mNfcKey survives recreation, so the history for the last scanned card
     * can be reopened.
     */
    public static final String STATE_SAVED = DriverLicenseActivity.class.getName() + ".param_state_saved";

    private ProgressBar mProgressBar;
    private TextView mStatus;
    private TextView mLastCheckText;
    private RecyclerView mHistoryList;

    /**
     * Accent colour read from the yfSolidColor theme attribute in onCreate and used for the
     * highlighted slot in the status texts.
     */
    private int mYfColor;
    /**
     * Launches the NFC pick screen for the history menu action and passes its parsed result to
     * openDLC.
     */
    private final Contracts.Registration<Contracts.PickNfc.Input, NfcResultParser> mGetNfc = new Contracts.Registration<>(Contracts.PickNfc::new, this::openDLC);
    /**
     * Card key whose history is currently shown; stays null until openHistory runs.
     */
    private String mNfcKey = null;

    /**
     * Tells the HistoryItem constructor which table a cursor row comes from and how to read its
     * payload.
     */
    private enum DbSource {
        PNA_TABLE,
        API_DLC_DIRECT,
        API_DLC_OVER_PNA,
    }

    /**
     * One row of the history list, built from a single cursor row of any of the three queried
     * sources.
     */
    private static class HistoryItem implements Comparable<HistoryItem> {
        private final long mTimeStamp;
        private final DriverLicenseCheck.Result mIsValidCheck;
        private final String mTag;

        /**
         * Throws if the payload is missing or a JSON field is absent, because of requireNonNull
         * and the getString/getLong calls.
         */
        HistoryItem(Cursor cursor, DbSource source) throws Exception {
            switch (source) {
                case PNA_TABLE:
                case API_DLC_OVER_PNA:
                    String pna;
                    if( source == DbSource.PNA_TABLE )
                        pna = PnaTable.getItem(cursor).Pna;
                    else{
                        JSONObject obj = ApiRequestQueueTable.getInputPayload(cursor);
                        pna = Objects.requireNonNull(obj).getString("pna");
                    }

                    // Only payloads whose fourth pipe-separated field is 834 are parsed. Any other
                    // row gets an empty tag, timestamp 0 and ERROR, so onMergeDbQueries drops it.
                    if( Integer.parseInt(pna.split("\\|")[3]) == 834 ) {
                        JSONObject pnaObj = ParsePNA.execute(pna, null);
                        mTimeStamp = pnaObj.getLong("timestamp");
                        // A row whose queue status is STATUS_ERROR counts as BROKEN whatever
                        // result the payload holds; otherwise the payload's result code is mapped
                        // by fromPna834.
                        mIsValidCheck = MSG_STATE.fromDB(cursor.getInt(cursor.getColumnIndexOrThrow("status"))) == MSG_STATE.STATUS_ERROR
                                ? DriverLicenseCheck.Result.BROKEN
                                : DriverLicenseCheck.Result.fromPna834(pnaObj.getInt("result"));
                        mTag = pnaObj.getString("rfidkey");
                    }
                    else{
                        mTag = "";
                        mTimeStamp = 0L;
                        mIsValidCheck = DriverLicenseCheck.Result.ERROR;
                    }
                    break;

                // Rows sent straight to the check API are always SUCCEEDED, and their time is the
                // queue insert time rather than a payload field.
                default:
                    mIsValidCheck = DriverLicenseCheck.Result.SUCCEEDED;
                    JSONObject obj = ApiRequestQueueTable.getInputPayload(cursor);
                    mTag = Objects.requireNonNull(obj).getJSONObject("body_key").getString("rfidkey");
                    mTimeStamp = ApiRequestQueueTable.getItem(cursor).dateInserted();
            }
        }

        @Override
        public int compareTo(HistoryItem o) {
            // The arguments are reversed, so sorting is newest first: for timestamps 100 and 200,
            // compareTo of the 100 item returns compare(200, 100) = 1, so the 200 item comes
            // first.
            return Long.compare(o.mTimeStamp, mTimeStamp);
        }
    }

    /**
     * Replaces the fragment arguments and invalidates the menu, so yfPrepareMenu runs again and
     * shows or hides the history action for the new flag.
     */
    private void setParameters(boolean showLastCheck, long lastCheck) {
        final var args = new Bundle();
        args.putBoolean(PARAMETER_SHOW_LAST_CHECK, showLastCheck);
        args.putLong(PARAMETER_LAST_CHECK, lastCheck);
        setArguments(args);
        requireActivity().invalidateMenu();
    }

    /**
     * Default constructor
     */
    public DriverLicenseFragment() {
        super(R.layout.fragment_driverlicense);
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);

        final var lifecycle = getLifecycle();
        // Both observers are added on attach, so the menu handler and the NFC pick registration
        // exist before onCreate.
        lifecycle.addObserver(new YfMenu(YfMenu.CreateStrategy.CLEAR, R.menu.menu_driverlicense_check, this::yfOptionsItemSelected, this::yfPrepareMenu));
        lifecycle.addObserver(mGetNfc);
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves null when no history has been opened yet, and onViewCreated then leaves the list
        // hidden.
        outState.putString(STATE_SAVED, mNfcKey);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Check for activity parameters
        final var hostIntent = requireActivity().getIntent();
        // The extras are removed once copied, so a later recreation with the same intent doesn't
        // apply the request again. The arguments the framework kept are used instead.
        if(hostIntent.hasExtra(PARAMETER_SHOW_LAST_CHECK)) {
            final var showLastCheck = hostIntent.getBooleanExtra(PARAMETER_SHOW_LAST_CHECK, false);
            final var lastCheck = hostIntent.getLongExtra(PARAMETER_LAST_CHECK, 0);

            hostIntent.removeExtra(PARAMETER_SHOW_LAST_CHECK);
            hostIntent.removeExtra(PARAMETER_LAST_CHECK);

            Logger.get().d(TAG, "Created with " + showLastCheck + " - " + DateTimeUtils.toDateString(lastCheck));
            setParameters(showLastCheck, lastCheck);
        }
        else if(savedInstanceState == null) {
            // Set default parameters
            setParameters(false, 0);
        }

        final var attrId = new int[] { R.attr.yfSolidColor };
        final var typedArray = requireContext().obtainStyledAttributes(attrId);
        // Falls back to yellow when the theme doesn't define the attribute. The typed array must
        // be recycled after reading.
        mYfColor = typedArray.getColor(0, Color.YELLOW);
        typedArray.recycle();

        Flow.instance().surePublish(FlowEvent.MAIN_UI_CHILD_REQUIRE_BAR, requireActivity());
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        Logger.get().d(TAG, "onViewCreated()");

        // Start NFC symbol animation
        final var nfcSymbol = ((ImageView)requireActivity().findViewById(R.id.nfc_symbol)).getDrawable();
        if(nfcSymbol instanceof Animatable)
            ((Animatable)nfcSymbol).start();

        // Activity title
        requireActivity().setTitle(R.string.driver_license_check);

        // Find controls
        mProgressBar = view.findViewById(R.id.progressBar);
        mHistoryList = view.findViewById(R.id.listView);
        mHistoryList.setLayoutManager(new LinearLayoutManager(requireContext()));
        // The list stays hidden until openHistory has loaded data.
        mHistoryList.setVisibility(View.GONE);

        // We want to wait for data from NFC
        mProgressBar.setVisibility(View.GONE);
        mStatus = view.findViewById(R.id.tvDriverLicenseState);

        final var args = requireArguments();
        final var showLastCheck = args.getBoolean(PARAMETER_SHOW_LAST_CHECK);
        final var lastCheck = args.getLong(PARAMETER_LAST_CHECK);
        mLastCheckText = view.findViewById(R.id.tv_last_check);
        mLastCheckText.setVisibility(showLastCheck ? View.VISIBLE : View.GONE);

        if(showLastCheck) {
            // A last check time of 0 shows the "never" string instead of a date; slot 0 carries
            // the text and gets the accent colour span.
            mLastCheckText.setText(GuiUtils.formatText(requireContext(), R.string.last_check, slot -> lastCheck == 0 ? getString(R.string.never) : DateTimeUtils.toDateString(lastCheck), (slot, text) -> slot == 0 ? new ForegroundColorSpan(mYfColor) : null));
        }

        setTextState(State.WAIT_CHECKIN);
        // After recreation the saved card key reloads its history at once, without a new scan.
        mNfcKey = savedInstanceState == null ? null : savedInstanceState.getString(STATE_SAVED);
        if(mNfcKey != null)
            openHistory(mNfcKey);
    }

    @Override
    public void onPause() {
        // The NFC and back listeners are set only while the fragment is resumed and are cleared on
        // pause, so a paused fragment gets no card data or back events.
        final var host = (BaseActivity)requireActivity();
        host.setNfcListener(null);
        host.setOnBackPressListener(null);

        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();

        final var host = (BaseActivity)requireActivity();
        host.setNfcListener(this);
        host.setOnBackPressListener(this::backPressed);
    }

    @Override
    public void onNfcBaseDataReceive(int dataType, String sourceType, String tag, ArrayList<String> data) {
        Logger.get().d(TAG, "onNfcDataReceive()");
        // Data from a card other than a driver license only shows a toast; no check is sent.
        final var value = new NfcResultParser(dataType, tag, data);
        if( value.test(this, true) ){
            // Driver license?
            if( value.isDriverLicense() ) {
                // The source is REQUEST while a request from the intent is pending and MANUAL
                // otherwise.
                new DriverLicenseCheck.Builder()
                        .setDriverLicense(value.getResult(true))
                        .setSource((requireArguments().getBoolean(PARAMETER_SHOW_LAST_CHECK, false)) ? DriverLicenseCheck.Source.REQUEST : DriverLicenseCheck.Source.MANUAL)
                        .build()
                        .enqueue()
                        .whenCompleteUI((r, t) -> {
                            // On failure the error dialog is shown. Otherwise, when the check
                            // completes, the screen shows the history for the scanned card.
                            // resetDLCRequest then clears the flag, so a later back press no
                            // longer asks to cancel.
                            if (t != null) {
                                Logger.get().a(TAG, "onNfcBaseDataReceive() failed", t);
                                showFailedDLC();
                                return;
                            }
                            setTextState(State.CONTROLLED);
                            // The history reloads only after the check completes, so the new
                            // result can be part of the queried data.
                            openHistory(value.getResult(true));
                            resetDLCRequest();
                        });
            }
            else AppUtils.toast(R.string.data_nfc_no_driverlicensecard, false);
        }
    }

    @Override
    public boolean catchThisNfcData(@NonNull NfcResultParser data, boolean showAlert) {
        // Claims only driver-license NFC data for this listener.
        return data.isDriverLicense();
    }

    /**
     * Returns true when the back event is consumed. Without a pending request it returns false so
     * default back handling runs, setting RESULT_CANCELED first when more than one module exists.
     */
    private boolean backPressed() {
        Logger.get().d(TAG, "onBackPressed()");

        if(!requireArguments().getBoolean(PARAMETER_SHOW_LAST_CHECK, false)) {
            if( !ModuleManager.get().isSingleModule() )
                requireActivity().setResult(Activity.RESULT_CANCELED);
            return false;
        }

        // With a pending request, back asks for confirmation instead of leaving. The dialog is not
        // cancellable, so only the yes or no button closes it.
        BaseDialogInline.advance(this, 1,
                new BaseDialog.Builder(this)
                        .setTitle(R.string.driver_license_check)
                        .setMessage(R.string.driver_license_cancel)
                        .setCancelable(false)
                        .setCancelableByNav(false)
                        .setNegativeButton(android.R.string.no)
                        .setPositiveButton(android.R.string.yes),
                (fr, res) -> {
                    // Confirming cancellation records a BROKEN result with REQUEST source before
                    // leaving, so the pending request gets an entry in the queue.
                    if(res.action() == BaseDialog.ACTION_POSITIVE) {
                        new DriverLicenseCheck.Builder()
                                .setResult(DriverLicenseCheck.Result.BROKEN)
                                .setSource(DriverLicenseCheck.Source.REQUEST)
                                .build()
                                .enqueue()
                                .whenCompleteUI((r, t) -> {
                                    if(t != null)
                                        Logger.get().a(TAG, "backPressed() failed", t);

                                    final var parent = GuiUtils.ensureActivityBy(this);

                                    // If recording fails, the error dialog is shown. Otherwise
                                    // multi-module hosts finish with RESULT_CANCELED, while
                                    // single-module mode stays on this screen and clears the
                                    // request.
                                    if(t != null)
                                        showFailedDLC();
                                    else if( !ModuleManager.get().isSingleModule() ) {
                                        parent.setResult(Activity.RESULT_CANCELED);
                                        parent.finish();
                                    }
                                    else resetDLCRequest();
                                });
                    }
                })
                .showForResult(this, 1);

        return true;
    }

    private void showFailedDLC() {
        // Uses the same dialog request code 1 as backPressed.
        BaseDialogInline.advance(this, 1,
                new BaseDialog.Builder(this)
                        .setTitle(R.string.driver_license_check)
                        .setMessage(R.string.driver_license_execute_error)
                        .setPositiveButton(android.R.string.ok),
                (fr, res) -> {
                    // After OK, multi-module hosts finish with RESULT_CANCELED, and single-module
                    // mode clears the request and stays.
                    if( !ModuleManager.get().isSingleModule() ) {
                        final var activity = fr.requireActivity();

                        activity.setResult(Activity.RESULT_CANCELED);
                        activity.finish();
                    }
                    else resetDLCRequest();
                })
                .showForResult(this, 1);
    }

    private void resetDLCRequest() {
        // Clearing the flag also makes the history menu action visible again and turns a later
        // back press into a plain exit.
        setParameters(false, 0);
        mLastCheckText.setVisibility(View.GONE);
    }

    private void yfPrepareMenu(Menu menu) {
        final var single = ModuleManager.get().isSingleModule();
        // Information and settings entries appear only in single-module mode.
        menu.findItem(R.id.action_information).setVisible(single);
        menu.findItem(R.id.action_setting).setVisible(single);

        final var args = requireArguments();
        // The history action is hidden while a check request is pending.
        menu.findItem(R.id.action_show_history).setVisible(!args.getBoolean(PARAMETER_SHOW_LAST_CHECK, false));
    }

    private boolean yfOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // The home button follows the back rules and finishes the activity only when
            // backPressed did not consume the event.
            if(!backPressed())
                requireActivity().finish();
        }
        else if(item.getItemId() == R.id.action_show_history) {
            // The picked card comes back through mGetNfc to openDLC.
            mGetNfc.launch(new Contracts.PickNfc.Input()
                    .title(getString(R.string.history))
                    .action(getString(R.string.driver_license_message))
                    .card(R.drawable.ic_payment));
        }
        else if (item.getItemId() == R.id.action_information) {
            startActivity(new Intent(requireContext(), InformationActivity.class));
        }
        else if (item.getItemId() == R.id.action_setting) {
            startActivity(new Intent(requireContext(), SettingsActivity.class));
        }
        else return false;
        return true;
    }

    private void openDLC(final NfcResultParser key) {
        // A null key is ignored, and one that fails the parser's test is handled inside test.
        if( key != null && key.test(this, true, true, R.string.driver_license_check, R.string.driver_license_message) ){
            if( key.isDriverLicense()) {
                openHistory(key.getResult(true));
            }
            else AppUtils.toast(R.string.data_nfc_wrong_format, false);
        }
    }

    /**
     * Change status text for different states
     * @param state State of module
     */
    private void setTextState(final State state) {
        // The state text fills slot 0 of the status format string and gets the accent colour.
        mStatus.setText(GuiUtils.formatText(
                requireContext(),
                R.string.driver_license_status,
                slot -> slot == 0 ? state.getText(requireContext()) : null,
                (slot, text) -> slot == 0 ? new ForegroundColorSpan(mYfColor) : null));
    }

    private void openHistory(final String tag) {
        // Stored first so onSaveInstanceState can restore this card's history.
        mNfcKey = tag;
        setTextState(State.SHOW_HISTORY);
        mProgressBar.setVisibility(View.VISIBLE);
        mHistoryList.setVisibility(View.GONE);

        // Get data for history list
        new MultipleTableQueries.Builder<>(
                ArrayList::new, d -> onMergeDbQueries(d, tag), this::onLoadHistory)

                .addQuery("pnatoyfqueue", null, "pna_number = 834 ", null, null,
                        (data, cursor) -> data.add(new HistoryItem(cursor, DbSource.PNA_TABLE)))

                .addQuery("apirequestqueue", null, "rprovider = '" + DriverLicenseCheck.ApiProvider.class.getName() + "'", null, null,
                        (data, cursor) -> data.add(new HistoryItem(cursor, DbSource.API_DLC_DIRECT)))

                .addQuery("apirequestqueue", null, "rprovider = '" + PnaOverApi.RequestCreator.class.getName() + "'", null, null,
                        (data, cursor) -> data.add(new HistoryItem(cursor, DbSource.API_DLC_OVER_PNA)))
                .once();
    }

    /**
     * Create an merged list with all database queries for history
     * @param data List of lists of history items
     * @return Merged list of history items
     */
    private static ArrayList<HistoryItem> onMergeDbQueries(final Collection<ArrayList<HistoryItem>> data, final String tag) {
        final var list = new ArrayList<HistoryItem>();

        // Filter all valid items
        for(final var tables : data)
            for(final var item : tables)
                if( item.mTag.equals(tag) && item.mIsValidCheck == DriverLicenseCheck.Result.SUCCEEDED ||
                    item.mIsValidCheck == DriverLicenseCheck.Result.BROKEN )
                    list.add(item);

        // Order by date
        Collections.sort(list);

        return list;
    }

    /**
     * Callback after all db queries are done
     * @param list Merged list of history items
     * @param throwable Optional exception
     */
    private void onLoadHistory(final List<HistoryItem> list, final Throwable throwable) {
        // A null list shows a failure toast. The progress bar is hidden in both cases.
        if(list != null) {
            mHistoryList.setAdapter(new HistoryAdapter(list, requireContext()));
            mHistoryList.setVisibility(View.VISIBLE);
            mHistoryList.startLayoutAnimation();
        }
        else AppUtils.toast(R.string.failed, false);
        mProgressBar.setVisibility(View.GONE);
    }

    /**
     * Class to map database query result items to view holder
     */
    private static class HistoryAdapter extends RecyclerView.Adapter<HistoryAdapter.Holder> {
        private final Drawable mCheckSymbol;
        private final Drawable mFailedSymbol;
        private final List<HistoryItem> mList;

        HistoryAdapter(final List<HistoryItem> list, final Context context) {
            mList = list;
            mCheckSymbol = GuiUtils.getColoredDrawable(context, R.drawable.ic_baseline_task_alt_24, R.color.green_light_f, true);
            mFailedSymbol = GuiUtils.getColoredDrawable(context, R.drawable.ic_cancel, R.color.red_f, true);
        }

        @NonNull
        @Override
        public HistoryAdapter.Holder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new HistoryAdapter.Holder(
                    LayoutInflater
                            .from(parent.getContext())
                            .inflate(R.layout.list_item_history_drivercheck, parent, false));
        }

        @Override
        public void onBindViewHolder(@NonNull HistoryAdapter.Holder holder, int position) {
            holder.bind(mList.get(position), mCheckSymbol, mFailedSymbol);
        }

        @Override
        public int getItemCount() {
            return mList.size();
        }

        /**
         * History view holder. Combine timestamp, symbol and info to a single group
         */
        private static class Holder extends RecyclerView.ViewHolder {
            private final TextView mTime;
            private final TextView mDate;
            private final ImageView mSymbol;

            private Holder(View itemView) {
                super(itemView);
                mTime = itemView.findViewById(R.id.tvTime);
                mDate = itemView.findViewById(R.id.tvDate);
                mSymbol = itemView.findViewById(R.id.check);
            }

            private void bind(final HistoryItem item, final Drawable checkSymbol, final Drawable failedSymbol) {
                mDate.setText(DateTimeUtils.toDateString(item.mTimeStamp));
                mTime.setText(DateTimeUtils.toTimeString(item.mTimeStamp));
                // Every result other than SUCCEEDED, including BROKEN, shows the failed symbol.
                mSymbol.setImageDrawable(item.mIsValidCheck != DriverLicenseCheck.Result.SUCCEEDED ? failedSymbol : checkSymbol);
            }
        }
    }

    /**
     * Status phases shown by setTextState, each tied to a string resource.
     */
    private enum State {
        SHOW_HISTORY(R.string.driver_license_histroy),
        WAIT_CHECKIN(R.string.wait_for_driver_license),
        CONTROLLED(R.string.driver_license_send);

        private final int mResId;
        State(int res) {
            mResId = res;
        }
        private String getText(Context context) {
            return context.getString(mResId);
        }
    }
}
