/*
 * Shows an inventory entity's profiles as sections of typed, editable fields, keeps the user's
 * edits across view rebuilds and saved instance state, and sends the changed values to the
 * backend. onCreate restores saved values into mSavedChangedValues and reads the translation
 * setting, which leads to loadInventory. loadInventory rebuilds every section, fills
 * mInventoryData, and stamps the build with a scope number so late translation callbacks from an
 * older build are ignored. Dialog results arrive through onFieldInput. The send menu entry runs
 * preSend and then send, which turns changed fields into JSON, posts them, persists the entity and
 * finishes the activity. Back and home navigation go through canFinish.
 */
package de.belmeza.yellowfleetapp.inventory.ui;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.FragmentActivity;

import de.belmeza.app.libyfapl.ChainableFuture;
import de.belmeza.lib.common.virtual.fun.Executable;
import de.belmeza.lib.common.yfui.GraphicHelper;
import de.belmeza.lib.inventory.Entity;
import de.belmeza.lib.inventory.InvCore;
import de.belmeza.yellowfleetapp.activities.R;
import de.belmeza.yellowfleetapp.core.dialogs.BaseDialog;
import de.belmeza.yellowfleetapp.core.dialogs.BaseDialogInline;
import de.belmeza.yellowfleetapp.core.dialogs.DateTimePicker;
import de.belmeza.yellowfleetapp.core.driver.Driver;
import de.belmeza.yellowfleetapp.core.utils.AppUtils;
import de.belmeza.yellowfleetapp.core.utils.Localization;
import de.belmeza.yellowfleetapp.core.utils.LocalizationUtils;
import de.belmeza.yellowfleetapp.core.utils.YfMenu;
import de.belmeza.yellowfleetapp.inventory.InventoryMessageObserver;
import de.belmeza.yellowfleetapp.inventory.views.InventoryItemBaseView;
import de.belmeza.yellowfleetapp.inventory.views.InventoryItemCheckBoxView;
import de.belmeza.yellowfleetapp.inventory.views.InventoryItemDateTimeView;
import de.belmeza.yellowfleetapp.inventory.views.InventoryItemFloatView;
import de.belmeza.yellowfleetapp.inventory.views.InventoryItemIntegerView;
import de.belmeza.yellowfleetapp.inventory.views.InventoryItemSpinnerView;
import de.belmeza.yellowfleetapp.inventory.views.InventoryItemTextView;
import de.belmeza.yellowfleetapp.logger.Logger;
import de.belmeza.yellowfleetapp.messagequeue.PNAProcessor;
import de.belmeza.yellowfleetapp.ui.BaseActivity;
import de.belmeza.yellowfleetapp.utils.DateTimeUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class InventoryDetailFragment extends InventoryDetailBaseFragment {

    private static final String TAG = "Inventory-DetailViewUI";

    /**
     * Key prefix for saved field values; each key is this prefix plus the entity id, e.g. prefix +
     * "17", and onCreate parses the suffix back into the int 17.
     */
    private static final String SAVED_STATE_VALUE = InventoryDetailFragment.class.getName() + ".changed.";

    /**
     * One holder per rendered profile, in display order; rebuilt on every loadInventory and used
     * for id lookup, change detection and state saving.
     */
    private final List<DataHolder> mInventoryData = new ArrayList<>();
    /**
     * Entity id to string value carried over a rebuild; filled from the bundle or just before
     * views are cleared, consumed field by field in loadInventory, then emptied.
     */
    private final Map<Integer, String> mSavedChangedValues = new HashMap<>();
    /**
     * Executable returned when the back callback is registered; run in onPause and dropped, and
     * onResume registers a fresh one each time.
     */
    private Executable mBackPressHandler = null;

    private boolean mTranslationEnabled = false;
    /**
     * Target language of the active translation, or null when none is active; translation is
     * applied only when this is non-null and mTranslationEnabled is true.
     */
    private LocalizationUtils.Language mCurrentLanguage = null;
    /**
     * Incremented at the start of each loadInventory; async translation results compare their
     * captured value against it and are dropped when a newer build has started.
     */
    private final AtomicLong mScopeCounter = new AtomicLong(0);

    /**
     * Profile uuids whose translation the user switched off by tapping the section header; emptied
     * whenever the language is chosen or translations are reset.
     */
    private final Set<UUID> mTranslatedExcluded = new HashSet<>();


    private void onTranslationStateChanged() {
        // Invalidating the menu makes adjustMenu run again, so the reset and language entries
        // follow the new state.
        requireActivity().invalidateMenu();

        // Reload all inventory data
        if (mCurrentInventory != null) {
            // Reload is skipped while no inventory is set; loadInventory also returns early while
            // the fragment has no view.
            loadInventory(mCurrentInventory);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The menu is driven by a lifecycle observer that uses the CLEAR strategy, routes clicks
        // to yfOptionsItemSelected and lets adjustMenu set visibility.
        getLifecycle().addObserver(new YfMenu(YfMenu.CreateStrategy.CLEAR,
                R.menu.menu_inventory_detail, this::yfOptionsItemSelected, this::adjustMenu));

        // Restore saved state
        mSavedChangedValues.clear();
        if (null != savedInstanceState) {
            for (String key : savedInstanceState.keySet()) {
                // Only keys with the field prefix are taken; the suffix is always an int id
                // because onSaveInstanceState builds it from entity ids.
                if (key.startsWith(SAVED_STATE_VALUE)) {
                    final String value = savedInstanceState.getString(key);
                    // Keys holding a null string are skipped, so such fields fall back to the
                    // entity's raw value.
                    if (value != null) {
                        final int id = Integer.parseInt(key.substring(SAVED_STATE_VALUE.length()));
                        mSavedChangedValues.put(id, value);
                    }
                }
            }
        }

        // Check if translation is enabled.
        fetchTranslationSet();
    }

    private void fetchTranslationSet() {
        // The setting is read asynchronously and handled on the UI thread, where both translation
        // fields are set before the reload they trigger.
        Localization.instance().setting().thenAcceptUI(setting -> {
            GraphicHelper.ensureActivityBy(this);

            mTranslationEnabled = setting.allowed();
            mCurrentLanguage = setting.getTargetIfActive();

            onTranslationStateChanged();
        });
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Update Localization.
        getLifecycle().addObserver(new LocalizationUtils.AutoUpdater(false, this::fetchTranslationSet));
    }

    @Override
    public void onResume() {
        super.onResume();

        // Regist dispatcher for handling back button pressed
        final FragmentActivity activity = requireActivity();
        // Back presses are intercepted only when the host is a BaseActivity.
        if (activity instanceof BaseActivity) {
            // The activity finishes only when there are no changes; otherwise canFinish has
            // already shown the discard dialog.
            mBackPressHandler = ((BaseActivity) activity).addOnBackPressedCallback(() -> {
                if (canFinish()) {
                    requireActivity().finish();
                }
            });
        }
    }

    @Override
    public void onPause() {
        // Any throwable from the handler is swallowed so that super.onPause is still reached.
        try {
            if (mBackPressHandler != null) {
                mBackPressHandler.run();
            }
        } catch (Throwable ignored) {
        }

        mBackPressHandler = null;
        super.onPause();
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);

        // Save changed state in bundle.
        for (DataHolder holder : mInventoryData) {
            // Every field with a non-null current string is saved, changed or not; onCreate
            // restores them all as the displayed values.
            for (CurrentValue cv : holder.details()) {
                if (cv.view().getStringValue() != null) {
                    outState.putString(SAVED_STATE_VALUE + cv.entity().id(), cv.view().getStringValue());
                }
            }
        }
    }

    /**
     * Reset and language entries are both visible only when translation is allowed; the language
     * title is rebuilt from the current target.
     */
    private void adjustMenu(@NonNull Menu menu) {
        // Reset entry.
        menu.findItem(R.id.action_reset).setVisible(mTranslationEnabled);

        // Translation entry.
        var ei = menu.findItem(R.id.action_translation);
        ei.setVisible(mTranslationEnabled);
        if (mTranslationEnabled) {
            ei.setTitle(LocalizationUtils.prepareMenuEntry(requireContext(), mCurrentLanguage));
        }
    }


    /**
     * Returns true for the four handled ids; false lets other menu handlers process the item.
     */
    private boolean yfOptionsItemSelected(@NonNull MenuItem item) {
        if (item.getItemId() == R.id.action_send) {
            preSend();
            return true;
        }
        // Home goes through the same canFinish check as the back press callback.
        if (item.getItemId() == android.R.id.home) {
            if (canFinish()) {
                requireActivity().finish();
            }
            return true;
        }

        if (item.getItemId() == R.id.action_translation) {
            selectLanguage();
            return true;
        }

        if (item.getItemId() == R.id.action_reset) {
            resetLanguage();
            return true;
        }

        return false;
    }


    private void selectLanguage() {
        // The callback receives the fragment and the new language setting; exclusions are cleared
        // so every profile is translated into the new target, then the view is reloaded.
        LocalizationUtils.selectTargetLanguageWithUI(this, (fragment, ls) -> {
            final var vm = fragment;
            vm.mCurrentLanguage = ls.getTargetIfActive();
            vm.mTranslatedExcluded.clear();
            vm.onTranslationStateChanged();
        });
    }


    private void resetLanguage() {
        // After reset, the setting is read again because both the allowed flag and the target may
        // have changed.
        LocalizationUtils.resetAllTranslations(this, fragment -> {
            Localization.instance().setting().thenAcceptUI(setting -> {
                final var vm = fragment;
                vm.mTranslationEnabled = setting.allowed();
                vm.mCurrentLanguage = setting.getTargetIfActive();
                vm.mTranslatedExcluded.clear();
                vm.onTranslationStateChanged();
            });

        });

    }


    /**
     * Rebuilds all sections for item from scratch: snapshots current values, clears views and
     * holders, creates a header and a table of typed field views per profile, and starts async
     * translations bound to this build's scope. Each field shows a restored edit when one exists,
     * otherwise the entity's raw value.
     */
    @Override
    protected void loadInventory(Entity item) {
        Logger.get().d(TAG, "loadInventory() " + item);

        // Without a view nothing is rebuilt, and mSavedChangedValues keeps whatever it holds for
        // the next call.
        if (getView() == null) {
            return;
        }

        // Update scope counter.
        final long scope = mScopeCounter.incrementAndGet();

        // Save all changed values to temporary map as restore store
        for (DataHolder holder : mInventoryData) {
            for (CurrentValue cv : holder.details()) {
                if (cv.view().getStringValue() != null) {
                    mSavedChangedValues.put(cv.entity().id(), cv.view().getStringValue());
                }
            }
        }

        LinearLayout linearContainer = getView().findViewById(R.id.linearContainer);
        linearContainer.removeAllViews();

        // Holders are cleared together with the views so lookups never reach a removed view.
        mInventoryData.clear();

        // Iterate all profiles
        for (Entity.Profile profile : item.profiles()) {
            DataHolder holder = new DataHolder(profile.id(), profile.uuid(), profile.title(), new ArrayList<>());

            // Create section header.
            View vw = View.inflate(requireContext(), R.layout.list_item_section_with_translation, null);
            final TextView profileTitle = vw.findViewById(android.R.id.text1);
            final String title = profile.title();
            profileTitle.setText(title);
            var profileExclude = vw.findViewById(R.id.translated);

            // Has entry a translation?
            final boolean isTranslatable;
            // Headers are translatable only when translation is allowed and a target language is
            // active.
            if (mTranslationEnabled && mCurrentLanguage != null) {
                // Store id.
                var id = profile.uuid();

                // Set click listener for profile translation.
                vw.setOnClickListener(v -> {
                    if (!mTranslatedExcluded.remove(id)) {
                        mTranslatedExcluded.add(id);
                    }

                    // The rebuild is scheduled through runAsyncUI instead of running inside the
                    // click handler.
                    ChainableFuture.runAsyncUI(() -> loadInventory(item));
                });

                // Do we need translation?
                final boolean excluded = mTranslatedExcluded.contains(id);
                isTranslatable = !excluded;
                if (!excluded) {
                    // Lets go and translation it.
                    Localization.instance().translate(title).thenAcceptUI(translation -> {
                        GraphicHelper.ensureActivityBy(this);

                        // Avoid invoke scope if not equal to last execution.
                        if (translation == null
                                || translation.equals(title)
                                || scope != mScopeCounter.get()) {
                            return;
                        }

                        // Update translation.
                        profileTitle.setText(translation);
                    });
                }

                // The translated marker shows only for profiles that are being translated.
                profileExclude.setVisibility(excluded ? View.GONE : View.VISIBLE);
            } else {
                profileExclude.setVisibility(View.GONE);
                // Clearing the listener makes the header inert while translation is off.
                vw.setOnClickListener(null);
                isTranslatable = false;
            }

            linearContainer.addView(vw);

            // One table per profile: column 1 stretches to fill the width, and dividers are drawn
            // between rows.
            TableLayout tl = new TableLayout(getActivity());
            final LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            tl.setLayoutParams(params);
            tl.setColumnStretchable(1, true);
            tl.setDividerDrawable(ResourcesCompat.getDrawable(requireActivity().getResources(), R.drawable.divider, requireActivity().getTheme()));
            tl.setShowDividers(TableLayout.SHOW_DIVIDER_MIDDLE);


            for (Entity.ProfileDetailValue entity : profile.allValues()) {
                // Picks the view class from the value type; FLOAT views also get the entity's
                // digital format and ENUM views get their choices from the default raw value.
                InventoryItemBaseView view = switch (entity.type()) {
                    case FLOAT -> {
                        var iview = new InventoryItemFloatView(this, entity.id());
                        iview.setFormat(entity.digitalFormat());
                        yield iview;
                    }
                    case INTEGER -> new InventoryItemIntegerView(this, entity.id());
                    case DATE -> new InventoryItemDateTimeView(this, DateTimePicker.Type.DATE, entity.id());
                    case DATE_TIME -> new InventoryItemDateTimeView(this, DateTimePicker.Type.DATETIME, entity.id());
                    case TIME -> new InventoryItemDateTimeView(this, DateTimePicker.Type.TIME, entity.id());
                    case BOOLEAN -> new InventoryItemCheckBoxView(this, entity.id());
                    case TEXT -> new InventoryItemTextView(this, entity.id());
                    case ENUM -> {
                        var iview = new InventoryItemSpinnerView(this, entity.id());
                        iview.setItems(entity.defaultRawValue());
                        yield iview;
                    }

                    // Unknown types are logged and yield null, so the field is skipped below and
                    // never enters the holder.
                    default -> {
                        Logger.get().w(TAG, "loadInventory() Unknown data type (" + entity.type() + ")");
                        yield null;
                    }
                };

                if (view == null) {
                    continue;
                }

                // Update title.
                final var originalTitle = entity.title();
                view.setTitle(originalTitle);

                // Field titles are translated only when their profile header is, i.e. the profile
                // is not excluded.
                if (isTranslatable) {
                    // Translate item title.
                    Localization.instance().translate(originalTitle).thenAcceptUI(translation -> {
                        GraphicHelper.ensureActivityBy(this);

                        // Avoid invoke scope if not equal to last execution.
                        if (translation == null
                                || translation.equals(originalTitle)
                                || scope != mScopeCounter.get()) {
                            return;
                        }

                        // Update translation.
                        view.setTitle(translation);
                    });
                }

                // Non-editable entities give locked views.
                view.setLocked(!entity.editable());

                // Store original value.
                view.setStringValueOriginal(entity.rawValue());

                // Try to restore saved value.
                String restoredValue = mSavedChangedValues.remove(entity.id());
                if (restoredValue == null) {
                    restoredValue = entity.rawValue();
                }
                view.setStringValue(restoredValue);

                tl.addView(view);

                // Save inventory data.
                holder.details().add(new CurrentValue(entity, view));

            }

            linearContainer.addView(tl);
            mInventoryData.add(holder);
        }

        // All entries should be restored then remove all obsolete entries.
        mSavedChangedValues.clear();
    }


    /**
     * Method called for each field result.
     *
     * @param id   Entity identification number
     * @param type Something done by user.
     */
    public void onFieldInput(int id, @NonNull BaseDialogInline.Result type) {
        // Results for an id with no rendered field are ignored.
        InventoryItemBaseView<?> view = findInventoryItemView(id);
        if (view == null) {
            return;
        }

        // ACTION_POSITIVE and ACTION_INPUT take the dialog content, and ACTION_NEUTRAL restores
        // the field. Any other action leaves the field unchanged.
        if (type.action() == BaseDialog.ACTION_POSITIVE || type.action() == BaseDialog.ACTION_INPUT) {
            view.setStringValue(type.content());
        } else if (type.action() == BaseDialog.ACTION_NEUTRAL) {
            view.resetValue();
        }
    }


    /**
     * Text overload: blank input, including only whitespace, resets the field; anything else
     * becomes its value.
     */
    public void onFieldInput(int id, @NonNull String input) {
        InventoryItemBaseView<?> view = findInventoryItemView(id);
        if (view == null) {
            return;
        }

        if (input.isBlank()) {
            view.resetValue();
        } else {
            view.setStringValue(input);
        }
    }

    /**
     * Linear search over all profiles; returns the first field with the id, or null when none
     * matches.
     */
    private InventoryItemBaseView<?> findInventoryItemView(int id) {
        for (DataHolder holder : mInventoryData) {
            for (CurrentValue cv : holder.details()) {
                if (cv.entity().id() == id) {
                    return cv.view();
                }
            }
        }

        return null;
    }

    /**
     * Checks in order: a driver must be selected, at least one field must be changed, and an
     * earlier send still recorded as not synced needs confirmation.
     */
    private void preSend() {
        Logger.get().d(TAG, "preSend() SourceType: " + mInventorySourceType + " SourceId: " + mInventorySourceId);

        // Driver selected?
        if (Driver.get().noDriver()) {
            AppUtils.toast(R.string.driver_required_message, true);
            return;
        }

        // Any changes?
        if (!hasChanges()) {
            AppUtils.toast(R.string.no_changes_to_send, false);
            return;
        }

        // Check that inventory is not send already.
        long recordedTime = InventoryMessageObserver.instance().isItemSynced(mCurrentInventory.uuid(), mCurrentInventory.dbVersion());
        // A positive time means a send for this inventory uuid and dbVersion is still recorded as
        // not synced. The dialog lets the user send again; only ACTION_POSITIVE does.
        if (recordedTime > 0) {
            // Dialog result code 1; the callback receives the fragment and sends only on the
            // positive button, while cancel leaves everything as is.
            BaseDialogInline.advance(this, 1, new BaseDialog.Builder(this)
                    .setTitle(requireActivity().getTitle().toString())
                    .setMessage(getString(R.string.inventory_not_synced_yet, DateTimeUtils.toShortDateShortTimeString(recordedTime)))
                    .setAutoClose(false)
                    .setBlockNfc(true)
                    .setCancelable(false)
                    .setPositiveButton(R.string.just_send)
                    .setNegativeButton(android.R.string.cancel),
                    (vm, result) -> {
                        if (result.action() == BaseDialog.ACTION_POSITIVE) {
                            vm.send();
                        }
                    }
            ).showForResult(1);

            return;
        }

        send();
    }

    /**
     * Sends only when gathering succeeded; a null result means an exception was logged and nothing
     * is posted.
     */
    private void send() {
        Logger.get().d(TAG, "send()");

        JSONArray jsonChanges = gatherAndSetChanges();
        if (jsonChanges == null) {
            return;
        }

        // Send changes to backend
        PNAProcessor.number(863)
                .addValues(
                        mCurrentInventory.uuid().toString(),
                        mCurrentInventory.dbVersion(),
                        jsonChanges.toString(),
                        mInventorySourceType.toDB(),
                        mInventorySourceId)
                .requireGps()
                .handleExt()
                .thenAcceptUI(resp -> {
                    // On success the cached entity values are updated from the sent JSON, saved in
                    // the background, and the activity closes.
                    AppUtils.toast(R.string.inventory_changes_will_be_sent, true);

                    // Update all profileValues.
                    updateChangedProfileValues(jsonChanges);

                    // Save changed inventory profile values.
                    saveInventoryProfileValues();

                    // Close activity.
                    requireActivity().finish();
                })
                .whenCompleteUI(Logger.onFailedResult(TAG, "send() failed", throwable -> BaseDialogInline.advance(this, 1,
                                new BaseDialog.Builder(this)
                                        .setTitle(requireActivity().getTitle().toString())
                                        .setMessage(R.string.inventory_saving_error)
                                        .setPositiveButton(android.R.string.ok)
                                        .setCancelable(false)
                                        .setBlockNfc(true),
                                (vm, result) -> vm.requireActivity().finish()
                        ).showForResult(1)
                        )
                );
    }

    /**
     * Builds [{"id": profileId, "details": [{"id": entityId, "value": text}]}] from changed fields
     * only, and writes each sent value into its entity. A profile with no changed field is left
     * out. Any throwable is logged and gives null.
     */
    private JSONArray gatherAndSetChanges() {
        try {
            JSONArray root = new JSONArray();

            // Create changes to JSON object.
            for (DataHolder holder : mInventoryData) {
                JSONArray details = new JSONArray();

                for (CurrentValue detail : holder.details()) {
                    InventoryItemBaseView<?> view = detail.view();

                    if (view.isChanged()) {
                        // Collect data.
                        String value = view.getStringValue();
                        details.put(new JSONObject()
                                .put("id", detail.entity().id())
                                .put("value", value));

                        // Save changes to item.
                        detail.entity().rawValue(value);

                        Logger.get().d(TAG, "gatherAndSetChanges() " + "Id: " + detail.entity().id() + " Title: " + detail.entity().title() + " Value: " + value);
                    }
                }

                // Add row when any entry.
                if (details.length() > 0) {
                    root.put(new JSONObject()
                            .put("id", holder.profileId())
                            .put("details", details)
                    );
                }
            }

            return root;

        } catch (Throwable e) {
            Logger.get().a(TAG, "gatherAndSetChanges() failed", e);
            return null;
        }
    }

    /**
     * Asks before discarding edits; OK finishes the activity, while cancel keeps the screen open.
     */
    public void showCloseRequestDialog() {
        BaseDialogInline.advance(this, 1, new BaseDialog.Builder(this)
                .setTitle(requireActivity().getTitle().toString())
                .setMessage(R.string.cancel_recording)
                .setCancelable(false)
                .setBlockNfc(true)
                .setNegativeButton(android.R.string.cancel)
                .setPositiveButton(android.R.string.ok),
                (vm, result) -> {
                    if (result.action() == BaseDialog.ACTION_POSITIVE) {
                        vm.requireActivity().finish();
                    }
                }
        ).showForResult(1);
    }


    /**
     * True as soon as one field reports a change; false when no profiles are loaded.
     */
    private boolean hasChanges() {
        for (DataHolder holder : mInventoryData) {
            for (CurrentValue det : holder.details()) {
                final InventoryItemBaseView<?> view = det.view();
                if (view.isChanged()) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Matches each change to a profile of mCurrentInventory by id, then each detail to a value by
     * id, and sets its raw value. Ids without a match are ignored, and a missing key throws
     * JSONException.
     */
    private void updateChangedProfileValues(@NonNull JSONArray changes) throws JSONException {
        // Iterate profiles.
        for (int i = 0; i < changes.length(); i++) {
            final JSONObject change = changes.getJSONObject(i);
            for (Entity.Profile profile : mCurrentInventory.profiles()) {
                if (change.getInt("id") != profile.id()) {
                    continue;
                }

                // Iterate across details.
                final JSONArray details = change.getJSONArray("details");
                for (int j = 0; j < details.length(); j++) {
                    final JSONObject detail = details.getJSONObject(j);
                    for (Entity.ProfileDetailValue value : profile.allValues()) {
                        if (detail.getInt("id") != value.id()) {
                            continue;
                        }

                        value.rawValue(detail.getString("value"));
                        break;
                    }
                }

                break;
            }
        }
    }

    private void saveInventoryProfileValues() {
        // Save all changes.
        ChainableFuture.runAsync(() -> InvCore.storage_saveInventory(mCurrentInventory));
    }


    /**
     * Has a side effect: when changes exist, it shows the discard dialog and returns false, so the
     * caller does not finish.
     */
    private boolean canFinish() {
        final boolean hasChanges = hasChanges();
        if (hasChanges) {
            showCloseRequestDialog();
        }

        return !hasChanges;
    }


    /**
     * Pairs a profile detail with the view that edits it; the entity id is the key for lookup,
     * saving and JSON.
     */
    private record CurrentValue(Entity.ProfileDetailValue entity,
                                InventoryItemBaseView<?> view) {
    }


    /**
     * profileId becomes the "id" of a profile entry in the sent JSON; details holds the fields in
     * table order.
     */
    private record DataHolder(int profileId, UUID profile, String profileTitle,
                              List<CurrentValue> details) {
    }

}
