package de.belmeza.yellowfleetapp.worktime.convoy.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.ListFragment;
import androidx.preference.PreferenceManager;

import de.belmeza.app.libyfapl.RunOnce;
import de.belmeza.lib.common.virtual.fun.BiConsumer;
import de.belmeza.lib.common.virtual.fun.Consumer;
import de.belmeza.lib.common.virtual.fun.Producer;
import de.belmeza.lib.common.yfui.GraphicHelper;
import de.belmeza.yellowfleetapp.activities.R;
import de.belmeza.yellowfleetapp.app.YellowFleetApp;
import de.belmeza.yellowfleetapp.configuration.ConfigurationManager;
import de.belmeza.yellowfleetapp.core.dialogs.BaseDialog;
import de.belmeza.yellowfleetapp.core.dialogs.BaseDialogInline;
import de.belmeza.yellowfleetapp.core.driver.Driver;
import de.belmeza.yellowfleetapp.core.driver.DriverLogin;
import de.belmeza.yellowfleetapp.core.nfc.NfcResultParser;
import de.belmeza.yellowfleetapp.core.ui.utils.Guide;
import de.belmeza.yellowfleetapp.core.ui.utils.GuideConvoy;
import de.belmeza.yellowfleetapp.core.utils.AppUtils;
import de.belmeza.yellowfleetapp.core.utils.YfMenu;
import de.belmeza.yellowfleetapp.logger.Logger;
import de.belmeza.yellowfleetapp.worktime.Utils;
import de.belmeza.yellowfleetapp.worktime.convoy.ConvoyManager;
import de.belmeza.yellowfleetapp.worktime.ui.HistoryFragment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Convoy logic: controller and UI interaction
 */
public class ConvoyFragment extends ListFragment {
    public static final String F_TAG = ConvoyFragment.class.getName();

    /**
     * GONE hides the skip menu item. UNLOCK means authentication is required and a skip can be
     * set. LOCK means a skip flag for the current master is stored.
     */
    private enum AuthSkip {GONE, LOCK, UNLOCK};

    private final static String EXTRA_SAVE_AUTH = "yf.authentication.running";
    private final static String EXTRA_SAVE_SHOW_SKIP = "yf.authentication.show.skip";

    /**
     * Holds the master key of the convoy whose authentication is skipped. Its presence and its
     * value are both checked in checkAuthentication().
     */
    public final static String PREF_AUTH_KEY = ConvoyFragment.class.getName() + ".auth.skip";

    private final YfMenu mOptionsMenu = new YfMenu(YfMenu.CreateStrategy.CLEAR, R.menu.menu_convoy, this::yfOptionsItemSelected, this::yfPrepareOptionsMenu);

    private ArrayList<ConvoyManager.Item> mPersonal = null;             // Persons who are logged on
    private ConvoyFragment.AuthSkip mShowAuthSkip = AuthSkip.GONE;      // Is authentication skip allowed or not?
    /**
     * Starts as true, so the adapter is not built until onCreate() has decided that no
     * authentication is needed.
     */
    private boolean mWaitForAuthentication = true;                      // Value is saved and restored

    // Initializes list view with adapter
    private final RunOnce mInit = new RunOnce(() -> {
        final LocalAdapter adapter = new LocalAdapter(requireActivity(), this::deletePerson, this::changePerson, this::getMaster);
        // Automatic notification stays off so that update() can clear, refill and sort the adapter
        // and then redraw once.
        adapter.setNotifyOnChange(false);

        setListAdapter(adapter);
    });

    //------------------------------------------------------------------------------------------

    /**
     * Shows dialog with one or two buttons only
     *
     * @param messageId Text message for dialog content
     * @param action Action if 'yes' button (second) was clicked. Can be {@code null} then one button only is shown
     * @param args Additional arguments for content string
     */
    private void ask(@StringRes int messageId, Runnable action, Object ... args) {
        // With no extra arguments, Java passes args as an empty array, so the formatting getString
        // is used.
        final Context context = requireContext();
        final AlertDialog.Builder builder = new AlertDialog.Builder(context)
                        .setTitle(R.string.convoy_title)
                        .setMessage(args == null ? context.getString(messageId) : context.getString(messageId, args));

        // A null action gives a single OK button that only closes the dialog.
        if (action == null) builder.setPositiveButton(android.R.string.ok, null);
        else {
            builder.setPositiveButton(R.string.yes, (d, w) -> action.run())
                    .setNegativeButton(R.string.no, null);
        }

        builder.show();
    }

    /**
     * Shows dialog with three buttons
     *
     * @param messageId Text message for dialog content
     * @param positive Text resources of positive button
     * @param neutral Text resources of neutral button
     * @param positiveAction Action to perform if positive button was clicked
     * @param neutralAction Action to perform if neutral button was clicked
     */
    private void ask(@StringRes int messageId, @StringRes int positive, @StringRes int neutral, Runnable positiveAction, Runnable neutralAction) {
        final Context context = requireContext();

        new AlertDialog.Builder(context)
                .setTitle(R.string.convoy_title)
                .setMessage(messageId)
                .setPositiveButton(positive, (d, w) -> positiveAction.run())
                .setNeutralButton(neutral, (d, w) -> neutralAction.run())
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    //------------------------------------------------------------------------------------------

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);

        // Register menu observer and listen to life cycle events
        getLifecycle().addObserver(mOptionsMenu);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final ConvoyActivity activity = (ConvoyActivity)requireActivity();

        // Initialize list of logged on persons from calling activity. This can be null
        if (!activity.getIntent().hasExtra("convoy.input")) {
            // Without the input list there is nothing to show, so the convoy is closed without
            // saving.
            activity.closeConvoy(null, false);
        } else {
            // The list is edited in place and handed back to closeConvoy() on back navigation.
            // Index 0 is the master.
            mPersonal = activity.getIntent().getParcelableArrayListExtra("convoy.input");
            if (mPersonal == null) activity.closeConvoy(null, false);
            else {
                if (savedInstanceState == null) {
                    Guide.instance(Guide.Area.CONVOY).disappear(GuideConvoy.OPEN_CONVOY_CONTROL);

                    final Driver.Storage entry = (Driver.Storage)activity.getIntent().getParcelableExtra("convoy.master");

                    // checkAuthentication() also sets mShowAuthSkip, which the options menu reads.
                    mWaitForAuthentication = checkAuthentication(entry);        // Entry was calculated here
                    if (mWaitForAuthentication) authentication();               // Ask for authentication
                    else if (!entry.Key.isEmpty()) Guide.instance(Guide.Area.CONVOY).showCaption(this, GuideConvoy.OPEN_BY_NFC, (ConvoyFragment f, Boolean b) -> {
                        if (b) {
                            Guide.instance(Guide.Area.CONVOY).disappear(GuideConvoy.FIRST_OPEN);
                            // Opened by NFC with an empty list, the scanned driver becomes the
                            // first entry and therefore the master.
                            if (f.mPersonal.isEmpty()) f.insertDirect(entry);
                        }
                    });
                    else Guide.instance(Guide.Area.CONVOY).showCaption(this, GuideConvoy.FIRST_OPEN, null);
                } else {
                    // The skip state is restored from the enum name written in
                    // onSaveInstanceState(). An absent value falls back to GONE.
                    mWaitForAuthentication = savedInstanceState.getBoolean(EXTRA_SAVE_AUTH, false);
                    mShowAuthSkip = AuthSkip.valueOf(savedInstanceState.getString(EXTRA_SAVE_SHOW_SKIP, AuthSkip.GONE.toString()));
                }
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Configure listeners in related activity
        final ConvoyActivity activity = (ConvoyActivity)requireActivity();
        // Listeners are installed only while resumed and removed in onPause(), so the activity
        // cannot call into a paused fragment.
        activity.setNfcListener(this::nfcHandle);
        activity.setOnBackPressListener(() -> {
            backClickHandle(true);
            return true;
        });
    }

    @Override
    public void onPause() {
        // Unset listeners to prevent unexpected procedure calls from related activity
        final ConvoyActivity activity = (ConvoyActivity)requireActivity();
        activity.setOnBackPressListener(null);
        activity.setNfcListener(null);

        super.onPause();
    }

    /**
     * Checks, if authentication is required or not and calculates allowance to skip authentication
     * This method can implicitely modify field {@link #mShowAuthSkip}.
     *
     * @param entry Current driver entry from login fragment
     * @return {@code true} if authentication is required to continue using convoy
     */
    private boolean checkAuthentication(Driver.Storage entry) {
        // Reset first so every return below leaves a defined value. Only the no-flag branch
        // (UNLOCK) and the matching-flag branch (LOCK) change it.
        mShowAuthSkip = AuthSkip.GONE;
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(YellowFleetApp.getAppContext());

        if (mPersonal.isEmpty()) {
            prefs.edit().remove(PREF_AUTH_KEY).apply();                    // Remove 'skip' flag if there is no driver
            return false;
        }

        final Driver.Storage person = mPersonal.get(0).person();                // read master in convoy list
        if (!person.Key.equals(entry.Key)) {                                    // other driver is currently logged on
            // When the connection type is not EXTERNAL and the driver logged on in the main app is
            // the convoy master, that login counts as authentication.
            if (
                    ConfigurationManager.Connection.getConnection().ConnectionType != ConfigurationManager.Connection.Type.EXTERNAL && // Only if other connection exists
                            Driver.get().hasDriver() && Driver.get().getDriver().Key.equals(person.Key)                     //... and matches the master key
            ) return false;                                             // ... then user was already logged on on main activity, in this case list entry can be ignored

            if (!prefs.contains(PREF_AUTH_KEY)) {
                mShowAuthSkip = AuthSkip.UNLOCK;
                return true;                                            // ... if no user was logged on and convoy with master key is not skipped, then authentication is required
            }

            final String skip = prefs.getString(PREF_AUTH_KEY, "");
            if (person.Key.equals(skip)) {
                mShowAuthSkip = AuthSkip.LOCK;
                return false;                                           // Key from previous convoy is equal to master key. Then authentication is still locked
            }

            // A flag stored for a different master is stale and is dropped. mShowAuthSkip stays
            // GONE here, so the skip menu item is hidden during this authentication. It only shows
            // as UNLOCK the next time this check runs.
            prefs.edit().remove(PREF_AUTH_KEY).apply();                 // otherwise stored skip flag is invalid

            return true;                                                // ... and authentication is required on new convoy
        }

        return false;                                                   // Authentication is not required or was performed already
    }

    //------------------------------------------------------------------------------------------

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putBoolean(EXTRA_SAVE_AUTH, mWaitForAuthentication);
        outState.putString(EXTRA_SAVE_SHOW_SKIP, mShowAuthSkip.toString());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.simple_list_surface, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The layout must supply a TextView as the list's empty view.
        final TextView empty = (TextView)getListView().getEmptyView();
        empty.setText(R.string.convoy_empty);
        empty.setOnClickListener(v -> Guide.instance(Guide.Area.CONVOY).showCaption(this, GuideConvoy.ADD_PERSON_OTHER, ConvoyFragment::addPerson));

        // If in waiting mode for authentication: never update anything in the list because we need to override master entry
        // later instead just presenting two entries having master key.
        if (!mWaitForAuthentication) try { mInit.run(); } catch (Throwable t) { /* No op */ }
        else empty.setVisibility(View.GONE);
    }

    @Override
    public void onStart() {
        super.onStart();

        update(false);

        // Change caption
        @SuppressLint("RestrictedApi") final ActionBar actionbar = ((AppCompatActivity) requireActivity()).getSupportActionBar();
        if (actionbar != null) {
            actionbar.setTitle(R.string.convoy_title);
            actionbar.setSubtitle(null);
        }
    }

    /**
     * Update list view
     *
     * @param dataUnchanged Does dataset maybe changed or not (only GUI change)
     */
    private void update(boolean dataUnchanged) {
        // The adapter is null until initialization has run, for example while authentication is
        // pending.
        final LocalAdapter adapter = (LocalAdapter)getListAdapter();
        if (adapter == null) return;

        if (!dataUnchanged) {
            adapter.clear();
            if (!mPersonal.isEmpty()) {
                final String masterKey = mPersonal.get(0).person().Key;                         // entry with this key is master
                adapter.addAll(mPersonal);
                // The master is identified by key, not by position, so it stays on top. Everyone
                // else is ordered by display name.
                adapter.sort((i1, i2) -> {                                                      // Set master at top. Other values are sorted alphabetically
                    if (i1.person().Key.equals(masterKey)) return -1;
                    if (i2.person().Key.equals(masterKey)) return 1;

                    return i1.person().getDisplay(false).compareTo(i2.person().getDisplay(false));
                });
            }
        }

        adapter.notifyDataSetChanged();
        // notifyDataSetChanged() on an ArrayAdapter switches automatic notification back on, so it
        // is turned off again here. Otherwise the clear, addAll and sort of the next update would
        // each trigger their own redraw instead of one.
        adapter.setNotifyOnChange(false);
    }

    /**
     * Modifies the menu in header bar.
     *
     * @param menu Menu which is shown
     */
    private void yfPrepareOptionsMenu(Menu menu) {
        final MenuItem skip = menu.findItem(R.id.convoy_auth_skip);

        skip.setVisible(mShowAuthSkip != AuthSkip.GONE);
        // In LOCK the item offers to unlock, and in UNLOCK it offers to lock.
        if (mShowAuthSkip != AuthSkip.GONE) {
            skip.setIcon(mShowAuthSkip == AuthSkip.LOCK ? R.drawable.ic_unlock : R.drawable.ic_lock);
            skip.setTitle(mShowAuthSkip == AuthSkip.LOCK ? R.string.convoy_lock_auth : R.string.convoy_unlock_auth);
        }
    }

    /**
     * Is called when menu item was selected.
     *
     * @param item Menu entry which was selected
     * @return {@code true} if item was processed
     */
    private boolean yfOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.convoy_add) {
            Guide.instance(Guide.Area.CONVOY).showCaption(this, GuideConvoy.ADD_PERSON, ConvoyFragment::addPerson);
            return true;
        }
        else if (item.getItemId() == R.id.convoy_auth_skip) {
            Guide.instance(Guide.Area.CONVOY).showCaption(this, GuideConvoy.AUTH_SKIP, ConvoyFragment::skipAuthentication);
            return true;
        }
        else if (item.getItemId() == android.R.id.home) {
            backClickHandle(true);
            return true;
        }
        else if (item.getItemId() == R.id.convoy_book) {
            Guide.instance(Guide.Area.CONVOY).showCaption(this, GuideConvoy.BOOKING, (ConvoyFragment f, Boolean b) -> {
                if (b) {
                    Guide.instance(Guide.Area.CONVOY).disappear(GuideConvoy.DIRECT_BOOKING);
                    f.backClickHandle(false);
                }
            });
            return true;
        }
        else if (item.getItemId() == R.id.booking_history) {
            Guide.instance(Guide.Area.CONVOY).showCaption(this, GuideConvoy.HISTORY, ConvoyFragment::openHistory);
            return true;
        }
        else if (item.getItemId() == R.id.convoy_activate_all) {
            Guide.instance(Guide.Area.CONVOY).showCaption(this, GuideConvoy.ACTIVATE_ALL, ConvoyFragment::activateAll);
            return true;
        }

        return false;
    }

    //------------------------------------------------------------------------------------------

    /**
     * Handle back button or caption back in header bar
     *
     * @param save Shall current Convoy information be saved or not
     */
    private void backClickHandle(boolean save) {
        final ConvoyActivity activity = (ConvoyActivity)requireActivity();
        final FragmentManager fm = activity.getSupportFragmentManager();

        // A history fragment on the back stack is closed first. Only at the root is the convoy
        // closed, and the list is passed on.
        if (fm.getBackStackEntryCount() > 0) fm.popBackStack();
        else activity.closeConvoy(mPersonal, save);
    }

    //------------------------------------------------------------------------------------------

    /**
     * This handler is called if NFC tag was detected
     *
     * @param code NFC code type
     * @param nfc NFC tag UUID or empty/null
     * @param tech Technology list string
     * @param msgs NFC messages
     */
    private void nfcHandle(int code, String nfc, String tech, ArrayList<String> msgs) {
        final NfcResultParser result = new NfcResultParser(code, tech, msgs);

        if (result.test(this, true)) {
            // Do not accept any UUID if there were no other values
            if (result.isPersId() || result.isDriverLicense())
                Guide.instance(Guide.Area.CONVOY).showCaption(this, GuideConvoy.ADD_PERSON_OTHER, (ConvoyFragment f, Boolean b) -> {
                    if (b) f.addPerson(result.getResult(true));
                });
            else AppUtils.toast(R.string.data_nfc_no_driverkey, false);
        }
    }

    /**
     * Is called when a different driver should be activated.
     *
     * @param listView List view of convoy persons
     * @param view View of list item
     * @param position Selected position
     * @param id Id of selected item
     */
    @Override
    public void onListItemClick(@NonNull ListView listView, @NonNull View view, int position, long id) {
        // After sorting, the master is always at position 0, and it cannot be made master again.
        if (position == 0) return;                                      // At top of the list is master

        final LocalAdapter adapter = (LocalAdapter)getListAdapter();
        if (adapter == null) return;

        final ConvoyManager.Item item = adapter.getItem(position);
        // Only persons active for every booking may become master.
        if (item.usage() != ConvoyManager.Usage.ALWAYS) return;

        ask(R.string.convoy_master_suggestion, () -> changeMaster(item), item.person().getDisplay(false));
    }

    /**
     * If personal key was successfully changed, then item is moved top in list
     *
     * @param newMaster Entry of driver which want to also be the new master of the convoy list
     */
    private void changeMaster(ConvoyManager.Item newMaster) {
        ConvoyHelper.openPersonalKeyDialog(this, R.string.authentication, R.string.convoy_authentication, (c, r) -> {
            if (r.action() != BaseDialog.ACTION_POSITIVE) return;

            // Only someone who knows the current master's key can hand the master role to another
            // person.
            if (r.content().equals(mPersonal.get(0).person().Key)) {                // Key of old master
                // After add(0, ...) the iterator is invalid. The break below must come before any
                // further iter.next(), or a ConcurrentModificationException is thrown.
                for (Iterator<ConvoyManager.Item> iter = mPersonal.iterator(); iter.hasNext(); ) {   // Find element
                    if (iter.next().person().Key.equals(newMaster.person().Key)) {
                        iter.remove();

                        // The new master is rebuilt from its person only and placed at index 0.
                        // Index 0 of mPersonal always defines the master for sorting, getMaster()
                        // and the auth checks.
                        mPersonal.add(0, new ConvoyManager.Item(newMaster.person()));
                        // The skip flag holds the old master's key, so it no longer applies once
                        // the master changes.
                        PreferenceManager.getDefaultSharedPreferences(YellowFleetApp.getAppContext())
                                         .edit().remove(PREF_AUTH_KEY).apply();     // ...remove skip flag(if there was any)

                        mShowAuthSkip = AuthSkip.GONE;
                        requireActivity().invalidateMenu();                         // ...erase menu item regarding 'unskip' (if any)

                        update(false);
                        break;
                    }
                }
            } else AppUtils.toast(R.string.convoy_not_master_id, true);
        });
    }

    /**
     * Ask for master key (dry or wet) for authentication of any person at the convoy
     */
    private void authentication() {
        ConvoyHelper.openPersonalKeyDialog(this, R.string.authentication, R.string.convoy_authentication, ConvoyFragment::handleAuthentication);
    }

    /**
     * Handle authentication process for person selected as given one.
     *
     * This method has nothing todo if already authenticated
     *
     * @param r Result of dialog handling
     */
    private void handleAuthentication(BaseDialogInline.Result r) {
        // Cancelling, or confirming with an empty key, closes the convoy without saving. A wrong
        // key opens the dialog again.
        if (r.action() == BaseDialog.ACTION_POSITIVE && !r.content().isEmpty()) {
            if (mWaitForAuthentication) {
                if (r.content().equals(mPersonal.get(0).person().Key)) {
                    mWaitForAuthentication = false;
                    // Building the adapter is deferred until here when authentication was pending
                    // at view creation.
                    try { mInit.run(); } catch (Throwable t) { /* No op */ }        // Initializes adapter and set delete/inactive icons

                    update(false);
                } else {
                    authentication();                                       // Ask again
                    AppUtils.toast(R.string.convoy_not_master_id, true);
                }
            }
        } else ((ConvoyActivity)requireActivity()).closeConvoy(null, false);    // Close fragment and activity, cancel authentication
    }

    //------------------------------------------------------------------------------------------

    /**
     * Method for adding persons.
     *
     * This method is a method wrapping onClick functionality due to guide/tutorial.
     *
     * @param ok This is true if positive button was clicked
     */
    private void addPerson(boolean ok) {
        if (!ok) return;

        ConvoyHelper.openPersonalKeyDialog(this, R.string.person_select_title, R.string.convoy_insert_person, (f, r) -> {
            if (r.action() == BaseDialog.ACTION_POSITIVE && !r.content().isEmpty()) f.addPerson(r.content());
        });
    }

    /**
     * Add a new person to convoy list if person was known
     *
     * @param code Client related user code
     */
    private void addPerson(String code) {
        // The first entry from determineDriver() is the one inserted. Failures show the
        // no-driver-key toast.
        DriverLogin.determineDriver(code, false, false).thenAcceptUI(entry -> {
            GraphicHelper.ensureActivityBy(this);

            insertDirect(entry.get(0));
        }).whenCompleteAsync(Logger.onFailedResult("Convoy", "Add new person", f -> AppUtils.toast(R.string.data_nfc_no_driverkey, false)));
    }

    /**
     * Insert entry in list if unknown
     *
     * @param entry Entry of person which shall be added to convoy list
     */
    private void insertDirect(Driver.Storage entry) {
        if (entry.Key.isEmpty()) {
            AppUtils.toast(R.string.data_nfc_no_driverkey, false);
            return;
        }

        // Persons are matched by key, so scanning or entering the same person twice has no effect.
        for (ConvoyManager.Item item : mPersonal) if (item.person().Key.equals(entry.Key)) return;      // Add a person only once

        // The person is appended here. The sort in update() puts it in its display position.
        mPersonal.add(new ConvoyManager.Item(entry));
        update(false);
    }

    /**
     * Exclude person from current or next booking
     *
     * @param item Person whose usage shall be changed
     * @param usage New usage for given person
     */
    private void changePerson(ConvoyManager.Item item, ConvoyManager.Usage usage) {
        Guide.instance(Guide.Area.CONVOY).showCaption(this, GuideConvoy.DEACTIVATE_NEXT, (ConvoyFragment f, Boolean b) -> {
            if (b) for (ConvoyManager.Item i : f.mPersonal) {
                if (i.person().Key.equals(item.person().Key)) {
                    i.usage(usage);

                    // Only a usage flag changed, so the rows are redrawn without rebuilding the
                    // adapter content.
                    f.update(true);
                    return;
                }
            }
        });
    }

    /**
     * Delete person permanently from convoy list or deactivate it.
     *
     * @param item Item which shall be removed
     */
    private void deletePerson(ConvoyManager.Item item) {
        Guide.instance(Guide.Area.CONVOY).showCaption(this, GuideConvoy.PERMANENT_REMOVE, (ConvoyFragment f, Boolean b) -> {
            if (!b) return;

            final Runnable remove = () -> {
                for (Iterator<ConvoyManager.Item> iter = f.mPersonal.iterator(); iter.hasNext(); ) {
                    if (iter.next().person().Key.equals(item.person().Key)) {
                        iter.remove();

                        f.update(false);
                        break;
                    }
                }
            };

            // Persons already set to DISABLE_ANY can only be deleted. Others get a choice between
            // deleting and deactivating permanently.
            if (item.usage() == ConvoyManager.Usage.DISABLE_ANY)
                f.ask(R.string.convoy_permanent_delete, remove);
            else
                f.ask(R.string.convoy_ask_delete_or_deactivate, R.string.convoy_ask_btn_remove, R.string.convoy_ask_btn_deactivate, remove,
                      () -> f.changePerson(item, ConvoyManager.Usage.DISABLE_ANY));
        });
    }

    /**
     * Obtains master of repo
     *
     * @return Entry of master or empty entry
     */
    private ConvoyManager.Item getMaster() {
        if (!mPersonal.isEmpty()) return mPersonal.get(0);
        // This placeholder has an empty storage, so getView() can compare keys even when the list
        // is empty.
        return new ConvoyManager.Item(new Driver.Storage());
    }

    private void activateAll(boolean positive) {
        // At least the master plus one other person is needed for anything to activate.
        if (!positive || mPersonal.size() < 2) return;

        // One confirmation covers everyone. The return after the first inactive person prevents a
        // dialog per person.
        for (ConvoyManager.Item iter : mPersonal) if (iter.usage() != ConvoyManager.Usage.ALWAYS) {
            ask(R.string.convoy_activate_all_ask, () -> {
                for (ConvoyManager.Item i : mPersonal) if (i.usage() != ConvoyManager.Usage.ALWAYS) i.usage(ConvoyManager.Usage.ALWAYS);
                update(true);
            });

            return;
        }

        // This notice is reached only when every person is already ALWAYS.
        ask(R.string.convoy_nobody_to_activate, null);
    }

    /**
     * Open booking history for default driver, or selected driver from Convoy
     *
     * @param openPersonList If {@code true} then open list of persons to select a driver.
     */
    private void openHistory(boolean openPersonList) {
        if (!openPersonList) return;

        final ArrayList<String> data = new ArrayList<>();
        // Choice 0 is the convoy history, and choice n maps to mPersonal.get(n - 1). For example,
        // choice 2 opens the history of the second list entry.
        data.add(getString(R.string.convoy_history_title));
        for (ConvoyManager.Item iter: mPersonal) data.add(iter.person().getDisplay(false));

        // A final holder lets the choice listener record the selection for the OK handler. It
        // starts at 0, matching the preselected item.
        final AtomicInteger selection = new AtomicInteger(0);           // Remember selection from SingleChoiceItems, default
        new AlertDialog.Builder(requireContext())
                .setTitle(requireActivity().getTitle())
                .setSingleChoiceItems(data.toArray(new String[0]), 0, (dialog, selected) -> selection.set(selected))
                .setPositiveButton(android.R.string.ok, (d, w) -> openHistory(selection.get() == 0 ? null : mPersonal.get(selection.get() - 1).person()))
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    /**
     * Open booking history for default driver, or selected driver from Convoy.
     *
     * This method can open convoy history as well.
     *
     * @param person Storage information from person or {@code null} if convoy history shall be displayed
     */
    private void openHistory(Driver.Storage person) {
        final Fragment f = person == null ? new ConvoyHistory() : new HistoryFragment(Collections.singletonList(person.Key), person, false);
        Utils.navigateUI(requireActivity(), f, t -> {
            // Being on the back stack lets backClickHandle() pop the history first instead of
            // closing the convoy.
            t.setCustomAnimations(R.anim.enter_from_bottom, R.anim.exit_to_top, R.anim.enter_from_top,  R.anim.exit_to_bottom)
                    .addToBackStack(null)
                    .setReorderingAllowed(true);
        });
    }

    /**
     * Skip entering or leaving authentication by master resource
     *
     * @param confirmed Does user confirmed action or not
     */
    private void skipAuthentication(boolean confirmed) {
        if (!confirmed) return;

        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(YellowFleetApp.getAppContext());

        // This acts as a toggle. An existing flag is removed, which returns to UNLOCK, or to GONE
        // if the list is empty. Without a flag, the user must confirm before the master key is
        // stored.
        if (mPersonal.isEmpty() || prefs.contains(PREF_AUTH_KEY)) {
            prefs.edit().remove(PREF_AUTH_KEY).apply();                         //  Remove possible skip flag
            mShowAuthSkip = mPersonal.isEmpty() ? AuthSkip.GONE : AuthSkip.UNLOCK;
            requireActivity().invalidateMenu();                                 // Erase menu item regarding 'unskip' (if any)

            return;
        }

        ask(R.string.convoy_unlock_auth_declaration, () -> {
            // The stored value is the current master's key. checkAuthentication() accepts the skip
            // only while the list master still has this key.
            prefs.edit().putString(PREF_AUTH_KEY, mPersonal.get(0).person().Key).apply();       // Set skip flag

            mShowAuthSkip = AuthSkip.LOCK;
            requireActivity().invalidateMenu();                                 // Erase menu item regarding 'skip'
        });
    }

    //------------------------------------------------------------------------------------------

    /**
     * Adapter for display of all convoy persons
     */
    private static class LocalAdapter extends ArrayAdapter<ConvoyManager.Item> {
        private final int mTextColor;
        private final int mInactiveColor;
        private final int mSelectedColor;

        private final Consumer<ConvoyManager.Item> mRemoveProvider;
        private final BiConsumer<ConvoyManager.Item, ConvoyManager.Usage> mUsageProvider;
        private final Producer<ConvoyManager.Item> mGetMaster;

        /**
         * Constructor
         *
         * @param context Base context because of theme colors
         * @param removeProvider Dispatcher for delete context item action
         * @param usageProvider Dispatcher for exclude/include context item actions
         * @param getMaster Provider to get master item
         */
        @SuppressWarnings("ConstantConditions")
        public LocalAdapter(@NonNull Context context, Consumer<ConvoyManager.Item> removeProvider, BiConsumer<ConvoyManager.Item, ConvoyManager.Usage> usageProvider, Producer<ConvoyManager.Item> getMaster) {
            super(context, R.layout.list_item_convoy, android.R.id.text1);

            mRemoveProvider = removeProvider;
            mUsageProvider = usageProvider;
            mGetMaster = getMaster;

            final TypedArray array = context.obtainStyledAttributes(new int[]{android.R.attr.textColor, android.R.attr.textColorSecondary, R.attr.yfSolidColor});
            // These are fallbacks if the theme lacks an attribute: opaque red for both text
            // colors, fully transparent for the master.
            mTextColor = array.getColor(0, 0xFFFF0000);
            mInactiveColor = array.getColor(1, 0xFFFF0000);
            mSelectedColor = array.getColor(2, 0x00000000);

            array.recycle();
        }

        //------------------------------------------------------------------------------------------

        /**
         * Create the view. Add re-usage of view (performance)
         *
         * @param position Index of item to get view from
         * @param convertView See baseclass
         * @param parent See baseclass
         * @return View object to show
         */
        @SuppressLint("ViewHolder")
        @NonNull
        @Override
        public View getView(int position, View convertView, @NonNull ViewGroup parent) {
            final View v = super.getView(position, convertView, parent);
            final ConvoyManager.Item item = getItem(position);

            boolean isMaster = false;
            // Any failure while comparing keys leaves the row treated as non-master.
            try { isMaster = mGetMaster.make().person().Key.equals(item.person().Key); } catch (Throwable t) { /* No op */ }    // to prevent crash if null values occure

            adjust(v, item, isMaster);

            return v;
        }

        /**
         * Adjusts a view which should be filled with all fields.
         *
         * @param v Current view, filled with all view objects
         * @param item Storage data of this item
         * @param isMaster Is this item the master of convoy
         */
        private void adjust(View v, ConvoyManager.Item item, boolean isMaster) {
            // Set person display name
            final TextView name = v.findViewById(android.R.id.text1);
            name.setText(item.person().getDisplay(false));

            // Indicate state of activity
            final int disableColor = item.usage() == ConvoyManager.Usage.ALWAYS ? mTextColor : mInactiveColor;
            // The master always uses the selected color, whatever its usage.
            name.setTextColor(isMaster ? mSelectedColor : disableColor);

            // Delete master item is disabled.
            final View del = v.findViewById(R.id.convoy_remove);
            // The master can never be deleted from the list.
            if (isMaster) del.setVisibility(View.GONE);
            else {
                del.setVisibility(View.VISIBLE);
                // Listeners are set again on every bind because rows are recycled and would
                // otherwise act on a previous item.
                del.setOnClickListener(c -> { try { mRemoveProvider.consume(item); } catch (Throwable t) { /* No op */ } });
            }

            final View excl = v.findViewById(R.id.convoy_exclude);
            // Exclude and include are mutually exclusive by usage. The master gets neither button.
            if (!isMaster && item.usage() == ConvoyManager.Usage.ALWAYS) {
                excl.setVisibility(View.VISIBLE);
                excl.setOnClickListener(c -> { try { mUsageProvider.consume(item, ConvoyManager.Usage.DISABLE_ONCE); } catch (Throwable t) { /* No op */ } });
            } else excl.setVisibility(View.GONE);

            // If user in not active, then show inclusion button
            final View incl = v.findViewById(R.id.convoy_include);
            if (!isMaster && item.usage() != ConvoyManager.Usage.ALWAYS) {
                incl.setVisibility(View.VISIBLE);
                incl.setOnClickListener(c -> { try { mUsageProvider.consume(item, ConvoyManager.Usage.ALWAYS); } catch (Throwable t) { /* No op */ } });
            } else incl.setVisibility(View.GONE);

        }
    }
}
