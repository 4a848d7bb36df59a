/*
 * Runs a driver-license check over NFC and shows the history of past checks for the scanned card.
 * Arguments copied from the activity intent choose between request mode and manual mode. In
 * request mode the check is sent with source REQUEST, a back press needs confirmation and the
 * history menu item is hidden. Scans arrive through the BaseActivity listener only while the
 * fragment is resumed, and each license scan enqueues a DriverLicenseCheck whose completion runs
 * on the UI thread. History comes from three database queries that are merged, filtered, sorted
 * newest first and shown through HistoryAdapter, and mNfcKey survives recreation so the same
 * history can be reloaded.
 */
package de.belmeza.yellowfleetapp.core.driver.ui;

import android.app.Activity;
import android.content.Context;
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

import de.belmeza.app.libyfapl.Flow;
import de.belmeza.app.libyfapl.FlowEvent;
import de.belmeza.lib.common.yfui.GraphicHelper;
import de.belmeza.lib.common.yfui.ImageManipulation;
import de.belmeza.lib.common.yfui.TextManipulation;
import de.belmeza.yellowfleetapp.activities.R;
import de.belmeza.yellowfleetapp.core.dialogs.BaseDialog;
import de.belmeza.yellowfleetapp.core.dialogs.BaseDialogInline;
import de.belmeza.yellowfleetapp.core.driver.DriverLicenseCheck;
import de.belmeza.yellowfleetapp.core.module.ModuleManager;
import de.belmeza.yellowfleetapp.core.nfc.NfcResultParser;
import de.belmeza.yellowfleetapp.core.ui.utils.Contracts;
import de.belmeza.yellowfleetapp.core.ui.utils.MultipleTableQueries;
import de.belmeza.yellowfleetapp.core.utils.AppUtils;
import de.belmeza.yellowfleetapp.core.utils.YfMenu;
import de.belmeza.yellowfleetapp.database.ApiRequestQueueTable;
import de.belmeza.yellowfleetapp.database.PnaTable;
import de.belmeza.yellowfleetapp.logger.Logger;
import de.belmeza.yellowfleetapp.messagequeue.MSG_STATE;
import de.belmeza.yellowfleetapp.messagequeue.ParsePNA;
import de.belmeza.yellowfleetapp.messagequeue.PnaOverApi;
import de.belmeza.yellowfleetapp.ui.BaseActivity;
import de.belmeza.yellowfleetapp.utils.DateTimeUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import org.json.JSONObject;

public class DriverLicenseFragment extends Fragment implements BaseActivity.NfcBaseListener {

    private static final String TAG = "DriverLicenseManager-UI-Fragment";

    /**
     * Pairs the PickNfc contract with openDLC as its result handler. onAttach adds it as a
     * lifecycle observer, which happens before the history menu item can call launch on it.
     */
    private final Contracts.Registration<Contracts.PickNfc.Input, NfcResultParser> mGetNfc   =
            new Contracts.Registration<>(Contracts.PickNfc::new, this::openDLC);
    private TextView       mLastCheckText;
    private TextView       mStatus;
    private RecyclerView   mHistoryList;
    private ProgressBar    mProgressBar;
    /**
     * Read in onCreate from the theme attribute yfSolidColor, falling back to yellow, and used to
     * tint the first placeholder of the status and last-check texts.
     */
    private int            mYfColor;

    /**
     * Tells HistoryItem which query a cursor row came from, and so how to parse it.
     */
    private enum DbSource {
        PNA_TABLE,
        API_DLC_DIRECT,
        API_DLC_OVER_PNA
    }
    /**
     * Labels shown in the first placeholder of the status line; each holds a string resource
     * resolved against a Context on demand.
     */
    private enum State {
        SHOW_HISTORY   (R.string.driver_license_histroy ),
        WAIT_CHECKIN   (R.string.wait_for_driver_license),
        CONTROLLED     (R.string.driver_license_send    );

        private final int mResId;

        State(int resId) {
            mResId = resId;
        }

        private String getText(Context context) {
            return context.getString(mResId);
        }
    }

    /**
     * Key of the card whose history is on screen, or null. It is written under STATE_SAVED in
     * onSaveInstanceState and read back in onViewCreated to reload that history after recreation.
     */
    private String mNfcKey            = null;
    private final static String STATE_SAVED                = DriverLicenseActivity.class.getName() + ".param_state_saved";

    /**
     * True means request mode. It is read from the activity intent once in onCreate and afterwards
     * only from the fragment arguments.
     */
    public static final String PARAMETER_SHOW_LAST_CHECK   = DriverLicenseActivity.class.getName() + ".param_show_last_check";
    public static final String PARAMETER_LAST_CHECK        = DriverLicenseActivity.class.getName() + ".param_last_check";

    public DriverLicenseFragment() {
        super(R.layout.fragment_driverlicense);
    }

    /**
     * Replaces the whole arguments bundle; the backBtn flag is stored as the show-last-check flag.
     * The menu is then invalidated so that yfPrepareMenu runs again and the history item's
     * visibility follows the new mode.
     */
    private void setParameters(boolean backBtn, long timestamp) {
        Bundle bundle = new Bundle();
        bundle.putBoolean(PARAMETER_SHOW_LAST_CHECK, backBtn);
        bundle.putLong(PARAMETER_LAST_CHECK, timestamp);
        setArguments(bundle);

        requireActivity().invalidateMenu();
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);

        var lifecycle = getLifecycle();

        // Registered in onAttach so the menu and NFC-pick observers are in place before onCreate
        // runs.
        lifecycle.addObserver(new YfMenu(YfMenu.CreateStrategy.EXPAND, R.menu.menu_driverlicense_check, this::yfOptionsItemSelected, this::yfPrepareMenu));
        lifecycle.addObserver(mGetNfc);
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(STATE_SAVED, mNfcKey);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        var activity = requireActivity();
        var intent   = activity.getIntent();

        // The intent extras are removed after being copied into the arguments, so they take effect
        // only once. A recreated fragment (savedInstanceState not null) keeps the arguments the
        // framework restores, and a fresh start without extras falls back to manual mode with
        // timestamp 0.
        if (intent.hasExtra(PARAMETER_SHOW_LAST_CHECK)) {
            var isStarted     = intent.getBooleanExtra(PARAMETER_SHOW_LAST_CHECK, false);
            var lastCheckTime = intent.getLongExtra   (PARAMETER_LAST_CHECK     , 0);

            intent.removeExtra(PARAMETER_SHOW_LAST_CHECK);
            intent.removeExtra(PARAMETER_LAST_CHECK     );

            Logger.get().d(TAG, "Created with "+isStarted+" - "+DateTimeUtils.toDateString(lastCheckTime));

            setParameters(isStarted, lastCheckTime);
       } else if (savedInstanceState == null) {
            setParameters(false, 0);
        }

        // The TypedArray is closed by the try-with-resources block.
        try (var array = requireContext().obtainStyledAttributes(new int[] {R.attr.yfSolidColor})) {
            mYfColor = array.getColor(0, Color.YELLOW);
        }

        ((BaseActivity)requireActivity()).addOnBackPressedCallback(() -> {
            // backPressed returns false only in manual mode, and then the activity is finished
            // here. In request mode it returns true and the confirmation dialog decides what
            // happens.
            if (!backPressed())
                requireActivity().finish();
        });

        Flow.instance().surePublish(FlowEvent.MAIN_UI_CHILD_REQUIRE_BAR, requireActivity());
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        Logger.get().d(TAG, "onViewCreated()");

        // The NFC symbol is looked up in the activity's views, not this fragment's, and is started
        // only when its drawable is Animatable.
        var animatableImage = ((ImageView)requireActivity().findViewById(R.id.nfc_symbol)).getDrawable();

        if (animatableImage instanceof Animatable)
            ((Animatable) animatableImage).start();

        requireActivity().setTitle(R.string.driver_license_check);

        mProgressBar = view.findViewById(R.id.progressBar);
        mHistoryList = view.findViewById(R.id.listView);

        // The list and the progress bar stay hidden until openHistory runs.
        mHistoryList.setLayoutManager(new LinearLayoutManager(requireContext()));
        mHistoryList.setVisibility   (View.GONE);

        mProgressBar.setVisibility(View.GONE);

        mStatus = view.findViewById(R.id.tvDriverLicenseState);

        // Always present: onCreate sets them on a fresh start, and the framework restores them
        // after recreation.
        Bundle arguments = requireArguments();

        var showLastCheck = arguments.getBoolean(PARAMETER_SHOW_LAST_CHECK, false);
        var lastCheckDate = arguments.getLong   (PARAMETER_LAST_CHECK     ,      0);

        mLastCheckText = view.findViewById(R.id.tv_last_check);
        mLastCheckText.setVisibility(showLastCheck ? View.VISIBLE : View.GONE);

        if (showLastCheck) {
            // A timestamp of 0 is shown as the "never" text; otherwise it is shown as a date
            // string.
            mLastCheckText.setText(TextManipulation.formatText(requireContext(),
                                                               R.string.last_check,
                                                               o -> lastCheckDate == 0 ? getString(R.string.never) : DateTimeUtils.toDateString(lastCheckDate),
                                                               (i,o) -> i == 0 ? new ForegroundColorSpan(mYfColor) : null));
        }

        // Every view creation starts in WAIT_CHECKIN; a restored mNfcKey then switches the label
        // to SHOW_HISTORY through openHistory.
        setTextState(State.WAIT_CHECKIN);

        mNfcKey = (savedInstanceState == null) ? null : savedInstanceState.getString(STATE_SAVED);

        if (mNfcKey != null)
            openHistory(mNfcKey);
    }

    /**
     * The listener is cleared on pause and set again on resume, so scans are delivered only while
     * the fragment is in the foreground.
     */
    @Override
    public void  onPause() {
        ((BaseActivity) requireActivity()).setNfcListener(null);

        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();

        ((BaseActivity) requireActivity()).setNfcListener(this);
    }

    @Override
    public void onNfcBaseDataReceive(int data_source, @Nullable String content_type, @Nullable String data, @Nullable ArrayList<String> data_intent) {
        Logger.get().d(TAG, "onNfcDataReceive()");

        NfcResultParser nfcData = new NfcResultParser(data_source, data, data_intent);

        // Nothing happens unless the parser's test against this fragment accepts the data. An
        // accepted card that is not a license gives a toast and enqueues no check. A license
        // enqueues a check with source REQUEST in request mode and MANUAL otherwise.
        if (nfcData.test(this, true)) {
            if (nfcData.isDriverLicense())
                new DriverLicenseCheck.Builder().setDriverLicense(nfcData.getResult(true))
                        .setSource(requireArguments().getBoolean(PARAMETER_SHOW_LAST_CHECK, false) ? DriverLicenseCheck.Source.REQUEST : DriverLicenseCheck.Source.MANUAL)
                        .build()
                        .enqueue()
                        .whenCompleteUI((c, t) -> { // <----------------------------- You're on the UI thread
                                    // Runs once the check completes. On failure the error dialog
                                    // is shown. Otherwise the scanned card's history is shown and
                                    // the fragment drops back to manual mode.
                                    if (t != null) {
                                        Logger.get().a(TAG, "onNfcBaseDataReceive() failed", t);
                                        showFailedDLC();
                                        return;
                                    }
                                    setTextState(State.CONTROLLED);
                                    openHistory(nfcData.getResult(true));
                                    resetDLCRequest();
                        });
            else
                AppUtils.toast(R.string.data_nfc_no_driverlicensecard, false);
        }
    }

    @Override
    public boolean catchThisNfcData(@NonNull NfcResultParser request, boolean showError) {
        return request.isDriverLicense();
    }

    /**
     * Returns whether the back action was consumed. In manual mode it sets RESULT_CANCELED, except
     * when only one module is active, and returns false so the caller finishes. In request mode it
     * shows a non-cancelable confirmation dialog. OK enqueues a BROKEN result with source REQUEST,
     * and Cancel leaves the fragment in request mode.
     */
    private boolean backPressed() {
        Logger.get().d(TAG, "onBackPressed()");

        var isRequest = requireArguments().getBoolean(PARAMETER_SHOW_LAST_CHECK, false);

        if (!isRequest) {
            if (!ModuleManager.get().isSingleModule())
                requireActivity().setResult(Activity.RESULT_CANCELED);

            return false;
        } else {
            BaseDialogInline.advance(this,
                                     1,
                                     new BaseDialog.Builder(this)
                                        .setTitle(R.string.driver_license_check)
                                        .setMessage(R.string.driver_license_cancel)
                                        .setCancelable(false)
                                        .setCancelableByNav(false)
                                        .setNegativeButton(android.R.string.cancel)
                                        .setPositiveButton(android.R.string.ok),
                                     (f,o) ->{
                                         // cancelling was confirmed
                                         if (o.action() == BaseDialog.ACTION_POSITIVE) {
                                            new DriverLicenseCheck.Builder().setResult(DriverLicenseCheck.Result.BROKEN)
                                                    .setSource(DriverLicenseCheck.Source.REQUEST)
                                                    .build()
                                                    .enqueue()
                                                    .whenCompleteUI((c, t)-> { // <-- You're on the UI thread
                                                        if (t != null)
                                                            Logger.get().a(TAG, "backPressed() failed", t);

                                                        var activity = GraphicHelper.ensureActivityBy(this);

                                                        // A failed send shows the error dialog. With several
                                                        // modules the activity finishes as cancelled; with a
                                                        // single module the fragment drops to manual mode
                                                        // and stays open.
                                                        if (t != null)
                                                            showFailedDLC();
                                                        else if (!ModuleManager.get().isSingleModule()) {
                                                            activity.setResult(Activity.RESULT_CANCELED);
                                                            activity.finish();
                                                        } else
                                                            resetDLCRequest();
                                                    });
                                         }
                                     }).showForResult(this, 1);
        }

        return true;
    }

    /**
     * Shows the execution-error dialog. When it is dismissed, the activity is finished as
     * cancelled through the callback's fragment argument if several modules are active; with a
     * single module, request mode is reset instead.
     */
    private void showFailedDLC() {
        BaseDialogInline.advance(this,
                                 1,
                                 new BaseDialog.Builder(this)
                                        .setTitle(R.string.driver_license_check)
                                        .setMessage(R.string.driver_license_execute_error)
                                        .setPositiveButton(android.R.string.ok),
                                 (f,o)  -> {
                                     if (!ModuleManager.get().isSingleModule()) {
                                         var activity = f.requireActivity();

                                         activity.setResult(Activity.RESULT_CANCELED);
                                         activity.finish  (                         );
                                     } else
                                         resetDLCRequest();
                                })
                                 .showForResult(this, 1);
    }

    /**
     * Switches to manual mode. That hides the last-check line, shows the history menu item again
     * and lets later back presses finish without confirmation.
     */
    private void resetDLCRequest() {
        setParameters(false, 0);

        mLastCheckText.setVisibility(View.GONE);
    }

    private void yfPrepareMenu(@NonNull Menu menu)
    {
        // The history item is hidden while a request is pending.
        menu.findItem(R.id.action_show_history).setVisible(!requireArguments().getBoolean(PARAMETER_SHOW_LAST_CHECK, false));
    }

    private boolean yfOptionsItemSelected(@NonNull MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            if (!backPressed())
                requireActivity().finish();

            return true;
        } else if (item.getItemId() == R.id.action_show_history) {
            // The picked card comes back through mGetNfc into openDLC.
            mGetNfc.launch(new Contracts.PickNfc.Input()
                                                .title(getString(R.string.history))
                                                .action(getString(R.string.driver_license_message))
                                                .card(R.drawable.ic_payment));
            return true;
        } else
            return false;
    }

    /**
     * Shows the history for a picked license card without enqueuing a check. A null result ends
     * here with nothing shown, and a card that is not a license gives a wrong-format toast.
     */
    private void openDLC(NfcResultParser result) {
        if ((result != null) && result.test(this, true, true, R.string.driver_license_check, R.string.driver_license_message)) {
            if (result.isDriverLicense())
                openHistory(result.getResult(true));
            else
                AppUtils.toast(R.string.data_nfc_wrong_format, false);
        }
    }

    private void setTextState(State state) {
        // Only placeholder 0 is filled, with the state label, and only that span is tinted
        // mYfColor.
        mStatus.setText(TextManipulation.formatText(requireContext(),
                                                    R.string.driver_license_status,
                                                    i -> (i == 0 ? state.getText(requireContext()) : null),
                                                    (i,o) -> i == 0 ? new ForegroundColorSpan(mYfColor) : null));
    }

    private void openHistory(String pzn) {
        // Stored before the queries start, so a recreation during loading still reloads this card.
        mNfcKey = pzn;

        setTextState(State.SHOW_HISTORY);

        mProgressBar.setVisibility(View.VISIBLE);
        mHistoryList.setVisibility(View.GONE   );

        // Each query fills its own list through its row callback. The merger receives all the
        // lists together with the card key, and onLoadHistory gets the merged list or an error.
        new MultipleTableQueries.Builder <HistoryItem, ArrayList<HistoryItem>>(ArrayList::new, o -> onMergeDbQueries(o, pzn), this::onLoadHistory)
                .addQuery("pnatoyfqueue", null,  "pna_number = 834 ", null, null, (o,c) -> o.add(new HistoryItem(c, DbSource.PNA_TABLE        )))
                .addQuery("apirequestqueue", null, 	    "rprovider = '" + DriverLicenseCheck.ApiProvider.class.getName() + "'", null, null, (o,c) -> o.add(new HistoryItem(c, DbSource.API_DLC_DIRECT )))
                .addQuery("apirequestqueue", null, 	    "rprovider = '" + PnaOverApi.RequestCreator.class.getName() + "'", null, null, (o,c) -> o.add(new HistoryItem(c, DbSource.API_DLC_OVER_PNA )))
                .once();
    }

    /**
     * Flattens the query lists and keeps SUCCEEDED items whose tag equals the card key, plus every
     * BROKEN item whatever its tag. ERROR and any other results are dropped. Example: A (key,
     * SUCCEEDED, t=200), B (other tag, SUCCEEDED, t=250) and C (other tag, BROKEN, t=300) give [C,
     * A].
     */
    private static ArrayList<HistoryItem> onMergeDbQueries(Collection<ArrayList<HistoryItem>> data, String hotest) {
        var result = new ArrayList<HistoryItem>();

        for(var parts : data)
            for(var part : parts)
                if ((part.mTag.equals(hotest) && part.mIsValidCheck == DriverLicenseCheck.Result.SUCCEEDED) || (part.mIsValidCheck == DriverLicenseCheck.Result.BROKEN))
                    result.add(part);

        // Sorted newest first by HistoryItem.compareTo.
        Collections.sort(result);

        return result;
    }

    private void onLoadHistory(List<HistoryItem> data, Throwable error) {
        // A null list means loading failed, so a toast is shown and the list stays hidden. An
        // empty list is still shown as a visible, empty list.
        if (data != null) {
            mHistoryList.setAdapter(new HistoryAdapter(data, requireContext()));
            mHistoryList.setVisibility(View.VISIBLE );

            mHistoryList.startLayoutAnimation();
        } else
            AppUtils.toast(R.string.failed, false);

        // Hidden in both branches so the spinner never stays on screen.
        mProgressBar.setVisibility(View.GONE);
    }

    // ---------------------------------------------------------------------------------------------

    private static class HistoryItem implements Comparable<HistoryItem> {
        /**
         * Card key compared with mNfcKey during the merge; it is empty for rows rejected by the
         * code check.
         */
        private final String                    mTag;
        private final DriverLicenseCheck.Result mIsValidCheck;
        private final long                      mTimeStamp;

        /**
         * Parses one cursor row and throws on a malformed or missing payload. PNA_TABLE reads the
         * PNA string from the table row, and API_DLC_OVER_PNA reads it from the request payload's
         * "pna" field. API_DLC_DIRECT takes the insertion date as its time and is always counted
         * as SUCCEEDED.
         */
        HistoryItem(Cursor cursor, DbSource source) throws Exception {
            switch(source) {
                case PNA_TABLE:
                case API_DLC_OVER_PNA:
                    String        pna        = (source == DbSource.PNA_TABLE) ? PnaTable.getItem(cursor).Pna : Objects.requireNonNull(ApiRequestQueueTable.getInputPayload(cursor)).getString("pna");
                    // split takes a regular expression, so the pipe is escaped. A string with
                    // fewer than four fields makes the index below throw.
                    String[]      content    = pna.split("\\|");

                    // A row whose code differs becomes an ERROR item with time 0 and an empty tag,
                    // which the merge discards.
                    if (Integer.parseInt(content[3]) == 834) {
                        JSONObject result  = ParsePNA.execute(pna, null);

                        mTimeStamp     = result.getLong("timestamp");
                        // An error status in the row's "status" column forces BROKEN whatever
                        // result the PNA carries.
                        mIsValidCheck  = MSG_STATE.fromDB(cursor.getInt(cursor.getColumnIndexOrThrow("status"))) ==  MSG_STATE.STATUS_ERROR ? DriverLicenseCheck.Result.BROKEN :  DriverLicenseCheck.Result.fromPna834(result.getInt("result"));
                        mTag           = result.getString("rfidkey");
                    } else {
                        mTimeStamp    = 0;
                        mIsValidCheck = DriverLicenseCheck.Result.ERROR;
                        mTag          = "";
                    }
                    break;
                default:
                    mTimeStamp    = ApiRequestQueueTable.getItem                (cursor).dateInserted();
                    mIsValidCheck = DriverLicenseCheck.Result.SUCCEEDED;
                    mTag          = Objects.requireNonNull(ApiRequestQueueTable.getInputPayload(cursor)).getJSONObject("body_key").getString("rfidkey");
                    break;
            }
        }

        @Override
        public int compareTo(HistoryItem o) {
            // The arguments are reversed to give descending order. Example: for this=300 and
            // o=200, Long.compare(200, 300) is negative, so 300 sorts first.
            return Long.compare(o.mTimeStamp, mTimeStamp);
        }
    }

    // ---------------------------------------------------------------------------------------------

    private static class HistoryAdapter extends RecyclerView.Adapter<HistoryAdapter.Holder> {
        private final List<HistoryItem> mList;
        /**
         * Both symbols are built once per adapter and shared by every row.
         */
        private final Drawable mCheckSymbol;
        private final Drawable mFailedSymbol;

        HistoryAdapter(List<HistoryItem> list, Context context) {
            mList         = list;
            mCheckSymbol  = ImageManipulation.getColoredDrawable(context, R.drawable.ic_baseline_task_alt_24, R.color.green_light_f, true);
            mFailedSymbol = ImageManipulation.getColoredDrawable(context, R.drawable.ic_cancel,               R.color.red_f, true);
        }

        @NonNull
        @Override
        public Holder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new Holder(LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_history_drivercheck, parent, false));
        }

        @Override
        public void onBindViewHolder(@NonNull Holder holder, int position) {
            holder.bind(mList.get(position), mCheckSymbol, mFailedSymbol);
        }

        @Override
        public int getItemCount() {
            return mList.size();
        }

        private static class Holder extends RecyclerView.ViewHolder {
            private final TextView  mTime;
            private final TextView  mDate;
            private final ImageView mSymbol;

            private Holder(View view) {
                super(view);

                mTime   = view.findViewById(R.id.tvTime);
                mDate   = view.findViewById(R.id.tvDate);
                mSymbol = view.findViewById(R.id.check );
            }

            private void bind(HistoryItem item, Drawable checkSymbol, Drawable failedSymbol) {
                mDate.setText(DateTimeUtils.toDateString(item.mTimeStamp));
                mTime.setText(DateTimeUtils.toTimeString (item.mTimeStamp));
                // Only SUCCEEDED gets the check symbol; BROKEN rows show the failed symbol.
                mSymbol.setImageDrawable(item.mIsValidCheck == DriverLicenseCheck.Result.SUCCEEDED ? checkSymbol : failedSymbol);
            }
        }
    }
}
