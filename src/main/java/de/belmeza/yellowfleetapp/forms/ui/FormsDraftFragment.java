/*
 * Shows the list of form definitions read from the custom-dialogs settings table, and lets the
 * user open a form or re-run a form that is bound to an event. The list observer builds the rows
 * with addFromDB, reorders and flags them in sort, and hands the result to update, which refills
 * the LocalAdapter. Event-bound forms move to the top and carry their last run time and driver
 * from the newest completed submission. Drafts kept unsent get a saved marker. The action bar
 * subtitle shows the current driver, and a driver change reloads the list. The Flow subscription
 * and the driver broadcast receiver exist only between onResume and onPause, and the options menu
 * offers the translation target and the sub-form saving setting.
 */
package de.belmeza.yellowfleetapp.forms.ui;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.ListFragment;
import androidx.lifecycle.Lifecycle;

import de.belmeza.app.libyfapl.ChainableFuture;
import de.belmeza.app.libyfapl.Flow;
import de.belmeza.lib.common.virtual.Pair;
import de.belmeza.lib.common.virtual.fun.Consumer;
import de.belmeza.lib.common.virtual.fun.Producer;
import de.belmeza.lib.common.yfui.GraphicHelper;
import de.belmeza.yellowfleetapp.activities.R;
import de.belmeza.yellowfleetapp.app.YellowFleetApp;
import de.belmeza.yellowfleetapp.communication.event.EventDrivenActions;
import de.belmeza.yellowfleetapp.configuration.ActionOnEventSetting;
import de.belmeza.yellowfleetapp.configuration.ConfigurationManager;
import de.belmeza.yellowfleetapp.configuration.PropertyManager;
import de.belmeza.yellowfleetapp.core.dialogs.BaseDialog;
import de.belmeza.yellowfleetapp.core.dialogs.BaseDialogInline;
import de.belmeza.yellowfleetapp.core.driver.Driver;
import de.belmeza.yellowfleetapp.core.ui.utils.Contracts;
import de.belmeza.yellowfleetapp.core.ui.utils.EntryStatusObserver;
import de.belmeza.yellowfleetapp.core.utils.Localization;
import de.belmeza.yellowfleetapp.core.utils.LocalizationUtils;
import de.belmeza.yellowfleetapp.core.utils.YfMenu;
import de.belmeza.yellowfleetapp.database.CustomDialogTable;
import de.belmeza.yellowfleetapp.database.PnfTable;
import de.belmeza.yellowfleetapp.forms.FormUtils;
import de.belmeza.yellowfleetapp.logger.Logger;
import de.belmeza.yellowfleetapp.messagequeue.MSG_STATE;
import de.belmeza.yellowfleetapp.provider.PnfProvider;
import de.belmeza.yellowfleetapp.provider.SettingsProvider;
import de.belmeza.yellowfleetapp.ui.BaseActivity;
import de.belmeza.yellowfleetapp.ui.SettingsActivity;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONException;
import org.json.JSONObject;

public class FormsDraftFragment extends ListFragment {
    /**
     * Log tag for this class, also passed to the list observer.
     */
    private static final String TAG = "YFForm-FormsDraftFragment";

    /**
     * Only the "action_config_driver_changed" action refreshes the top bar, and any other or null
     * intent is ignored. The receiver is registered in onResume and unregistered in onPause, so
     * driver changes that happen while paused are handled by the updateTopBar call in the next
     * onResume.
     */
    private final BroadcastReceiver   mLocalReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Logger.get().d(TAG, "onChanged()");

            if (intent != null && intent.getAction() != null && intent.getAction().equals("action_config_driver_changed")) {
                updateTopBar();
            }
        }
    };
    /**
     * Driver captured when the fragment is constructed and replaced by updateTopBar. Only its Key
     * is compared, to decide whether the list must be rebuilt for a new driver.
     */
    private       Driver.Storage      mLastKnownDriver = Driver.get().getDriver();
    /**
     * Queries every custom-dialog row, because selection and arguments are null, ordered by
     * position ascending. Each row goes through addFromDB into a new ArrayList, the list is
     * reordered by sort and then delivered to update. The observer is tied to the lifecycle in
     * onAttach, and recreate(this) reruns the whole pipeline.
     */
    private final EntryStatusObserver<List<Entity>> mListProvider = new EntryStatusObserver<>(TAG, SettingsProvider.getUri(SettingsProvider.CONTENT_CUSTOM_DIALOGS), null, null, "position ASC",
            ArrayList::new, this::addFromDB, this::sort, this::update);
    /**
     * Result handler for an opened form. A non-null, non-zero result finishes the host activity.
     * Null or 0 only invalidates the menu so it is prepared again.
     */
    private final Contracts.Registration<Contracts.FormInputCustom, Long> mOpenForm = new Contracts.Registration<>(Contracts.OpenForm::new, (request) -> {
        if (request != null && request != 0L) {
            this.requireActivity().finish();
        } else {
            this.requireActivity().invalidateMenu();
        }

    });
    /**
     * Id of the Flow subscription to action-on-event changes. The value 0 means not subscribed,
     * which lets onResume and onPause pair up without subscribing twice.
     */
    private long    mActionOnEvent = 0L;
    /**
     * Set by updateOnTranslatorChanged and read by yfPrepareOptionsMenu to show or hide the
     * language menu item. selectLanguage leaves it unchanged.
     */
    private boolean mTranslationEnabled = false;
    /**
     * Target language shown in the menu entry. It is null when no translation target is active.
     */
    private LocalizationUtils.Language mCurrentLanguage = null;

    /**
     * Adds the list observer, the form-result registration and the menu helper to the lifecycle.
     * The menu helper uses the CLEAR strategy with menu_forms_list, routes item clicks to
     * onMenuSelect and menu preparation to yfPrepareOptionsMenu.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Lifecycle lifecycle = this.getLifecycle();
        lifecycle.addObserver(this.mListProvider);
        lifecycle.addObserver(this.mOpenForm);
        lifecycle.addObserver(new YfMenu(YfMenu.CreateStrategy.CLEAR, R.menu.menu_forms_list, this::onMenuSelect, this::yfPrepareOptionsMenu));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_list, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Logger.get().d(TAG, "onViewCreated()");
        super.onViewCreated(view, savedInstanceState);
        ((TextView)this.getListView().getEmptyView()).setText(R.string.empty_forms);
        // The adapter gets a producer for this fragment instead of a stored context, and uses it
        // to open dialogs from row clicks. With notify-on-change enabled, each clear or addAll in
        // update redraws the list at once.
        LocalAdapter adapter = new LocalAdapter(() -> this, R.layout.list_item_form_single);
        adapter.setNotifyOnChange(true);
        this.setListAdapter(adapter);
        // The first load passes false, so only the menu is refreshed. The AutoUpdater added next
        // passes true, so later translator changes also redraw the rows and their translated
        // titles.
        this.updateOnTranslatorChanged(false);
        this.getLifecycle().addObserver(new LocalizationUtils.AutoUpdater(false, () -> updateOnTranslatorChanged(true)));
    }

    @Override
    public void onResume() {
        super.onResume();

        // Subscribes only when no subscription is held. A change to the action-on-event settings
        // rebuilds the list, because sort uses those settings to pick and order the event-bound
        // forms.
        if (mActionOnEvent == 0L) {
            mActionOnEvent = Flow.instance().subscribe(ActionOnEventSetting.FlowEvent.CHANGED, (e) -> mListProvider.recreate(this));
        }

        // Runs on every resume because the driver receiver was unregistered while paused and may
        // have missed a change.
        this.updateTopBar();
        Driver.get().registerReceiver(this.mLocalReceiver, new IntentFilter("action_config_driver_changed"));
    }

    @Override
    public void onPause() {
        // Clears the id after unsubscribing so the next onResume subscribes again.
        if (mActionOnEvent != 0L) {
            Flow.instance().unsubscribe(mActionOnEvent);
            mActionOnEvent = 0L;
        }

        Driver.get().unregisterReceiver(this.mLocalReceiver);
        super.onPause();
    }

    /**
     * Opens the tapped form unless a blocking condition applies. A form that needs driver
     * authentication while no driver is set shows the driver-required dialog. Otherwise, any auth
     * state other than OPERATIONAL shows the wait-for-login dialog, whether or not the form needs
     * a driver. A titleId of 0 means nothing blocks.
     */
    @Override
    public void onListItemClick(ListView list, View v, int pos, long id) {
        Logger.get().d(TAG, "onListItemClick() " + pos);
        Entity entity = (Entity) list.getItemAtPosition(pos);
        entity.mEntry.setIdTypeIfNone(PnfTable.ID_TYPE.ALLOCATION);
        final int titleId;
        final int messageId;
        if (entity.mEntry.DriverAuthentication && !Driver.get().hasDriver()) {
            titleId = R.string.driver_key_not_exists;
            messageId = R.string.driver_required_message;
        } else {
            if (Driver.get().getAuthState().mStateOfAuth != Driver.State.OPERATIONAL) {
                titleId = R.string.forms;
                messageId = R.string.subcontractor_wait_for_login;
            } else {
                titleId = 0;
                messageId = 0;
            }
        }

        // Info-only dialog with a single OK button, an empty result callback and request code 1.
        if (titleId != 0) {
            BaseDialogInline.advance(this, 1, new BaseDialog.Builder(this)
                    .setTitle(titleId)
                    .setMessage(messageId)
                    .setPositiveButton(android.R.string.ok), (f, d) -> {
                    })
                    .showForResult(this, 1);
        } else {
            // Entries bound to an event are launched through reopenEventDialog. All other entries
            // go through the mOpenForm contract, whose result is handled by the callback on that
            // field.
            if (entity.mEvent != null) {
                reopenEventDialog(entity);
            } else {
                this.mOpenForm.launch(new Contracts.FormInputCustom(entity.mEntry, false, 0L, "", false));
            }
        }
    }

    /**
     * Launches an event-bound form through FormUtils.launchAndForget with the ALLOCATION id type.
     * When the launch completes on the UI thread, the last app-start execution is reset and the
     * activity is finished. A form marked required is first confirmed with a resume/cancel dialog.
     */
    private void reopenEventDialog(final Entity entity) {
        // The consumer takes the fragment as a parameter so the dialog result can run it with the
        // fragment the dialog hands back.
        final Consumer<FormsDraftFragment> launch = e -> FormUtils.launchAndForget(entity.mEntry, entity.mRequired, PnfTable.ID_TYPE.ALLOCATION, null, 0L)
                .thenAcceptUI(v -> {
                    EventDrivenActions.resetLastAppStartExecution();
                    e.requireActivity().finish();
                });

        if (entity.mRequired) {
            BaseDialogInline.advance(this, 1, new BaseDialog.Builder(this)
                            .setTitle(R.string.forms)
                            .setMessage(R.string.action_form_with_required)
                            .setPositiveButton(R.string.resume)
                            .setNegativeButton(android.R.string.cancel),
                    (f, d) -> {
                        // The form is launched only when the dialog ends with ACTION_POSITIVE. The
                        // fragment handed to the callback is used rather than the one captured
                        // here.
                        if (d.action() == BaseDialog.ACTION_POSITIVE) {
                            launch.consume(f);
                        }
                    })
                    .showForResult(this, 1);

        } else {
            // Non-required forms launch without asking. Any throwable raised while starting the
            // launch is dropped, so the tap then has no visible effect.
            try {
                launch.consume(this);
            } catch (Throwable e) {
            }
        }
    }

    /**
     * Sets the subtitle to the current driver's display text, or clears it when the driver key is
     * empty. When the key differs from mLastKnownDriver, for example after a driver logs out or
     * another driver logs in, the stored driver is replaced and the list is rebuilt.
     */
    private void updateTopBar() {
        Logger.get().d(TAG, "updateTopBar()");
        // The cast requires the host activity to be a BaseActivity.
        ActionBar actionBar = ((BaseActivity)this.requireActivity()).getSupportActionBar();
        if (actionBar != null) {
            Driver.Storage storage = Driver.get().getDriver();
            if (!storage.Key.isEmpty()) {
                actionBar.setSubtitle(storage.getDisplay(false));
            } else {
                actionBar.setSubtitle((CharSequence)null);
            }

            if (!storage.Key.equals(this.mLastKnownDriver.Key)) {
                this.mLastKnownDriver = storage;
                this.mListProvider.recreate(this);
            }

        }
    }

    /**
     * Builds one Entity per cursor row. Rows whose Position is -1 are never added, so they never
     * appear in the list.
     */
    private void addFromDB(List<Entity> list, Cursor cursor) throws JSONException {
        Entity entity = new Entity(cursor);
        if (entity.mEntry.Position != -1) {
            list.add(entity);
        }
    }

    /**
     * Reorders the list in place in three steps. First it maps each form title to the update time
     * and driver of its newest completed submission. Next it moves every entity bound to an event
     * action to the front. Last it flags entities whose dialog id has an unsent saved draft. Any
     * throwable from the settings reader or the queries propagates to the list observer.
     */
    private List<Entity> sort(List<Entity> list) throws Throwable {
        List<Entity> sublist = new ArrayList<>();
        ActionOnEventSetting setting = new ActionOnEventSetting(PropertyManager.createReader());
        Map<String,Pair<Long,Driver.Storage>> map = new HashMap<>();
        String[] list_strings = new String[]{"updatetime", "driverkey", "drivername", "title"};

        // newest completed submission per form title
        try (Cursor cursor = YellowFleetApp.getAppContext().getContentResolver().query(PnfProvider.URI, list_strings, "status = ?", new String[]{String.valueOf(MSG_STATE.STATUS_COMPLETE.toDB())}, "updatetime DESC")) {
            // Rows come in descending update time and only the first row per title is stored, so
            // the map keeps the newest one. For example, rows for one title at times 200 and then
            // 100 leave 200 in the map.
            if (cursor != null && cursor.moveToFirst()){
                int title_index = cursor.getColumnIndexOrThrow("title");
                int timestamp_index = cursor.getColumnIndexOrThrow("updatetime");
                int driverkey_index = cursor.getColumnIndexOrThrow("driverkey");
                int drivername_index = cursor.getColumnIndexOrThrow("drivername");

                do {
                    String title = cursor.getString(title_index);
                    if (!map.containsKey(title)) {
                        long timestamp = cursor.getLong(timestamp_index);
                        Driver.Storage driver = new Driver.Storage(cursor.getString(driverkey_index), cursor.getString(drivername_index));
                        map.put(title, Pair.create(timestamp, driver));
                    }
                } while(cursor.moveToNext());
            }
        }

        // Removing through the iterator allows removal while iterating. checkActionSet also fills
        // each entity's event, required flag and last-run data as a side effect.
        Iterator<Entity> iterator = list.iterator();

        // forms bound to an event action move to the top
        while(iterator.hasNext()) {
            Entity entity = iterator.next();
            if (entity.checkActionSet(setting, map)) {
                iterator.remove();
                sublist.add(entity);
            }
        }

        // Inserting at index 0 keeps the bound entries in their original position order ahead of
        // the rest. For example, [A, B, C] with only C bound becomes [C, A, B].
        if (!sublist.isEmpty()) {
            list.addAll(0, sublist);
        }

        // Matches entry ids against the dialog ids of drafts held back from sending.
        Set<Integer> saved_forms = getSavedForms();

        for (Entity entity : list) {
            if (saved_forms.contains(entity.mEntry.Id)) {
                entity.mTypeAlreadySaved = true;
            }
        }

        return null;
    }

    /**
     * Replaces all adapter content with the new data. Empty data only clears the adapter, which
     * makes the list's empty view with the no-forms text appear.
     */
    private void update(List<Entity> data) {
        ListAdapter adapter = this.getListAdapter();
        if (adapter instanceof LocalAdapter) {
            LocalAdapter a = (LocalAdapter)adapter;
            a.clear();
            if (!data.isEmpty()) {
                a.addAll(data);
            }
        }
    }

    /**
     * Reads the localization setting asynchronously and applies it on the UI thread. It stores
     * whether translation is allowed and the active target, then refreshes the menu, and the rows
     * too when update_adapter is true.
     */
    private void updateOnTranslatorChanged(boolean update_adapter) {
        Localization.instance().setting().thenAcceptUI((setting) -> {
                GraphicHelper.ensureActivityBy(this);
                this.mTranslationEnabled = setting.allowed();
                this.mCurrentLanguage = setting.getTargetIfActive();
                this.onTranslationChanged(update_adapter);
        });
    }

    private void onTranslationChanged(boolean update_adapter) {
        // Invalidating the menu makes yfPrepareOptionsMenu run again with the new translation
        // fields.
        this.requireActivity().invalidateMenu();
        // Notifying the adapter makes getView run again, which requests each title's translation
        // anew.
        if (update_adapter) {
            ListAdapter adapter = this.getListAdapter();
            if (adapter instanceof LocalAdapter) {
                ((LocalAdapter) adapter).notifyDataSetChanged();
            }
        }
    }

    /**
     * Collects the dialog ids of messages in the do-not-send state. The set removes duplicates
     * when several drafts exist for one form. The cursor is closed on both the normal and the
     * failing path, and a failure while closing is attached as suppressed to the original error.
     */
    private Set<Integer> getSavedForms() {
        Set<Integer> s = new HashSet<>();
        String[] list_strings = new String[]{"dialogid"};
        Cursor cursor = YellowFleetApp.getAppContext().getContentResolver().query(PnfProvider.CONTENT_URI, list_strings, "status = ?", new String[]{String.valueOf(MSG_STATE.STATUS_DO_NOT_SEND.toDB())}, (String)null);

        try {
            if (cursor != null && cursor.moveToFirst()) {
                int dialog_index = cursor.getColumnIndexOrThrow("dialogid");

                do {
                    int dialog_id = cursor.getInt(dialog_index);
                    s.add(dialog_id);
                } while(cursor.moveToNext());
            }
        } catch (Throwable e) {
            if (cursor != null) {
                try {
                    cursor.close();
                } catch (Throwable e1) {
                    e.addSuppressed(e1);
                }
            }

            throw e;
        }

        if (cursor != null) {
            cursor.close();
        }

        return s;
    }

    /**
     * The language item is visible only when translation is allowed. Its title then names the
     * current target through LocalizationUtils.
     */
    private void yfPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.action_select_target);
        item.setVisible(this.mTranslationEnabled);
        if (this.mTranslationEnabled) {
            item.setTitle(LocalizationUtils.prepareMenuEntry(this.requireContext(), this.mCurrentLanguage));
        }
    }

    /**
     * Returns true for the two handled items and false otherwise, leaving other items to their
     * default handling.
     */
    private boolean onMenuSelect(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.open_settings) {
            this.showSubSaveDialog();
            return true;
        } else if (id == R.id.action_select_target) {
            this.selectLanguage();
            return true;
        } else {
            return false;
        }
    }

    /**
     * The callback receives the fragment and the chosen setting. It updates only the target
     * language and then redraws the menu and rows.
     */
    private void selectLanguage() {
        LocalizationUtils.selectTargetLanguageWithUI(this, (f, s) -> {
            f.mCurrentLanguage = s.getTargetIfActive();
            f.onTranslationChanged(true);
        });
    }

    /**
     * Shows a three-button selector for the sub-form saving mode, with the stored mode
     * highlighted. Taps only move the highlight. The choice is written to the configuration when
     * the dialog ends with OK, and the dialog cannot be dismissed any other way than through its
     * buttons.
     */
    private void showSubSaveDialog() {
        // Holds the selector state. Each array is indexed by SendSubForms ordinal, and every
        // button gets its own Drawable created from the shared constant state, so each view has a
        // separate background instance for both looks.
        class Current {
            private Typeface              mNormFace;
            private final TextView[]      mButtons;
            private final Drawable[]      mNormBk;
            private final Drawable[]      mSelBk;
            private final int             mSelColor;
            private final int             mNormColor;
            private ConfigurationManager.Forms.SendSubForms mState;

            private Current() {
                this.mButtons = new TextView[ConfigurationManager.Forms.SendSubForms.values().length];
                this.mNormBk = new Drawable[ConfigurationManager.Forms.SendSubForms.values().length];
                this.mSelBk = new Drawable[ConfigurationManager.Forms.SendSubForms.values().length];
                // Starts from the stored mode, which decides the button highlighted in init.
                this.mState = ConfigurationManager.Forms.sendSubForms();
                // Index 0 is the normal button background, index 1 the selected text color with a
                // yellow fallback, and index 2 the normal text color with a white fallback. The
                // TypedArray is recycled right after reading.
                TypedArray a = FormsDraftFragment.this.requireContext().obtainStyledAttributes(new int[]{R.attr.yfCINormalBtnBackground, R.attr.yfSolidColor, android.R.attr.colorControlNormal});
                Drawable norm_drawable = a.getDrawable(0);
                this.mSelColor = a.getColor(1, Color.YELLOW);
                this.mNormColor = a.getColor(2, Color.WHITE);
                a.recycle();
                // requireNonNull makes a theme without the background attribute fail here with a
                // NullPointerException instead of later.
                this.mNormBk[ConfigurationManager.Forms.SendSubForms.ANYWAY.ordinal()] = Objects.requireNonNull(Objects.requireNonNull(norm_drawable).getConstantState()).newDrawable();
                this.mNormBk[ConfigurationManager.Forms.SendSubForms.NEVER.ordinal()] = Objects.requireNonNull(Objects.requireNonNull(norm_drawable).getConstantState()).newDrawable();
                this.mNormBk[ConfigurationManager.Forms.SendSubForms.ASK.ordinal()] = Objects.requireNonNull(Objects.requireNonNull(norm_drawable).getConstantState()).newDrawable();
                Drawable sel_drawable = ResourcesCompat.getDrawable(FormsDraftFragment.this.requireContext().getResources(), R.drawable.easy_btn_background, null);
                this.mSelBk[ConfigurationManager.Forms.SendSubForms.ANYWAY.ordinal()] = Objects.requireNonNull(Objects.requireNonNull(sel_drawable).getConstantState()).newDrawable();
                this.mSelBk[ConfigurationManager.Forms.SendSubForms.NEVER.ordinal()] = Objects.requireNonNull(Objects.requireNonNull(sel_drawable).getConstantState()).newDrawable();
                this.mSelBk[ConfigurationManager.Forms.SendSubForms.ASK.ordinal()] = Objects.requireNonNull(Objects.requireNonNull(sel_drawable).getConstantState()).newDrawable();
            }

            /**
             * Must run after the dialog has inflated subform_saving_selector, because it looks up
             * the three buttons there. Each button's tag is its array index, which equals its enum
             * ordinal because the buttons were stored at ordinal slots.
             */
            private void init(Dialog dialog) {
                this.mButtons[ConfigurationManager.Forms.SendSubForms.ANYWAY.ordinal()] = dialog.findViewById(R.id.action_anyway);
                this.mButtons[ConfigurationManager.Forms.SendSubForms.NEVER.ordinal()] = dialog.findViewById(R.id.action_never);
                this.mButtons[ConfigurationManager.Forms.SendSubForms.ASK.ordinal()] = dialog.findViewById(R.id.action_ask);
                // The base typeface is captured before any style change, so both the italic and
                // the normal look derive from the same face.
                this.mNormFace = this.mButtons[0].getTypeface();
                this.mButtons[this.mState.ordinal()].setBackground(this.mSelBk[this.mState.ordinal()]);
                this.mButtons[this.mState.ordinal()].setTextColor(this.mSelColor);
                this.mButtons[this.mState.ordinal()].setTypeface(this.mNormFace, Typeface.ITALIC);
                int ord = 0;
                for(TextView button : this.mButtons) {
                    button.setTag(ord++);
                    button.setOnClickListener((b) -> click(((Integer)b.getTag())));
                }
            }

            /**
             * Tapping the selected button does nothing. Otherwise the tapped button takes the
             * selected look, the old one gets back its normal look, and mState follows. For
             * example, with NEVER stored, tapping ASK highlights ASK, resets NEVER and sets mState
             * to ASK without saving anything yet.
             */
            private void click(int ord) {
                if (ord != this.mState.ordinal()) {
                    this.mButtons[ord].setBackground(this.mSelBk[ord]);
                    this.mButtons[ord].setTextColor(this.mSelColor);
                    this.mButtons[ord].setTypeface(this.mNormFace, Typeface.ITALIC);
                    this.mButtons[this.mState.ordinal()].setBackground(this.mNormBk[this.mState.ordinal()]);
                    this.mButtons[this.mState.ordinal()].setTextColor(this.mNormColor);
                    this.mButtons[this.mState.ordinal()].setTypeface(this.mNormFace, Typeface.NORMAL);
                    this.mState = ConfigurationManager.Forms.SendSubForms.values()[ord];
                }
            }

            /**
             * Called only when the dialog ends with ACTION_POSITIVE, so cancel leaves the stored
             * setting unchanged.
             */
            private void apply() {
                ConfigurationManager.Forms.sendSubForms(this.mState);
            }
        }

        // Built before the dialog so the theme values are read now. Its buttons are wired only at
        // the CREATE_DIALOG step below.
        final Current current = new Current();

        BaseDialogInline.advance(this, 1, new BaseDialog.Builder(this, R.layout.subform_saving_selector)
                        .setTitle(R.string.form_sub_form_setting)
                        .setPositiveButton(android.R.string.ok)
                        .setNeutralButton(android.R.string.cancel)
                        .setCancelable(false), (f, b) -> {
                    if (b.step() == BaseDialogInline.Step.CREATE_DIALOG) {
                        current.init(b.dialog());
                    }
                },
                (f, d) -> {
                    if (d.action() == BaseDialog.ACTION_POSITIVE) {
                        current.apply();
                    }
                })
                .showForResult(this, 1);
    }

    /**
     * Renders one Entity per row. The fragment is reached through a producer when a row's dialogs
     * open.
     */
    private static class LocalAdapter extends ArrayAdapter<Entity> {
        private final int                              mColorHighlight;
        /**
         * Time format for the last-run label on event-bound rows, in the default locale and time
         * zone.
         */
        private final SimpleDateFormat                 LABEL_TIME = new SimpleDateFormat("dd.MM.yy HH:mm", Locale.getDefault());
        /**
         * Holds the newest pending interval lookup from an APP_START row. Setting a new one
         * cancels the previous one, so across all rows at most one lookup stays outstanding.
         */
        private final AtomicReference<ChainableFuture<Long>>    mEventAppStartInterval = new AtomicReference<>(null);
        private final Producer<FormsDraftFragment>     mGetContainer;

        public LocalAdapter(Producer<FormsDraftFragment> container, int layout) {
            // Passing text1 lets ArrayAdapter fill the title with Entity.toString, which getView
            // later overwrites with the translated or original title.
            super(sureCall(container).requireContext(), layout, android.R.id.text1);
            mGetContainer = container;
            Context context = sureCall(container).requireContext();
            LABEL_TIME.setTimeZone(TimeZone.getDefault());
            // The highlight color comes from the theme's yfSolidColor and falls back to
            // R.color.highlight.
            try (TypedArray a = context.obtainStyledAttributes(new int[]{R.attr.yfSolidColor})) {
                mColorHighlight = a.getColor(0, context.getResources().getColor(R.color.highlight, null));
            }
        }

        /**
         * Calls the producer and turns any throwable it raises into a NullPointerException.
         */
        private static FormsDraftFragment sureCall(Producer<FormsDraftFragment> container) {
            try {
                return container.make();
            } catch (Throwable e) {
                throw new NullPointerException("It should be never happen");
            }
        }

        /**
         * Starts from the ArrayAdapter view and sets every marker's visibility in both branches.
         * Row views are recycled, so a marker left unset would keep the state of an earlier
         * entity.
         */
        @Override
        public android.view.View getView(int position, View convertView, ViewGroup parent) {
            Entity entity = this.getItem(position);
            View view = super.getView(position, convertView, parent);
            TextView title = view.findViewById(android.R.id.text1);
            ImageView img_saved = view.findViewById(R.id.saved_info);
            // A form with a saved unsent draft gets an italic title and an info icon. Tapping the
            // icon opens a dialog about continuing the saved form.
            if (entity != null && entity.mTypeAlreadySaved) {
                title.setTypeface(title.getTypeface(), Typeface.ITALIC);
                img_saved.setVisibility(View.VISIBLE);
                img_saved.setOnClickListener((q) -> {
                    FormsDraftFragment fragment = sureCall(this.mGetContainer);
                    BaseDialogInline.advance(fragment, 1, new BaseDialog.Builder(fragment)
                                    .setTitle(R.string.information)
                                    .setMessage(R.string.form_info_to_continue)
                                    .setPositiveButton(android.R.string.ok), (x, p) -> {
                            })
                            .showForResult(fragment, 1);
                });
            } else {
                title.setTypeface(title.getTypeface(), Typeface.NORMAL);
                img_saved.setVisibility(View.GONE);
            }

            if (entity != null && entity.mEntry.DriverAuthentication) {
                view.findViewById(R.id.mark_person).setVisibility(View.VISIBLE);
            } else {
                view.findViewById(R.id.mark_person).setVisibility(View.GONE);
            }

            // Hidden first on every bind. Only the asynchronous APP_START check below can show it
            // again.
            view.findViewById(R.id.ready).setVisibility(View.GONE);
            if (entity != null && entity.mEvent != null) {
                title.setTextColor(mColorHighlight);
                View actionv = view.findViewById(R.id.area_actioned);
                actionv.setVisibility(View.VISIBLE);
                if (entity.mLastActionTime != 0L) {
                    ((TextView) view.findViewById(R.id.actioned_last_driver)).setText(entity.mLastActionDriver.getDisplay(false));
                    ((TextView) view.findViewById(R.id.actioned_last_time)).setText(LABEL_TIME.format(entity.mLastActionTime));
                } else {
                    ((TextView) view.findViewById(R.id.actioned_last_driver)).setText(R.string.unknown);
                    ((TextView) view.findViewById(R.id.actioned_last_time)).setText(R.string.pending);
                }

                actionv.setOnClickListener(v -> onActionAreaClick(position));
                view.findViewById(R.id.mark_required).setVisibility(entity.mRequired ? View.VISIBLE : View.GONE);
                view.findViewById(R.id.mark_type).setVisibility(View.VISIBLE);
                switch(entity.mEvent) {
                    case APP_START:
                        view.findViewById(R.id.mark_type_app_start).setVisibility(View.VISIBLE);
                        view.findViewById(R.id.mark_type_ignition).setVisibility(View.INVISIBLE);
                        view.findViewById(R.id.mark_type_drv_auth).setVisibility(View.INVISIBLE);
                        view.findViewById(R.id.mark_type_departure).setVisibility(View.INVISIBLE);
                        // mark as ready once the app start interval has elapsed
                        ChainableFuture<Long> interval = ChainableFuture.produceAsync(EventDrivenActions.Interval::current);
                        interval.thenAcceptUI(value -> {
                            Entity e = Objects.requireNonNull(getItem(position));
                            long time = System.currentTimeMillis() - e.mLastActionTime;
                            if (value - time <= 0L) {
                                view.findViewById(R.id.ready).setVisibility(View.VISIBLE);
                            }
                        });
                        // Cancels the lookup started by an earlier APP_START bind so its callback
                        // does not run.
                        ChainableFuture<Long> state = this.mEventAppStartInterval.getAndSet(interval);
                        if (state != null) {
                            state.cancel(true);
                        }
                        break;
                    case IGNITION_ON:
                        view.findViewById(R.id.mark_type_ignition).setVisibility(View.VISIBLE);
                        view.findViewById(R.id.mark_type_app_start).setVisibility(View.INVISIBLE);
                        view.findViewById(R.id.mark_type_drv_auth).setVisibility(View.INVISIBLE);
                        view.findViewById(R.id.mark_type_departure).setVisibility(View.INVISIBLE);
                        break;
                    case DRIVER_AUTH:
                        view.findViewById(R.id.mark_type_drv_auth).setVisibility(View.VISIBLE);
                        view.findViewById(R.id.mark_type_ignition).setVisibility(View.INVISIBLE);
                        view.findViewById(R.id.mark_type_app_start).setVisibility(View.INVISIBLE);
                        view.findViewById(R.id.mark_type_departure).setVisibility(View.INVISIBLE);
                        break;
                    case DEPARTURE_CONTROL:
                        view.findViewById(R.id.mark_type_departure).setVisibility(View.VISIBLE);
                        view.findViewById(R.id.mark_type_drv_auth).setVisibility(View.INVISIBLE);
                        view.findViewById(R.id.mark_type_ignition).setVisibility(View.INVISIBLE);
                        view.findViewById(R.id.mark_type_app_start).setVisibility(View.INVISIBLE);
                        break;
                }
            } else {
                view.findViewById(R.id.area_actioned).setVisibility(View.GONE);
                view.findViewById(R.id.mark_required).setVisibility(View.GONE);
                view.findViewById(R.id.mark_type).setVisibility(View.GONE);
                view.findViewById(R.id.mark_type_departure).setVisibility(View.GONE);
            }

            // The translation arrives asynchronously. A null, blank or case-insensitively equal
            // result shows the original title and hides the origin line. Otherwise the translated
            // title is shown with the original name beneath it.
            TextView origin = view.findViewById(R.id.text_origin);
            if (entity != null) {
                Localization l = Localization.instance();
                String form_name = entity.mEntry.Title;
                l.translate(form_name).whenCompleteUI((name, e) -> {
                    if (name == null || name.isBlank() || name.equalsIgnoreCase(form_name)) {
                        title.setText(form_name);
                        origin.setVisibility(View.GONE);
                    } else {
                        origin.setVisibility(View.VISIBLE);
                        origin.setText(form_name);
                        title.setText(name);
                    }
                });
            } else {
                origin.setVisibility(View.GONE);
            }

            return view;
        }

        /**
         * Loads the current interval off the UI thread, then opens a summary dialog for the entity
         * captured at tap time. The AtomicReference only carries that entity into the nested
         * lambdas.
         */
        private void onActionAreaClick(int position) {
            Entity entity_onclick = this.getItem(position);
            if (entity_onclick != null && entity_onclick.mEvent != null) {
                AtomicReference<Entity> entity = new AtomicReference<>(entity_onclick);
                ChainableFuture.produceAsync(EventDrivenActions.Interval::current).thenAcceptUI(interval -> {
                    FormsDraftFragment fragment = sureCall(this.mGetContainer);
                    GraphicHelper.ensureActivityBy(fragment);
                    BaseDialog.Builder summary = new BaseDialog.Builder(fragment, R.layout.action_on_event_form_summary).setTitle(R.string.summary).setPositiveButton(android.R.string.ok);
                    // Only app-start bindings get the adjust button. ACTION_NEUTRAL opens the
                    // settings scrolled to the app-start preference.
                    if (entity.get().mEvent == ActionOnEventSetting.Event.APP_START) {
                        summary.setNeutralButton(R.string.adjust);
                    }

                    BaseDialogInline.advance(fragment, 1, summary, (f, b) -> {
                                if (b.step() == BaseDialogInline.Step.CREATE_DIALOG) {
                                    summaryView(f.requireContext(), b.dialog(), interval, entity.get());
                                }

                            },
                            (r, p) -> {
                                // The neutral button, present only for APP_START, opens the
                                // settings activity scrolled to the app-start preference.
                                if (p.action() == BaseDialog.ACTION_NEUTRAL) {
                                    r.startActivity((new Intent(r.requireContext(), SettingsActivity.class)).putExtra("yf.setting.activity.scroll.to", "pref_action_appstart"));
                                }

                            })
                            .showForResult(fragment, 1);
                });
            }
        }

        /**
         * Fills the summary layout: it hides the rows for every event except the bound one, then
         * sets the last run, the last driver, the next activation, and the required and
         * driver-auth answers. Callers pass only entities whose mEvent is set, because a switch on
         * null would throw.
         */
        private static void summaryView(Context context, Dialog dialog, long interval, Entity entity) {
            switch(entity.mEvent) {
                case APP_START:
                    dialog.findViewById(R.id.summary_event_ignition).setVisibility(View.GONE);
                    dialog.findViewById(R.id.mark_type_ignition).setVisibility(View.GONE);
                    dialog.findViewById(R.id.summary_event_drv_auth).setVisibility(View.GONE);
                    dialog.findViewById(R.id.mark_type_drv_auth).setVisibility(View.GONE);
                    dialog.findViewById(R.id.summary_event_departure).setVisibility(View.GONE);
                    dialog.findViewById(R.id.mark_type_departure).setVisibility(View.GONE);
                    break;
                case IGNITION_ON:
                    dialog.findViewById(R.id.summary_event_app_start).setVisibility(View.GONE);
                    dialog.findViewById(R.id.mark_type_app_start).setVisibility(View.GONE);
                    dialog.findViewById(R.id.summary_event_drv_auth).setVisibility(View.GONE);
                    dialog.findViewById(R.id.mark_type_drv_auth).setVisibility(View.GONE);
                    dialog.findViewById(R.id.summary_event_departure).setVisibility(View.GONE);
                    dialog.findViewById(R.id.mark_type_departure).setVisibility(View.GONE);
                    break;
                case DRIVER_AUTH:
                    dialog.findViewById(R.id.summary_event_app_start).setVisibility(View.GONE);
                    dialog.findViewById(R.id.mark_type_app_start).setVisibility(View.GONE);
                    dialog.findViewById(R.id.summary_event_ignition).setVisibility(View.GONE);
                    dialog.findViewById(R.id.mark_type_ignition).setVisibility(View.GONE);
                    dialog.findViewById(R.id.summary_event_departure).setVisibility(View.GONE);
                    dialog.findViewById(R.id.mark_type_departure).setVisibility(View.GONE);
                    break;
                case DEPARTURE_CONTROL:
                    dialog.findViewById(R.id.summary_event_app_start).setVisibility(View.GONE);
                    dialog.findViewById(R.id.mark_type_app_start).setVisibility(View.GONE);
                    dialog.findViewById(R.id.summary_event_ignition).setVisibility(View.GONE);
                    dialog.findViewById(R.id.mark_type_ignition).setVisibility(View.GONE);
                    dialog.findViewById(R.id.summary_event_drv_auth).setVisibility(View.GONE);
                    dialog.findViewById(R.id.mark_type_drv_auth).setVisibility(View.GONE);
            }

            // Unlike the list label, this format also shows the weekday.
            SimpleDateFormat format = new SimpleDateFormat("EEE dd.MM.yy HH:mm", Locale.getDefault());
            format.setTimeZone(TimeZone.getDefault());
            TextView last_run = dialog.findViewById(R.id.summary_last_run);
            if (entity.mLastActionTime == 0L) {
                last_run.setText(R.string.pending);
            } else {
                last_run.setText(format.format(entity.mLastActionTime));
            }

            TextView last_driver = dialog.findViewById(R.id.summary_last_driver);
            if (entity.mLastActionTime == 0L) {
                last_driver.setText(R.string.unknown);
            } else {
                last_driver.setText(entity.mLastActionDriver.getDisplay(false));
            }

            // Reads the clock once, so the remaining time and the printed target time agree.
            TextView next_activation = dialog.findViewById(R.id.summary_next_activation);
            long now = System.currentTimeMillis();
            // remaining time until the next activation
            interval -= now - entity.mLastActionTime;
            String end;
            // The remaining time is shown only for APP_START and only when positive. For example,
            // 5,400,000 ms gives 90 minutes, which is 1 hour with 30 minutes left over, and the
            // hour plural is used with 1. A value of 2,700,000 ms gives 0 hours, so the minute
            // plural is used with 45. Remainders below a minute show 0 minutes.
            if (interval > 0L && entity.mEvent == ActionOnEventSetting.Event.APP_START) {
                long interval_min = interval / 1000L / 60L;
                long interval_hours = interval_min / 60L;
                long interval_right_min = interval_min % 60L;
                int quantity;
                long time;
                if (interval_hours == 0L) {
                    quantity = R.plurals.after_minutes_flex;
                    time = interval_right_min;
                } else {
                    quantity = R.plurals.after_hours_flex;
                    time = interval_hours;
                }

                // The count is cast to int to pick the plural form. The absolute target time is
                // appended in parentheses.
                end = context.getResources().getQuantityString(quantity, (int)time, String.valueOf(time)) + " (" + format.format(now + interval) + ")";
            } else {
                end = context.getString(R.string.action_on_event_summary_deferrals_out);
            }

            next_activation.setText(end);
            // Exactly one of each yes/no pair stays visible, chosen by the required flag and the
            // form's driver-authentication flag.
            if (!entity.mRequired) {
                dialog.findViewById(R.id.summary_yes).setVisibility(View.GONE);
                dialog.findViewById(R.id.mark_required).setVisibility(View.GONE);
            } else {
                dialog.findViewById(R.id.summary_no).setVisibility(View.GONE);
            }

            if (!entity.mEntry.DriverAuthentication) {
                dialog.findViewById(R.id.summary_yes_driver).setVisibility(View.GONE);
                dialog.findViewById(R.id.mark_required_driver).setVisibility(View.GONE);
            } else {
                dialog.findViewById(R.id.summary_no_driver).setVisibility(View.GONE);
            }

        }
    }
    /**
     * One list row. The event, required flag and last-run fields are filled by checkActionSet
     * during sort, and the saved flag is set by sort afterwards.
     */
    private static class Entity {
        private ActionOnEventSetting.Event                      mEvent;
        private boolean                                  mRequired;
        private long                                     mLastActionTime;
        private Driver.Storage                           mLastActionDriver;
        private boolean                                  mTypeAlreadySaved;
        private final CustomDialogTable                        mEntry;

        /**
         * Event and last-run fields start empty. Only the form entry comes from the row, and a
         * JSONException while reading it propagates to addFromDB.
         */
        private Entity(Cursor cursor) throws JSONException {
            this.mEvent = null;
            this.mRequired = false;
            this.mLastActionTime = 0L;
            this.mLastActionDriver = new Driver.Storage();
            this.mTypeAlreadySaved = false;
            this.mEntry = CustomDialogTable.getItem(cursor);
        }

        /**
         * Clears any previous binding, then looks for a SHOW_FORM action whose FORM_ID argument
         * equals this form's title. compareAndSet lets only the first match assign the event, the
         * required flag and the last-run data. Returns whether a binding was found.
         */
        private boolean checkActionSet(ActionOnEventSetting setting, Map<String,Pair<Long,Driver.Storage>> status) throws Throwable {
            this.mEvent = null;
            this.mRequired = false;
            AtomicBoolean assigned = new AtomicBoolean(false);
            setting.getActionAtLeast(ActionOnEventSetting.Event.values()).ifPresent(action -> {
                if (action.second == ActionOnEventSetting.Action.SHOW_FORM
                        && ((String) setting.getArgumentFor(action.first, ActionOnEventSetting.DataArgument.FORM_ID)).equals(this.mEntry.Title)
                        && assigned.compareAndSet(false, true)) {
                    this.mEvent = action.first;
                    this.mRequired = (Boolean) setting.getArgumentFor(action.first, ActionOnEventSetting.DataArgument.FORM_REQUIRED);
                    this.determineSentForm(status);
                }

            });
            return assigned.get();
        }

        /**
         * Copies the newest completed submission's time and driver for this title from the map.
         * Without an entry, the time is 0 and the driver is empty, which the row and summary show
         * as pending or unknown.
         */
        private void determineSentForm(Map<String,Pair<Long,Driver.Storage>> status) {
            long time;
            Driver.Storage driver;
            if (status.containsKey(this.mEntry.Title)) {
                Pair<Long,Driver.Storage> pair = status.get(this.mEntry.Title);
                time = pair.first;
                driver = pair.second;
                this.mLastActionTime = time;
                this.mLastActionDriver = driver;

                // the stored driver key may be a JSON wrapped fallback driver name
                try {
                    // A key that parses as a JSON object with type FALLBACK_DRIVERNAME is replaced
                    // by its value. A key that does not parse as JSON throws and is kept
                    // unchanged.
                    JSONObject obj = new JSONObject(this.mLastActionDriver.Key);
                    if (obj.has("type") && obj.has("value") && obj.getString("type").equals("FALLBACK_DRIVERNAME")) {
                        this.mLastActionDriver.Key = obj.getString("value");
                    }
                } catch (Throwable e) {
                }
            } else {
                this.mLastActionTime = 0L;
                this.mLastActionDriver = new Driver.Storage();
            }

        }

        /**
         * ArrayAdapter uses this title for the initial text of each row.
         */
        @Override
        public String toString() {
            return this.mEntry.Title;
        }
    }
}
