/*
 * Builds the working-time settings screen. The activity hosts one preference fragment that loads
 * its entries from an XML resource. The fragment removes or hides entries depending on terminal
 * mode, connection type, device, module count and build flavor, and fills summaries from
 * asynchronous queries for cost-center booking, location approval and guide state. Clicks are
 * dispatched by preference key in onPreferenceTreeClick, and changed shared preferences reach
 * onSharedPreferenceChanged only between onResume and onPause. The convoy and
 * non-configuration-change flags survive recreation through the saved state and go back to the
 * caller as result extras on back, while a Flow subscription made in onCreate and released in
 * onDestroy refreshes the automatic-restart entries.
 */
package de.belmeza.yellowfleetapp.worktime.ui;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.view.MenuItem;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;
import androidx.preference.SwitchPreference;

import de.belmeza.api.ApiUtils;
import de.belmeza.app.libyfapl.ChainableFuture;
import de.belmeza.app.libyfapl.Flow;
import de.belmeza.app.libyfapl.FlowEvent;
import de.belmeza.auth.AuthenticationDialogs;
import de.belmeza.auth.YfBiometric;
import de.belmeza.lib.common.virtual.fun.Consumer;
import de.belmeza.lib.common.yfui.GraphicHelper;
import de.belmeza.lib.common.yfui.TextManipulation;
import de.belmeza.yellowfleetapp.activities.BuildConfig;
import de.belmeza.yellowfleetapp.activities.R;
import de.belmeza.yellowfleetapp.app.YellowFleetApp;
import de.belmeza.yellowfleetapp.configuration.ConfigurationManager;
import de.belmeza.yellowfleetapp.core.config.MainUIConfigurator;
import de.belmeza.yellowfleetapp.core.device.CarProperties;
import de.belmeza.yellowfleetapp.core.device.Device;
import de.belmeza.yellowfleetapp.core.dialogs.BaseDialog;
import de.belmeza.yellowfleetapp.core.dialogs.BaseDialogInline;
import de.belmeza.yellowfleetapp.core.dialogs.DateTimePicker;
import de.belmeza.yellowfleetapp.core.gps.Gps;
import de.belmeza.yellowfleetapp.core.module.ModuleManager;
import de.belmeza.yellowfleetapp.core.ui.GUIEstablishTCPConnection;
import de.belmeza.yellowfleetapp.core.ui.utils.CommonDialog;
import de.belmeza.yellowfleetapp.core.ui.utils.Contracts;
import de.belmeza.yellowfleetapp.core.ui.utils.Guide;
import de.belmeza.yellowfleetapp.core.utils.AppUtils;
import de.belmeza.yellowfleetapp.core.utils.Permissions;
import de.belmeza.yellowfleetapp.core.utils.YfMenu;
import de.belmeza.yellowfleetapp.logger.Logger;
import de.belmeza.yellowfleetapp.ui.BaseActivity;
import de.belmeza.yellowfleetapp.ui.ConnectionSettingsActivity;
import de.belmeza.yellowfleetapp.ui.InformationActivity;
import de.belmeza.yellowfleetapp.ui.SupportActivity;
import de.belmeza.yellowfleetapp.utils.RebootService;
import de.belmeza.yellowfleetapp.views.CustomSwitchPreference;
import de.belmeza.yellowfleetapp.worktime.Utils;
import de.belmeza.yellowfleetapp.worktime.convoy.ConvoyManager;
import de.belmeza.yellowfleetapp.worktime.model.FlowHolder;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;

/** Handles preferences used on this app */
public class SettingsSurface extends BaseActivity {
    /**
     * Preference keys that must match the keys in the preference XML; the "MISCELLANEUOS" option
     * is the entry that starts a TCP connection, and both reset-guide keys control the visibility
     * of a guide reset entry.
     */
    public static final String PREF_CATEGORY_MISCELLANEUOS = "pref_wt_miscellaneous";
    public static final String PREF_OPTION_MISCELLANEUOS = "pref_establish_tcp_connection";
    public static final String PREF_OPTION_CONVOY = "pref_worktime_convoy";
    public static final String PREF_OPTION_CONVOY_RESET_GUIDE = "pref_worktime_convoy_reset_guide";
    public static final String PREF_OPTION_WT_RESET_GUIDE = "pref_guide_reset";

    /**
     * On first creation the model class is read from the launching intent and the fragment is
     * installed; requireNonNull makes a missing extra fail here rather than later.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.setContentView(R.layout.activity_container);

        if (this.getSupportActionBar() != null)
            this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // After recreation the fragment manager restores the fragment itself, so replacing it
        // again would only discard the restored state.
        if (null == savedInstanceState) {
            var modelType = (Class<? extends FlowHolder>) this.getIntent().getSerializableExtra(MainSurface.ARG_WORKING_TIME_MODEL_CLASS);
            this.getSupportFragmentManager().beginTransaction().replace(R.id.fragmentXml, new SettingsUI(Objects.requireNonNull(modelType))).commit();
        }
    }

    /** Formal UI class for Settings */
    public static class SettingsUI extends PreferenceFragmentCompat implements SharedPreferences.OnSharedPreferenceChangeListener {
        /**
         * Tag for all log output of the fragment.
         */
        public static final String TAG = "WorkingTime_UI_Settings";

        /**
         * Keys used both in the saved instance state and in the result intent; prefixing them with
         * the class name keeps them distinct from other extras.
         */
        static final String ARG_CONVOY_CHANGED = SettingsUI.class.getName() + ".convoy.changed";
        static final String ARG_NON_CONFIG_CHANGED = SettingsUI.class.getName() + ".non.config.changed";

        /** New interface for launching the ui with the menu for permission of location.
         *  When user returns, the state is updated and the UI is adjusted. */
        private final @NonNull Contracts.Registration<Intent, ActivityResult> mOpenPermissions = new Contracts.Registration<>(ActivityResultContracts.StartActivityForResult::new, result -> this.onLocationApprovalChange(false));

        /** Activity-for-result interface for when location approval modification is requested by user
         *  When user returns, the state is updated and the UI is adjusted. */
        private final @NonNull Contracts.Registration<String, Boolean> mPermissionLauncher = new Contracts.Registration<>(ActivityResultContracts.RequestPermission::new, result -> this.onLocationApprovalChange(false));

        /** Trace the start of the permission launcher to handle the click for the second time */
        private final @NonNull AtomicBoolean mPermissionLauncherStarted = new AtomicBoolean(false);

        /** The main behaviour for options menu */
        private final @NonNull YfMenu mOptionsMenu = new YfMenu(YfMenu.CreateStrategy.EXPAND, (m, i) -> {
        }, this::yfOptionsItemSelected);

        /** The flag indicating if the convoy setting has been modified by the user */
        private boolean mConvoyChanged = false;

        /** Flag indicating if the location menu is active for selection */
        private boolean mLocationMenuActive = false;

        /** Flow for reboot service */
        private long mFlow = 0;

        /** The flag indicating if the fragment has been stopped without a configuration change, see {@link Activity#isChangingConfigurations()}. */
        private boolean mNonConfigChanged = false;

        /** Interface for launching the ui as entry point for the system settings of biometric */
        private final Contracts.Registration<Intent, ActivityResult> mOpenBiometricSetting = new Contracts.Registration<>(ActivityResultContracts.StartActivityForResult::new, result -> {
        });

        /** The id for the Color.Highlight */
        private int mColorHighlight;

        /** Reentry counter for handling of {@link #handleConvoyChange(SharedPreferences, String)} */
        private int mReentry = 0;

        /** Mandatory default constructor */
        public SettingsUI() {
        }

        /** Really created constructor */
        private SettingsUI(@NonNull Class<? extends FlowHolder> modelType) {
            this();
            // The model class goes into the arguments, so the fragment still carries it when the
            // system recreates it through the empty constructor.
            Bundle args = new Bundle();
            args.putSerializable(MainSurface.ARG_WORKING_TIME_MODEL_CLASS, modelType);
            this.setArguments(args);
        }

        /**
         * Simple wrapper to call onPreference on the given element and print out properly error, if no preference was found
         *
         * @param key      The key, that should be found
         * @param callback The callback, that should be called, as soon the preference was found
         * @param <T>      The class matching the given key
         */
        @SuppressWarnings("unchecked")
        private <T extends Preference> void sureFindPreference(@NonNull CharSequence key, @NonNull Consumer<T> callback) {
            // Looks the key up in the loaded hierarchy and hands it to the callback cast to T. A
            // wrong T shows up as a ClassCastException inside the try and, like any other
            // exception from the callback, is only logged. A missing key is logged as well, so
            // callers never see a failure.
            Preference elem = this.findPreference(key);
            if (null != elem) {
                try {
                    callback.consume((T) elem);
                } catch (Throwable e) {
                    Logger.get().e(TAG, "sureFindPreference()", e);
                }
            } else {
                Logger.get().a(TAG, "sureFindPreference(): findPreference returns null by " + key);
            }
        }

        /**
         * Attaches the menu and the launcher registrations as lifecycle observers before onCreate
         * runs; the two location launchers are registered only outside terminal mode, matching
         * onLocationApprovalChange and adjustLocationApproval, which also do nothing in terminal
         * mode.
         */
        @Override
        public void onAttach(@NonNull Context context) {
            super.onAttach(context);

            var lifecycle = this.getLifecycle();
            lifecycle.addObserver(this.mOptionsMenu);

            if (!MainUIConfigurator.instance().isTerminal()) {
                lifecycle.addObserver(this.mOpenPermissions);
                lifecycle.addObserver(this.mPermissionLauncher);
            }
            lifecycle.addObserver(this.mOpenBiometricSetting);
        }

        /**
         * Left empty because the hierarchy is added in onCreate through
         * addPreferencesFromResource.
         */
        @Override
        public void onCreatePreferences(@Nullable Bundle sis, @Nullable String rootKey) {

        }

        @Override
        public void onCreate(@Nullable Bundle sis) {
            super.onCreate(sis);

            // Back presses in the host activity route to onBackPressed, so the result extras are
            // set before finishing; other hosts get no such callback.
            var activity = this.requireActivity();
            if (activity instanceof BaseActivity) {
                ((BaseActivity) activity).addOnBackPressedCallback(this::onBackPressed);
            }

            // Resolves the themed solid color to a resource id, falling back to the highlight
            // color, for use in the location approval dialog; the try block closes the typed
            // array.
            try (var stl = this.requireActivity().obtainStyledAttributes(new int[]{R.attr.yfSolidColor})) {
                this.mColorHighlight = stl.getResourceId(0, R.color.highlight);
            }

            // Confirmation state is initialized only on a fresh start, not when restoring.
            if (null == sis) {
                ConfigurationManager.Worktime.confirmationInit(() -> false);
            }

            // Must precede every lookup below, since sureFindPreference searches only the
            // hierarchy loaded here.
            this.addPreferencesFromResource(R.xml.pref_working_time_settings);
            // Both flags start false on a fresh start and come back from the saved state
            // otherwise.
            this.mConvoyChanged = null != sis && sis.getBoolean(ARG_CONVOY_CHANGED);
            this.mNonConfigChanged = null != sis && sis.getBoolean(ARG_NON_CONFIG_CHANGED);
            var isTerminal = MainUIConfigurator.instance().isTerminal();

            // The TCP connection entry is removed for every connection type other than EXTERNAL.
            if (ConfigurationManager.Connection.getConnection().ConnectionType != ConfigurationManager.Connection.Type.EXTERNAL)
                this.sureFindPreference(PREF_CATEGORY_MISCELLANEUOS, (PreferenceCategory v) -> this.sureFindPreference(PREF_OPTION_MISCELLANEUOS, (Preference u) -> v.removePreference(u)));

            // Convoy is offered only outside terminal mode and on devices that pass the device
            // check; otherwise the whole convoy category is removed.
            var enableConvoy = !isTerminal && (!Device.get().isGarmin() || Device.get().Series() >= 790);
            if (!enableConvoy) {
                sureFindPreference("pref_wt_convoy", (PreferenceCategory v) -> this.getPreferenceScreen().removePreference(v));
            } else {
                this.sureFindPreference(PREF_OPTION_CONVOY, (Preference p) -> {
                    // convoy is not available for a single module with automatic login
                    boolean enabled = !ModuleManager.get().isSingleModule() || !ConfigurationManager.Worktime.isAutoLogin();
                    // The explanatory summary is set only when the entry is disabled; an enabled
                    // entry keeps its XML summary.
                    p.setEnabled(enabled);
                    if (!enabled) {
                        p.setSummary(R.string.convoy_disabled_registered_person);
                    }
                });
            }

            boolean isSingleModule = ModuleManager.get().isSingleModule();
            if (enableConvoy) {
                // Read from the app-wide default preferences, the same store the convoy switch
                // writes to.
                boolean convoyIsEnabled = PreferenceManager.getDefaultSharedPreferences(YellowFleetApp.getAppContext()).getBoolean(PREF_OPTION_CONVOY, false);
                // The convoy guide reset entry starts hidden and becomes visible only while convoy
                // is on and after the guide has loaded and reports that it can be reset.
                this.sureFindPreference(PREF_OPTION_CONVOY_RESET_GUIDE, (Preference p) -> p.setVisible(false));
                if (convoyIsEnabled) {
                    // With convoy active, the entry for not waiting for responses is removed;
                    // terminal mode removes it too, below.
                    this.sureFindPreference("pref_wt_display", (PreferenceCategory v) -> this.sureFindPreference("pref_wt_do_not_wait_for_responses", (Preference u) -> v.removePreference(u)));

                    Guide.instance(Guide.Area.CONVOY).waitForLoading().thenAcceptUI(guide -> {
                        // As in the other asynchronous callbacks here, the fragment's activity is
                        // checked before the preferences are touched.
                        GraphicHelper.ensureActivityBy(this);
                        this.sureFindPreference(PREF_OPTION_CONVOY_RESET_GUIDE, (Preference p) -> p.setVisible(guide.isSuitableToReset()));
                    });
                }
            } else if (isTerminal) {
                this.sureFindPreference("pref_wt_display", (PreferenceCategory v) -> this.sureFindPreference("pref_wt_do_not_wait_for_responses", (Preference u) -> v.removePreference(u)));
            }

            // Same pattern for the working-time guide: hidden at once, shown after loading if it
            // can be reset.
            this.sureFindPreference(PREF_OPTION_WT_RESET_GUIDE, (Preference p) -> {
                p.setVisible(false);

                Guide.instance(Guide.Area.WORK_TIME).waitForLoading().thenAcceptUI(guide -> {
                    GraphicHelper.ensureActivityBy(this);
                    this.sureFindPreference(PREF_OPTION_WT_RESET_GUIDE, (Preference a) -> a.setVisible(guide.isSuitableToReset()));
                });
            });

            // The numeric key type entry is shown only in terminal or single-module mode, with a
            // summary matching the current input type.
            this.sureFindPreference("pref_worktime_numeric_key_type", (Preference p) -> {
                p.setSummary(ConfigurationManager.Worktime.isNumericKeyInput() ? R.string.numeric_key_type_hint_numeric : R.string.numeric_key_type_hint_text);
                p.setVisible(isTerminal || isSingleModule);
            });

            if (isTerminal || isSingleModule)
                this.sureFindPreference("pref_wt_display", (PreferenceCategory v) -> this.sureFindPreference("pref_worktime_leave_to_main_ui", (Preference u) -> v.removePreference(u)));

            // The light theme entry survives only with a single module, outside terminal mode and
            // in a build flavor other than the one compared here.
            if (isTerminal || !isSingleModule || BuildConfig.FLAVOR.equals(YellowFleetApp.FLAVOR_VOLVO))
                this.sureFindPreference("pref_wt_display", (PreferenceCategory v) -> this.sureFindPreference("pref_light_theme_set", (Preference u) -> v.removePreference(u)));

            // Outside terminal mode, only the biometric lock entry is removed, and only when
            // biometrics are unavailable; in terminal mode the whole critical category is hidden.
            if (!isTerminal) {
                if (!YfBiometric.isAvailable())
                    this.sureFindPreference("pref_critical", (PreferenceCategory v) -> this.sureFindPreference("pref_lock_screen_biometric", (Preference u) -> v.removePreference(u)));
            } else this.sureFindPreference("pref_critical", (PreferenceCategory v) -> v.setVisible(false));

            // Queries the booking mode without cost center, bypassing the cache, and unwraps any
            // error to its root cause. A NotAvailableError means the car properties cannot decide,
            // so the user may choose (CUSTOM) and loading still counts as successful. Any other
            // error forces ALWAYS_OFF and marks loading as failed. The location approval is
            // refreshed after this result, so both summaries change together.
            Utils.bookWithoutCostCenter(ApiUtils.CacheDefines.FORCED).whenCompleteUI((b, e) -> {
                GraphicHelper.ensureActivityBy(this);
                boolean succeeded = true;
                if (null != e) {

                    while (null != e.getCause())
                        e = e.getCause();

                    if (e instanceof CarProperties.NotAvailableError) {
                        b = Utils.WithoutCCState.CUSTOM;
                    } else {
                        b = Utils.WithoutCCState.ALWAYS_OFF;
                        succeeded = false;
                    }
                }
                this.adjustBookingWithoutCc((Utils.WithoutCCState) b, succeeded);
                this.adjustLocationApproval(true);
            });

            this.adjustDeviceNames();

            // The subscription id is kept so onDestroy can unsubscribe; each toggle of the reboot
            // service re-reads the restart entries.
            this.mFlow = Flow.instance().subscribe(FlowEvent.REBOOT_SERVICE_TOGGLED, flowEvent -> this.checkRebootPreferences());
        }

        @Override
        public void onDestroy() {
            // Unsubscribing here pairs with the subscribe in onCreate, so events no longer reach a
            // destroyed fragment.
            Flow.instance().unsubscribe(this.mFlow);
            this.mFlow = 0;
            super.onDestroy();
        }

        private void adjustDeviceNames() {
            // An empty stored device name shows the hint to tap for information instead.
            var sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this.requireContext());
            var deviceDisplay = sharedPreferences.getString("pref_device_display", "");
            this.sureFindPreference("pref_device", (Preference p) -> {
                if (deviceDisplay.isEmpty()) p.setSummary(R.string.device_info_click_to_get_information);
                else p.setSummary(deviceDisplay);
            });
        }

        /**
         * Adjusts the enabled and checked state of the preference for booking without a cost center
         * and the summary of the preference for reloading the car properties.
         *
         * @param bookWithoutCC The enum indicating mode. Only in custom mode the preference can be changed by the user.
         * @param extOk         If the car properties were loaded successfully
         */
        private void adjustBookingWithoutCc(@NonNull Utils.WithoutCCState bookWithoutCC, boolean extOk) {
            // checked is -1 for CUSTOM, which leaves the switch as the user set it, 1 for
            // ALWAYS_ON and 0 otherwise. For example, ALWAYS_OFF disables the switch, unchecks it
            // and stores false in the configuration, so the stored setting follows the forced
            // mode.
            boolean isCustom = bookWithoutCC == Utils.WithoutCCState.CUSTOM;
            final int checked = Utils.WithoutCCState.CUSTOM == bookWithoutCC ? -1 : Utils.WithoutCCState.ALWAYS_ON == bookWithoutCC ? 1 : 0;

            this.sureFindPreference("pref_show_book_wo_cc", (SwitchPreference p) -> {
                p.setEnabled(isCustom);
                if (!isCustom) p.setSummary(R.string.work_time_book_without_cc_external);
                if (checked >= 0) {
                    p.setChecked(checked != 0);
                    ConfigurationManager.Worktime.setShowBookWithoutCostcenter(checked != 0);
                }
            });

            // The reload entry reports whether the car properties loaded.
            this.sureFindPreference("car_props_reload", (Preference p) -> p.setSummary(extOk ? R.string.car_props_reload_ready : R.string.car_props_reload_failed));
        }

        /** Queries the current location approval and shows it as summary of the location preference */
        private void adjustLocationApproval(boolean extensive) {
            // Clicks on the location entry are ignored while mLocationMenuActive is false, that
            // is, from here until the query answers. An extensive call shows a progress summary
            // and forces a fresh query; otherwise the normal cache may answer.
            if (!MainUIConfigurator.instance().isTerminal()) {
                this.mLocationMenuActive = false;
                this.sureFindPreference("pref_permission_background_location", (Preference p) -> {
                    if (extensive)
                        p.setSummary(R.string.car_props_reload_progress);
                    Gps.retrieveSettingApproval(extensive ? ApiUtils.CacheDefines.FORCED : ApiUtils.CacheDefines.NORMAL).thenAcceptUI(locationApproval -> {
                        Logger.get().d(TAG, "Setting for Location: " + locationApproval);
                        GraphicHelper.ensureActivityBy(this);
                        p.setSummary(locationApproval.description());
                        // Both the summary text and the row layout come from the returned approval
                        // value.
                        p.setLayoutResource(locationApproval.layout());
                        this.mLocationMenuActive = true;
                    });
                });
            }
        }

        @Override
        public void onSaveInstanceState(@NonNull Bundle sis) {
            // Persists the two flags so a recreated fragment still reports them on back.
            sis.putBoolean(ARG_CONVOY_CHANGED, this.mConvoyChanged);
            sis.putBoolean(ARG_NON_CONFIG_CHANGED, this.mNonConfigChanged);
            super.onSaveInstanceState(sis);
        }

        @Override
        public void onPause() {
            // Unregistered here and registered in onResume, so changes are handled only while the
            // screen is in front.
            Objects.requireNonNull(getPreferenceScreen().getSharedPreferences()).unregisterOnSharedPreferenceChangeListener(this);
            super.onPause();
        }

        @Override
        public void onResume() {
            super.onResume();
            Objects.requireNonNull(getPreferenceScreen().getSharedPreferences()).registerOnSharedPreferenceChangeListener(this);

            // Both summaries are refreshed on every resume because font scale and accessibility
            // can change on other screens, such as the system accessibility settings opened from
            // this one.
            this.setFontScale();
            checkRebootPreferences();
        }

        @Override
        public void onStop() {
            // True when the activity stops for reasons other than a configuration change, such as
            // moving to another screen; the value is returned in the result.
            this.mNonConfigChanged = !requireActivity().isChangingConfigurations();
            super.onStop();
        }

        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String s) {
            // A null key is ignored. Only font scale and convoy changes are handled, and convoy
            // changes are ignored in terminal mode.
            if (null == s) return;
            switch (s) {
                case "cfg_app_font_scale":
                    this.setFontScale();
                    break;

                case PREF_OPTION_CONVOY:
                    if (MainUIConfigurator.instance().isTerminal())
                        return;

                    this.handleConvoyChange(sharedPreferences, s);
                    break;
            }
        }

        @Override
        public boolean onPreferenceTreeClick(Preference preference) {
            // Dispatches by key, then always returns whatever the superclass returns, so the
            // default handling still runs for every entry.
            Logger.get().d(TAG, "onPreferenceTreeClick(key: " + preference.getKey() + ")");

            switch (preference.getKey()) {
                case "car_props_reload":
                case "pref_device":
                    // Both the reload entry and the device entry reload the car properties. The
                    // callback receives the fragment and a pair of booking mode and success flag,
                    // then reapplies the booking, device name and location summaries, the location
                    // one from the normal cache.
                    this.mLocationMenuActive = false;
                    Utils.reloadCarProperties(this, (v, params) -> {
                        v.adjustBookingWithoutCc(params.first, params.second);
                        v.adjustDeviceNames();
                        v.adjustLocationApproval(false);
                    });
                    break;

                case PREF_OPTION_MISCELLANEUOS:
                    this.establishTCPConnection();
                    break;

                case "pref_connection_settings":
                    this.startActivity(new Intent(this.getActivity(), ConnectionSettingsActivity.class));
                    break;

                case "pref_fontscale":
                    this.clickFontScale();
                    break;

                case "pref_info":
                    this.startActivity(new Intent(this.requireContext(), InformationActivity.class));
                    break;

                case "pref_light_theme_set":
                    AppUtils.askForChangeTheme(this);
                    break;

                case "pref_double_booking_reset":
                    CommonDialog.automatismReset(this.requireContext(), TAG);
                    break;

                // Resetting a guide hides its reset entry until it can be reset again; the convoy
                // case below does the same.
                case PREF_OPTION_WT_RESET_GUIDE:
                    Guide.instance(Guide.Area.WORK_TIME).reset(false);
                    this.sureFindPreference(PREF_OPTION_WT_RESET_GUIDE, (Preference p) -> p.setVisible(false));
                    break;

                case "pref_support":
                    this.startActivity(new Intent(this.getActivity(), SupportActivity.class));
                    break;

                case PREF_OPTION_CONVOY_RESET_GUIDE:
                    Guide.instance(Guide.Area.CONVOY).reset(false);
                    this.sureFindPreference(PREF_OPTION_CONVOY_RESET_GUIDE, (Preference p) -> p.setVisible(false));
                    break;

                case "pref_worktime_numeric_key_type":
                    // The summary follows the switch's checked state at the moment of the click.
                    preference.setSummary(((CustomSwitchPreference) preference).isChecked() ? R.string.numeric_key_type_hint_numeric : R.string.numeric_key_type_hint_text);
                    break;

                case "pref_auto_restart_time":
                    this.clickRestartTime(preference);
                    break;

                case "pref_lock_screen_biometric":
                    // Checks biometric support and activates the lock. If system settings are
                    // needed, they open through the registered launcher, and the outcome is
                    // mirrored into the switch by onLockScreenSet.
                    YfBiometric.checkAndActivate(this, (v, intent) -> v.mOpenBiometricSetting.launch(intent), SettingsUI::onLockScreenSet);
                    break;

                case "pref_permission_background_location":
                    // Ignored while a location approval query is pending; see
                    // adjustLocationApproval.
                    if (this.mLocationMenuActive)
                        this.onLocationApprovalChange(true);
                    break;

                case "pref_auto_restart":
                    this.clickRestart(preference);
                    break;
            }
            return super.onPreferenceTreeClick(preference);
        }

        private void onLockScreenSet(boolean activated) {
            // Sets the biometric switch to the state reported by YfBiometric.
            this.sureFindPreference("pref_critical", (PreferenceCategory v) -> this.sureFindPreference("pref_lock_screen_biometric", (CustomSwitchPreference c) -> c.setChecked(activated)));
        }

        /**
         * The switch is set back to the real accessibility state, and the opposite state is
         * requested through the disclaimer or the wizard. For example, with the service enabled,
         * the switch stays checked, the time entry stays enabled and the wizard to disable opens.
         * The real change is picked up by checkRebootPreferences on resume.
         */
        private void clickRestart(@NonNull Preference preference) {
            if (preference instanceof CustomSwitchPreference) {
                CustomSwitchPreference p = (CustomSwitchPreference) preference;

                boolean currentState = this.isAccessibilityEnabled();
                boolean newState = !currentState;
                this.setRebootTimeEnabled(currentState);
                this.activateAccessibilityService(newState);
                p.setChecked(currentState);
            }
        }

        private void activateAccessibilityService(boolean activationState) {
            // Enabling needs the stored consent state 1; without it the disclaimer is shown first,
            // while disabling goes straight to the wizard.
            if (activationState && ConfigurationManager.App.getStateAccessibility() != 1) {
                this.showAccessibilityDisclaimer();
            } else {
                this.showAccessibilityWizard(activationState);
            }
        }

        private void showAccessibilityDisclaimer() {
            // Caption and text are prepared off the UI thread, and the dialog is built on it. The
            // dialog cannot be dismissed by back or navigation, so the user must choose: decline
            // stores a refusal, while consent stores approval and continues to the wizard through
            // the fragment passed to the callback.
            ChainableFuture.produceAsync(() -> AuthenticationDialogs.prepareAccessibilityDisclaimer(requireContext())).thenAcceptUI(captionAndDescription -> {
                var dialog = new BaseDialog.Builder(this)
                        .setTitle(captionAndDescription.first)
                        .setMessage(captionAndDescription.second)
                        .setBlockNfc(true)
                        .setCancelableByNav(false)
                        .setCancelable(false)
                        .setNeutralButton(R.string.text_decline)
                        .setPositiveButton(R.string.text_concent);
                BaseDialogInline.advance(this, 1, dialog, (v, result) -> {
                    if (result.action() == BaseDialog.ACTION_NEUTRAL) {
                        // user declined the request, set state to false
                        ConfigurationManager.App.setStateAccessibility(false);
                    } else if (result.action() == BaseDialog.ACTION_POSITIVE) {
                        // user wanted continue, set state to true and redirect to permission wizard
                        ConfigurationManager.App.setStateAccessibility(true);
                        v.showAccessibilityWizard(true);
                    }
                }).showForResult(1);
            });
        }

        private void showAccessibilityWizard(boolean activationState) {
            // One device model gets its own category name in the instructions.
            var mdt = getString(Build.MODEL.equals("mdt740") ? R.string.pref_reboot_category_mdt740 : R.string.pref_reboot_category);
            var state = getString(activationState ? R.string.pref_reboot_enable : R.string.pref_reboot_disable);
            // The head text is added only when enabling.
            var highlight = activationState ? getString(R.string.pref_reboot_accessibility_head) : "";
            var main_text = getString(R.string.pref_reboot_accessibility, highlight, mdt, state);
            // The first callback supplies text for each index: below 5 the number followed by a
            // period, otherwise the hint when enabling or nothing. The second supplies a span for
            // a type and index: bold at index 0 or a text color at index 1 for types 1 to 4, 0.8
            // relative size at index 0 for type 5, and none in all other cases.
            var message = TextManipulation.formatText(main_text, at -> {
                if (at < 5) return at + ".";
                if (activationState) return "\n" + getString(R.string.pref_reboot_accessibility_hint);
                return "";
            }, (at, type) -> {
                if (type >= 1 && type <= 4) {
                    if (at == 0) return new StyleSpan(Typeface.BOLD);
                    // Black when the global UI theme flag is set, white otherwise.
                    if (at == 1) return new ForegroundColorSpan(ConfigurationManager.GlobalUITheme.get() ? Color.BLACK : Color.WHITE);
                } else if (type == 5) {
                    if (at == 0) return new RelativeSizeSpan(0.8f);
                }
                return null;
            });

            var title = getString(R.string.pref_reboot_right) + " " + state;
            // Only the positive button opens the system accessibility settings; the new state is
            // read again in onResume.
            BaseDialogInline.advance(this, 1, new BaseDialog.Builder(this).setTitle(title).setMessage(message).setPositiveButton(R.string.permission_dlg_overlay_apply).setNeutralButton(android.R.string.cancel), (v, result) -> {
                if (result.action() == BaseDialog.ACTION_POSITIVE) {
                    Logger.get().d(TAG, "Ja getippt");
                    this.startActivity(new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS));
                }
            }).showForResult(this, 1);
        }

        /**
         * True only when three checks pass: the stored consent state is 1, system accessibility is
         * on, and the enabled services list contains this package name, a slash and the
         * RebootService class name. A missing setting or any exception yields false.
         */
        private boolean isAccessibilityEnabled() {
            if (ConfigurationManager.App.getStateAccessibility() != 1) return false;

            var ctx = this.requireContext();
            final var service = ctx.getPackageName() + "/" + RebootService.class.getName();
            try {
                int accessibilityEnabled = Settings.Secure.getInt(ctx.getApplicationContext().getContentResolver(), Settings.Secure.ACCESSIBILITY_ENABLED);
                if (1 == accessibilityEnabled) {
                    String settingValue = Settings.Secure.getString(ctx.getApplicationContext().getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES);
                    if (null != settingValue)
                        return settingValue.contains(service);
                }
            } catch (Throwable e) {
                return false;
            }
            return false;
        }

        private void clickRestartTime(@NonNull Preference preference) {
            Calendar cal = Calendar.getInstance();
            // The picker starts at the stored restart time, or at the current time if none is
            // stored.
            cal.setTimeInMillis(Objects.requireNonNull(preference.getSharedPreferences()).getLong("pref_auto_restart_time", System.currentTimeMillis()));
            new DateTimePicker(this.requireActivity().getSupportFragmentManager(), TAG, 0, DateTimePicker.Type.TIME, (GregorianCalendar) cal, true, true, 0, v -> {
                // A null result means the picker was left without a time, so nothing is stored.
                if (null == v) return;
                // After the new time is stored, the summary is recomputed and the service is told
                // to reload its configuration.
                this.sureFindPreference("pref_auto_restart_time", (Preference p) -> Objects.requireNonNull(p.getSharedPreferences()).edit().putLong("pref_auto_restart_time", v.getTimeInMillis()).apply());
                this.setRebootTimeEnabled(true);
                this.sendRebootServiceFlow();
            });
        }

        /**
         * Called on every resume and whenever the reboot service is toggled. On allowed devices,
         * the switch shows the real accessibility state with a denial note when it is off, and the
         * time entry is enabled accordingly; on other devices both entries are hidden.
         */
        private void checkRebootPreferences() {
            if (RebootService.isDeviceAllowed()) {
                this.sureFindPreference("pref_auto_restart", (CustomSwitchPreference c) -> {
                    boolean isChecked = this.isAccessibilityEnabled();
                    c.setChecked(isChecked);
                    c.setSummary(isChecked ? null : getString(R.string.pref_reboot_accessibility_denied));
                    this.setRebootTimeEnabled(isChecked);
                });
            } else {
                this.sureFindPreference("pref_auto_restart", (CustomSwitchPreference c) -> c.setVisible(false));
                this.sureFindPreference("pref_auto_restart_time", (Preference c) -> c.setVisible(false));
            }
        }

        private void setRebootTimeEnabled(boolean checked) {
            // Computes the next restart moment for the summary only, without storing it. With no
            // stored time it starts today at 03:00; a stored time is moved forward one day at a
            // time until it is no longer in the past. For example, a stored time of 03:00 two days
            // ago, with the clock at 10:00 today, becomes 03:00 tomorrow.
            SimpleDateFormat format = new SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.getDefault());
            long newRebootTime = PreferenceManager.getDefaultSharedPreferences(YellowFleetApp.getAppContext()).getLong("pref_auto_restart_time", -1);
            Calendar calendar = Calendar.getInstance();
            if (newRebootTime == -1) {
                calendar.set(Calendar.HOUR_OF_DAY, 3);
                calendar.set(Calendar.MINUTE, 0);
            } else {
                calendar.setTimeInMillis(newRebootTime);
            }
            while (calendar.getTimeInMillis() - System.currentTimeMillis() < 0) calendar.add(Calendar.DAY_OF_MONTH, 1);

            this.sureFindPreference("pref_auto_restart_time", (Preference p) -> {
                p.setEnabled(checked);
                p.setSummary(checked ? String.format(this.getString(R.string.pref_reboot_time), format.format(calendar.getTime())) : this.getString(R.string.pref_reboot_disabled));
            });
        }

        private void sendRebootServiceFlow() {
            // Tells the reboot service to reload its configuration; no payload is sent.
            Flow.instance().surePublish(FlowEvent.REBOOT_SERVICE_RELOAD_CONFIG, null);

        }

        private void onBackPressed() {
            // Returns RESULT_OK with both flags, so the caller can tell whether convoy changed and
            // whether the screen was left without a configuration change. Used both for back
            // presses and for the home button.
            this.requireActivity().setResult(Activity.RESULT_OK, new Intent().putExtra(ARG_CONVOY_CHANGED, this.mConvoyChanged).putExtra(ARG_NON_CONFIG_CHANGED, this.mNonConfigChanged));
            this.requireActivity().finish();
        }

        private boolean yfOptionsItemSelected(@NonNull MenuItem item) {
            // Only the home button is handled; other items return false.
            if (item.getItemId() == android.R.id.home) {
                this.onBackPressed();
                return true;
            }
            return false;
        }

        private void clickFontScale() {
            try {
                // The current scale in percent selects the preselected row by exact match in the
                // device-specific value array; a scale not in the array leaves max_index at -1.
                // The value array and the name array must line up index by index, as
                // dialogFontScaleResult and setFontScale also assume.
                int scale = (int) (ConfigurationManager.App.getFontScale() * 100);
                int[] values = this.getResources().getIntArray(Device.get().isGarmin() ? R.array.font_scale_setting_value_garmin : R.array.font_scale_setting_value);
                int i, max_index = -1;
                for (i = 0; i < values.length; i++) {
                    if (values[i] == scale) {
                        max_index = i;
                        break;
                    }
                }
                BaseDialogInline.advance(this, 1, new BaseDialog.Builder(this)
                                .setTitle(R.string.font_scale)
                                .setNegativeButton(android.R.string.cancel)
                                .setSingleChoiceList(false, this.getResources().getStringArray(R.array.font_scale_setting), max_index)
                        , (ui, result) -> ui.dialogFontScaleResult(result.result())
                ).showForResult(this, 1);

            } catch (Exception e) {
                Logger.get().e(TAG, "clickFontScale()", e);
            }
        }

        private void dialogFontScaleResult(int which) {
            int[] values = this.getResources().getIntArray(Device.get().isGarmin() ? R.array.font_scale_setting_value_garmin : R.array.font_scale_setting_value);
            // Indices outside the value array change nothing. Choosing the value 125 stores a
            // scale of 1.25.
            if (which >= 0 && which < values.length) {
                ConfigurationManager.App.setFontScale(values[which] / 100.0f);
                // restart the activity so the new font scale takes effect
                Activity activity = requireActivity();
                activity.finish();
                startActivity(activity.getIntent());
            }
        }

        private void establishTCPConnection() {
            Logger.get().d(TAG, "establishTCPConnection()");
            try {
                // The helper is only constructed here; any throwable it raises is logged rather
                // than propagated.
                new GUIEstablishTCPConnection(this);

            } catch (Throwable e) {
                Logger.get().e(TAG, "establishTCPConnection()", e);
            }
        }

        private void setFontScale() {
            try {
                // The summary is the name at the index whose percent value matches. A scale with
                // no matching entry, for example 130 if the array lacks it, shows the scaling
                // label followed by 130%.
                float scale = ConfigurationManager.App.getFontScale();
                int scaleI = (int) (scale * 100);

                var values = this.getResources().getIntArray(Device.get().isGarmin() ? R.array.font_scale_setting_value_garmin : R.array.font_scale_setting_value);
                var names = this.getResources().getStringArray(R.array.font_scale_setting);

                String newValue = "";

                for (int i = 0; i < values.length; i++) {
                    if (values[i] == scaleI) {
                        newValue = names[i];
                        break;
                    }
                }

                if (newValue.isEmpty())
                    newValue = this.getString(R.string.scaling) + " " + scaleI + "%";

                String finalNewValue = newValue;
                this.sureFindPreference("pref_fontscale", (Preference p) -> p.setSummary(finalNewValue));
            } catch (Exception e) {
                Logger.get().e(TAG, "setFontScale()", e);
            }
        }

        private void handleConvoyChange(SharedPreferences sharedPreferences, String s) {
            // Returns while mReentry is nonzero: setChecked below persists the value and would
            // otherwise re-enter this method through onSharedPreferenceChanged and open a second
            // dialog.
            if (this.mReentry != 0)
                return;

            boolean isActivating = sharedPreferences.getBoolean(s, false);
            this.sureFindPreference(PREF_OPTION_CONVOY_RESET_GUIDE, (Preference p) -> p.setVisible(false));
            // Activating marks convoy as changed at once and resets the working-time guide, then
            // asks about the convoy guide. Any answer other than yes passes true to the convoy
            // guide's reset, and the reset entry's visibility then follows the guide.
            if (isActivating) {
                this.mConvoyChanged = true;
                Guide.instance(Guide.Area.WORK_TIME).reset(true);

                var dialog = new BaseDialog.Builder(this).setTheme(R.style.GuideDialogStyle).setTitle(R.string.convoy_user_guide).setMessage(R.string.convoy_activate_guide_off).setAutoClose(false).setBlockNfc(true).setCancelable(false).setPositiveButton(R.string.yes).setNegativeButton(R.string.no);

                BaseDialogInline.advance(this, 1, dialog, (v, result) -> {
                    Guide.instance(Guide.Area.CONVOY).reset(result.action() != BaseDialog.ACTION_POSITIVE);
                    v.sureFindPreference(PREF_OPTION_CONVOY_RESET_GUIDE, (Preference p) -> p.setVisible(Guide.instance(Guide.Area.CONVOY).isSuitableToReset()));
                }).showForResult(this, 1);

            } else {
                // Deactivating asks for a full reset. Yes marks convoy as changed, resets the
                // convoy guide and clears the convoy manager. No turns the switch back on under
                // the reentry guard and restores the reset entry's visibility, leaving
                // mConvoyChanged as it was.
                final var dialog = new BaseDialog.Builder(this).setTitle(R.string.convoy_title).setMessage(R.string.convoy_completely_reset).setAutoClose(false).setBlockNfc(true).setCancelable(false).setPositiveButton(R.string.yes).setNegativeButton(R.string.no);
                BaseDialogInline.advance(this, 1, dialog, (v, result) -> {
                    if (result.action() == BaseDialog.ACTION_POSITIVE) {
                        v.mConvoyChanged = true;
                        Guide.instance(Guide.Area.CONVOY).reset(false);
                        ConvoyManager.instance().clear();
                    } else {
                        v.sureFindPreference(PREF_OPTION_CONVOY, (SwitchPreference p) -> {
                            v.mReentry++;
                            p.setChecked(true);
                            v.mReentry--;
                        });
                        v.sureFindPreference(PREF_OPTION_CONVOY_RESET_GUIDE, (Preference p) -> p.setVisible(Guide.instance(Guide.Area.CONVOY).isSuitableToReset()));
                    }
                }).showForResult(this, 1);
            }
        }

        @SuppressWarnings("ConstantConditions")
        private void onLocationApprovalChange(boolean clicked) {
            // Called with true on clicks and with false when either permission launcher returns,
            // so each return runs the toggle again.
            if (MainUIConfigurator.instance().isTerminal())
                return;

            // the permission state may have changed, so the cached state is dropped
            Permissions.get().resetPermissionCache();

            // A null requested approval means nothing is to be requested, and the summary is
            // refreshed with a forced query. Otherwise the fragment either opens the app's system
            // settings page or requests a single permission.
            Gps.toggleLocationApproval(clicked, this, this.mColorHighlight, (v, requestedApproval) -> {
                if (null != requestedApproval) {
                    boolean callLauncher = true;

                    final String permission;
                    // From Android Q on, the high dispatcher approval opens the app settings page,
                    // since callLauncher stays true.
                    if (Gps.LocationApproval.ENABLED_BY_DISPATCHER_HIGH == requestedApproval && Build.VERSION_CODES.Q <= Build.VERSION.SDK_INT) {
                        permission = Manifest.permission.ACCESS_BACKGROUND_LOCATION;
                    } else {
                        // Operator precedence groups this as not((Q or later and not LOW) or first
                        // use). The first time this path is reached with LOW, or on any version
                        // below Q, getAndSet returns false, so the permission is requested and the
                        // flag is set; later calls open the settings page instead. On Q or later
                        // with an approval other than LOW or high, the condition is true before
                        // getAndSet runs, so the permission is requested and the flag stays
                        // unchanged.
                        callLauncher = !(Build.VERSION_CODES.Q <= Build.VERSION.SDK_INT && Gps.LocationApproval.ENABLED_BY_DISPATCHER_LOW != requestedApproval || !this.mPermissionLauncherStarted.getAndSet(true));
                        permission = Manifest.permission.ACCESS_FINE_LOCATION;
                    }

                    if (callLauncher) {

                        // open the system settings of the app
                        v.mOpenPermissions.launch(AppUtils.combineLauncher(v.requireContext(), Settings.ACTION_APPLICATION_DETAILS_SETTINGS));

                    } else v.mPermissionLauncher.launch(permission);
                } else v.adjustLocationApproval(true);
            });
        }
    }
}
