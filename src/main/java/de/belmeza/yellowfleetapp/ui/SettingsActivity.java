package de.belmeza.yellowfleetapp.ui;

import android.Manifest;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.Spinner;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.DrawableRes;
import androidx.annotation.StringRes;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.Lifecycle;
import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;
import androidx.preference.PreferenceFragmentCompat;

import de.belmeza.api.ApiUtils;
import de.belmeza.app.libyfapl.ChainableFuture;
import de.belmeza.app.libyfapl.Flow;
import de.belmeza.lib.common.virtual.Pair;
import de.belmeza.lib.common.virtual.fun.Consumer;
import de.belmeza.lib.common.virtual.fun.Supplier;
import de.belmeza.lib.common.yfui.GraphicHelper;
import de.belmeza.lib.common.yfui.ImageManipulation;
import de.belmeza.yellowfleetapp.activities.BuildConfig;
import de.belmeza.yellowfleetapp.activities.R;
import de.belmeza.yellowfleetapp.app.DeviceIdentification;
import de.belmeza.yellowfleetapp.app.YellowFleetApp;
import de.belmeza.yellowfleetapp.communication.CommunicationService;
import de.belmeza.yellowfleetapp.communication.event.EventDrivenActions;
import de.belmeza.yellowfleetapp.configuration.ActionOnEventSetting;
import de.belmeza.yellowfleetapp.configuration.Automatism;
import de.belmeza.yellowfleetapp.configuration.ConfigurationManager;
import de.belmeza.yellowfleetapp.configuration.PropertyManager;
import de.belmeza.yellowfleetapp.core.config.MainUIConfigurator;
import de.belmeza.yellowfleetapp.core.device.CarProperties;
import de.belmeza.yellowfleetapp.core.device.Device;
import de.belmeza.yellowfleetapp.core.device.FirmProperties;
import de.belmeza.yellowfleetapp.core.device.VirtualCar;
import de.belmeza.yellowfleetapp.core.dialogs.BaseDialog;
import de.belmeza.yellowfleetapp.core.dialogs.BaseDialogInline;
import de.belmeza.yellowfleetapp.core.driver.Driver;
import de.belmeza.yellowfleetapp.core.driver.DriverLoginDialog;
import de.belmeza.yellowfleetapp.core.gps.Gps;
import de.belmeza.yellowfleetapp.core.gps.LocationTrack;
import de.belmeza.yellowfleetapp.core.module.ModuleManager;
import de.belmeza.yellowfleetapp.core.module.ModuleObserver;
import de.belmeza.yellowfleetapp.core.states.StateManager;
import de.belmeza.yellowfleetapp.core.states.SteerTimeAlarm;
import de.belmeza.yellowfleetapp.core.ui.GUIEstablishTCPConnection;
import de.belmeza.yellowfleetapp.core.ui.utils.CommonDialog;
import de.belmeza.yellowfleetapp.core.ui.utils.Contracts;
import de.belmeza.yellowfleetapp.core.utils.AppUtils;
import de.belmeza.yellowfleetapp.core.utils.Permissions;
import de.belmeza.yellowfleetapp.core.utils.YfMenu;
import de.belmeza.yellowfleetapp.logger.Logger;
import de.belmeza.yellowfleetapp.messagequeue.PNAProcessor;
import de.belmeza.yellowfleetapp.notification.NotificationManager;
import de.belmeza.yellowfleetapp.receiver.DataSaverOptimization;
import de.belmeza.yellowfleetapp.receiver.PowerManagementOptimization;
import de.belmeza.yellowfleetapp.subcontractor.ModeChangeWizard;
import de.belmeza.yellowfleetapp.subcontractor.SCRegistration;
import de.belmeza.yellowfleetapp.subcontractor.SCSession;
import de.belmeza.yellowfleetapp.subcontractor.SCValidation;
import de.belmeza.yellowfleetapp.tours.ui.UIConfig;
import de.belmeza.yellowfleetapp.utils.DateTimeUtils;
import de.belmeza.yellowfleetapp.utils.DeviceUtils;
import de.belmeza.yellowfleetapp.utils.StorageUtils;
import de.belmeza.yellowfleetapp.views.CustomSwitchPreference;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Die Klasse SettingsActivity erzeugt das Activity fuer das Konfigurationsmenue
 */
public class SettingsActivity extends BaseActivity
{

    /** Extra property to trigger scrolling to certain preference */
    public static final String EXTRA_PROP_SCROLL_TO = "yf.setting.activity.scroll.to";

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // The fragment is added only on first creation. After recreation the fragment manager
        // restores it, and adding it again would stack a second one.
        super.onCreate(savedInstanceState);

        // Reset permission opt-in
        Permissions.get().resetPermissionCache();

        // Layout setzen
        setContentView(R.layout.activity_container);

        // Das Layout setzen
        if (savedInstanceState == null)
            getSupportFragmentManager().beginTransaction().replace(R.id.fragmentXml, new SettingsFragment(), SettingsFragment.class.getName()).commit();

        // Menuepunkt ein wenig verbessern
        Objects.requireNonNull(getSupportActionBar()).setDisplayHomeAsUpEnabled(true);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
    }

    /**
     * Asks before resetting the use case's automatism. Success and failure are both reported by
     * toast, and a failure is also logged.
     */
    public static void automatismReset(final Context context, final Automatism.UseCase usecase)
    {
        final int yes = R.string.yes;
        final int no = R.string.no;

        // Not cancelable, so only the two buttons close the dialog.
        new AlertDialog.Builder(context, R.style.DarkAlertDialogStyle)
            .setTitle(R.string.settings)
            .setMessage(R.string.automatism_reset_all_confirm)
            .setCancelable(false)
            .setPositiveButton(yes, (dlg, id) ->
                usecase.set(false)
                    .thenAcceptAsync(result -> AppUtils.successToast(context.getString(R.string.automatism_reset_all_result_single), true))
                    .whenCompleteAsync(Logger.onFailedResult(SettingsFragment.TAG, "automatismReset()", error -> AppUtils.toast(R.string.error, false)))
            ).setNegativeButton(no, null).show();
    }

    /**
     * Show a dialog if the power save mode is turned OFF
     *
     * @param context Application content
     * @param currentState Current state
     * @param yesHandler Optional handler
     */
    private static void showPowerWarningOff(final Context context, final PowerManagementOptimization.State currentState, final Runnable yesHandler)
    {
        // Deactivation warning
        if (currentState == PowerManagementOptimization.State.OFF)
            new AlertDialog.Builder(context, R.style.CriticalWarningDialogStyle)
                .setTitle(R.string.power_management)
                .setMessage(R.string.power_management_off_warning)
                .setPositiveButton(R.string.text_undestood, (dialog, which) -> yesHandler.run())
                .setNegativeButton(R.string.stay_unchanged, null)
                .show();
        else if (currentState == PowerManagementOptimization.State.ON)
            yesHandler.run();
    }

    /**
     * Get an critical overlay icon if any available
     */
    public static class UiCriticalOverlay implements ModuleManager.OverlayCondition
    {
        /**
         * The light theme selects the light variant of the warning icon.
         */
        @Override
        public Drawable getCriticalOverlay() throws Exception
        {
            // Determine the fittest icon
            @DrawableRes int layout = ConfigurationManager.GlobalUITheme.get() ? R.drawable.ic_twotone_warning_light : R.drawable.ic_twotone_warning;

            // Does a critical state exists?
            final Gps.SettingLocationState state = Gps.retrieveSettingApproval(ApiUtils.CacheDefines.NORMAL).get();
            // Checks run in order and the first critical condition returns the warning icon. The
            // order is location alarm, power save mode, battery optimization while tracking, then
            // data saver. Null means no overlay.
            if (state == Gps.SettingLocationState.ENABLED_BY_DISPATCHER_PERMISSION_ALARM ||
                state == Gps.SettingLocationState.ENABLED_BY_USER_PERMISSION_ALARM)
                return ImageManipulation.getDrawable(YellowFleetApp.getAppContext(), layout, false);

            // Determine the power save mode
            final PowerManagementOptimization.State powerSaveMode = PowerManagementOptimization.isPowerSaveMode();

            // Not suitable for settings
            if (powerSaveMode != PowerManagementOptimization.State.NOT_AVAILABLE)
                // Did the dispatcher not anticipate the optimization necessary for tracking?
                if (powerSaveMode == PowerManagementOptimization.State.ON)
                    // At the current time is the power save mode on and this is critical
                    return ImageManipulation.getDrawable(YellowFleetApp.getAppContext(), layout, false);

            // Read the power management optimization
            if (LocationTrack.locationTrackingActive())
            {
                // Determine the battery optimization
                final PowerManagementOptimization.State batteryOptimized = PowerManagementOptimization.isBatteryOptimized();

                // Not suitable for settings
                if (batteryOptimized != PowerManagementOptimization.State.NOT_AVAILABLE)
                    // Did the dispatcher not anticipate the optimization necessary for tracking?
                    if (batteryOptimized == PowerManagementOptimization.State.ON)
                        // At the current time is the power save mode on and this is critical
                        return ImageManipulation.getDrawable(YellowFleetApp.getAppContext(), layout, false);
            }

            // Determine the data saver optimization
            if (DataSaverOptimization.determine(YellowFleetApp.getAppContext()) == DataSaverOptimization.Mode.OPTIMIZED)
                return ImageManipulation.getDrawable(YellowFleetApp.getAppContext(), layout, false);

            // No overlay
            return null;
        }
    }

    /**
     * This class contain only the preferences
     */
    public static class SettingsFragment extends PreferenceFragmentCompat implements SharedPreferences.OnSharedPreferenceChangeListener
    {
        private static final String TAG = "SettingsF";
        /**
         * Bundle keys for the notification dialog's unsaved spinner choices.
         */
        private static final String SAVED_STATE_TIME_LIMIT  = "saved_state_time_limit";
        private static final String SAVED_STATE_SPEED_LIMIT = "saved_state_speed_limit";

        // Category
        public static final String PREF_CATEGORY_MISCELLANEUOS  = "pref_miscellaneous";

        // Main options
        public static final String PREF_OPTION_MISCELLANEUOS    = "pref_establish_tcp_connection";

        private int mColorHighlight;

        /**
         * 0 means no Flow subscription is held. onResume subscribes only when it is 0; onPause
         * unsubscribes and resets it.
         */
        private long mActionOnEvent = 0;

        /**
         * Set only after a forced location read completes in appearanceCritical(true). A user
         * click calls onLocationApprovalChange(true), which clears it again. A second click before
         * the next forced read is therefore ignored.
         */
        private boolean mLocationMenuActive = false;

        /** Local receiver to react when the driver changed */
        private final BroadcastReceiver mLocalReceiver = new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                Logger.get().d(TAG, "onReceive()");

                // Only the driver-change action updates the summary; other intents are ignored.
                if (intent != null)
                    if ("action_config_driver_changed".equals(intent.getAction()))
                        setDriverKey();
            }
        };

        /** Open the persister for publishing telemetry data */
        private final Contracts.Registration<Pair<List<StorageUtils.StoragePath>, Supplier<List<StorageUtils.StoragePath>, StorageUtils.StoragePath[]>>, Pair<StorageUtils.StoragePath[], Uri>> mOpenSubtree =
            new Contracts.Registration<>(Contracts.SelectDirectorySubtree::new, SettingsFragment::launchPublishingTelemetry);

        /** Use the system setting for granted permissions and setting the properly value */
        private final Contracts.Registration<Intent, ActivityResult> mOpenPermissions = new Contracts.Registration<>(ActivityResultContracts.StartActivityForResult::new, result -> onLocationApprovalChange(false));

        /** Use the system setting for granted permissions */
        private final Contracts.Registration<String, Boolean> mPermissionLauncher = new Contracts.Registration<>(ActivityResultContracts.RequestPermission::new, status -> onLocationApprovalChange(false));

        /** The startup of the permission launcher should only accept once */
        private final AtomicBoolean mPermissionLauncherStarted = new AtomicBoolean(false);

        /**
         * Calculate the given duration for human readable form
         *
         * @param duration Duration in milliseconds
         *
         * @return string
         */
        private static String calcHoursDiff(final long duration)
        {
            // A duration of 0 reads as "nothing". Any other duration is shown as whole hours with
            // the remainder truncated, for example 7,200,000 ms gives 2 and 5,400,000 ms gives 1.
            // The text is upper-cased in both cases.
            return (duration == 0) ? YellowFleetApp.getAppContext().getString(R.string.nothing).toUpperCase() : YellowFleetApp.getAppContext().getResources().getQuantityString(R.plurals.after_hours, 2, (int) (duration / 1000 / 60 / 60)).toUpperCase();
        }

        /**
         * Execute the consumer only when the preference has been found
         *
         * @param key Preference key
         * @param consumer Consumer to execute
         */
        @SuppressWarnings("unchecked")
        private <T extends Preference> void sureFindPreference(final CharSequence key, final Consumer<T> consumer)
        {
            // Find by its key and pass it to the consumer if exists
            final Preference preference = findPreference(key);
            // A missing key is only logged. The consumer runs only for an existing preference.
            if (preference != null)
                try
                {
                    // The cast is unchecked. A preference of another type throws
                    // ClassCastException inside the consumer call; this is caught and logged like
                    // any other failure.
                    consumer.consume((T) preference);
                }
                catch (Throwable e)
                {
                    Logger.get().e(TAG, "sureFindPreference()", e);
                }
            else
                Logger.get().a(TAG, "sureFindPreference(): findPreference returns null by " + key);
        }

        @Override
        public void onAttach(Context context)
        {
            super.onAttach(context);

            // Menu and result contracts are registered as lifecycle observers from onAttach,
            // before onCreate. The permission and directory launchers are used later from clicks.
            final Lifecycle lifecycle = getLifecycle();

            // Register a menu to this lifecycle
            lifecycle.addObserver(new YfMenu(YfMenu.CreateStrategy.CLEAR,
                (menu, inflater) -> {}, this::yfOptionsItemSelected
            ));

            // Register lifecycle handler
            lifecycle.addObserver(mOpenSubtree);
            lifecycle.addObserver(mOpenPermissions);
            lifecycle.addObserver(mPermissionLauncher);
        }

        @Override
        public void onCreate(Bundle savedInstanceState)
        {
            super.onCreate(savedInstanceState);

            // Load the fragment by XML
            addPreferencesFromResource(R.xml.pref_settings);

            // The highlight colour defaults to R.color.highlight when the theme does not define
            // yfSolidColor. It is used for the virtual car title and the location approval UI.
            final FragmentActivity activity = requireActivity();

            //noinspection DataFlowIssue
            try (TypedArray typedArray = activity.obtainStyledAttributes(new int[] {R.attr.yfSolidColor}))
            {
                // Define the color resource - use highlight color as default.
                mColorHighlight = typedArray.getResourceId(0, R.color.highlight);
            }

            // Get the preference category
            PreferenceCategory preferenceCategory = findPreference(PREF_CATEGORY_MISCELLANEUOS);

            // Remove the preference entry only when it is not used
            if ((preferenceCategory != null) && (ConfigurationManager.Connection.getConnection().ConnectionType != ConfigurationManager.Connection.Type.EXTERNAL))
                sureFindPreference(PREF_OPTION_MISCELLANEUOS, preferenceCategory::removePreference);

            // We want to utilize some more settings for select devices
            if ((preferenceCategory != null) && DeviceIdentification.get().isImeiValid() && DeviceIdentification.get().getImei().equals("999999999999GGL"))
            {
                // For this device identity, several entries are removed from the miscellaneous
                // category and the subcontractor category from the whole screen.
                sureFindPreference("pref_connection_settings", preferenceCategory::removePreference);

                sureFindPreference("pref_support", preferenceCategory::removePreference);

                // These settings get a whole category removed
                sureFindPreference(PREF_OPTION_MISCELLANEUOS, preferenceCategory::removePreference);

                // Remove from the main store settings
                sureFindPreference("pref_subcontractor", (Preference category) -> getPreferenceScreen().removePreference(category));
            }

            // Was the module 'order' not granted?
            if (!ModuleManager.get().isAllowed(ModuleManager.EModule.ORDER.mask()))
                // The user doesn't need any option for deletion
                sureFindPreference("pref_display", (PreferenceCategory category)
                    -> sureFindPreference("pref_finished_tours_delete", category::removePreference));

            // Fleet-less mode?
            if (SCRegistration.Mode.current(requireContext()) == SCRegistration.Mode.FLEET)
                sureFindPreference("pref_subcontractor", (PreferenceCategory category)
                    -> sureFindPreference("cfg_subcontractor_timeout", category::removePreference));

            // The auto-shutdown option is kept only for Garmin 7 and Mio Work devices.
            if (!(Device.get().isGarmin7() || Device.get().isMioWork()))
                sureFindPreference("pref_display",(PreferenceCategory category)
                    -> sureFindPreference("pref_deactivate_auto_shutdown", category::removePreference));

            // These settings has no value if only one module is available or modules displayed as list
            if (StateManager.get().getMode() == 11 || ModuleManager.get().isSingleModule() || ModuleManager.get().showAsList())
                sureFindPreference("pref_state_managment", (PreferenceCategory category) -> getPreferenceScreen().removePreference(category));

            // Google Play don't allow any APK-updatable
            // Remove function to search manually for an update
            if (YellowFleetApp.isGooglePlayVersion() || YellowFleetApp.isNonOverlay())
                sureFindPreference(PREF_CATEGORY_MISCELLANEUOS, (PreferenceCategory category)
                    -> sureFindPreference("pref_search_for_updates", category::removePreference));

            // Legacy style is used in every version only for non-overlay-rights
            if (YellowFleetApp.isNonOverlay())
                sureFindPreference("pref_display", (PreferenceCategory category)
                    -> sureFindPreference("pref_notification_style", category::removePreference));

            if (BuildConfig.FLAVOR.equals(YellowFleetApp.FLAVOR_VOLVO))
                sureFindPreference("pref_display", (PreferenceCategory category) ->
                {
                    sureFindPreference("pref_light_theme_set", category::removePreference);
                    sureFindPreference("pref_fontscale", category::removePreference);
                    sureFindPreference("pref_use_new_tour_gui", category::removePreference);
                    sureFindPreference("cfg_native_font_size_tour_ui", category::removePreference);
                });

            // Change description of the additional option
            sureFindPreference("pref_worktime_numeric_key_type", preference -> preference.setSummary(
                ConfigurationManager.Worktime.isNumericKeyInput() ? R.string.numeric_key_type_hint_numeric : R.string.numeric_key_type_hint_text
            ));

            // Set the visibility for this setting
            appearanceActionAppStart();

            // Set visibility for virtual car disconnection
            appearanceVirtualCar();

            // Display the correct value
            appearanceCritical(true);

            if (!BuildConfig.FLAVOR.equals(YellowFleetApp.FLAVOR_VOLVO))
                // Changing the tour UI is only possible when it is permitted
                sureFindPreference("pref_display", category -> sureFindPreference("pref_use_new_tour_gui", preference ->
                {
                    // Disable when there's no rights to change the setting
                    final boolean enabled = UIConfig.AbilityChangeUI.get(requireContext()) == UIConfig.AbilityChangeUI.ENABLED;

                    // Without the right to change the UI the entry stays visible but disabled,
                    // with an explaining summary.
                    preference.setEnabled(enabled);

                    if (!enabled)
                        preference.setSummary(R.string.work_time_book_without_cc_external);
                }));

            // Display the correct value
            appearanceNewTourUI();

            // Execute user's intent
            if (activity.getIntent().hasExtra(EXTRA_PROP_SCROLL_TO))
                sureFindPreference(activity.getIntent().getStringExtra(EXTRA_PROP_SCROLL_TO), this::scrollToPreference);
        }

        @Override
        public void onPause()
        {
            // Free the internal events
            if (mActionOnEvent != 0)
            {
                // Reset to 0 so the next onResume subscribes again.
                Flow.instance().unsubscribe(mActionOnEvent);
                mActionOnEvent = 0;
            }

            // Nicht mehr fuer User Aenderungen horchen
            Driver.get().unregisterReceiver(mLocalReceiver);

            // Falls sich Präferenzen verändert haben, diese listener entfernen
            //noinspection DataFlowIssue
            getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);

            super.onPause();
        }

        @Override
        public void onResume()
        {
            // Subscribing at most once while resumed keeps one handler per visible period.
            super.onResume();

            // Database access only once by occurring
            if (mActionOnEvent == 0)
                // Subscribe for action fires
                mActionOnEvent = Flow.instance().subscribe(ActionOnEventSetting.FlowEvent.CHANGED, value -> appearanceActionAppStart());

            // An exception in any step skips the remaining ones, including the driver receiver
            // registration, and is only logged.
            try
            {
                // Falls sich Präferenzen verändert haben, diese listener setzen
                //noinspection DataFlowIssue
                getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);

                // Setzen der Geraeteinformation
                setDevice();

                // Setzen der Fahrerkennung
                setDriverKey();

                // Aktuellste Konfiguration fuer Notification anzeigen
                setNotifications();

                // Configuration of notification style
                if (!YellowFleetApp.isNonOverlay())
                    setNotificationStyle();

                // Aktuellste Konfiguration fuer Dislay anzeigen
                setDisplayTimeout();

                // Display the correct value
                setFontScale();

                // Display an correct value
                setFinishedTourDeletedAfter();

                // Anzeigen der App-Modus
                setAppMode();

                // Falls die Session aktiv ist, Timeout anzeigen
                if (SCSession.current(requireContext()).registration().state(requireContext()) != SCRegistration.State.IDLE)
                {
                    // Subcontractor Timeout auch anzeigen
                    setSubcontractorTimeout();
                }

                // Display the correct value
                setActionAppStart();

                // Display the correct value
                appearanceCritical(false);

                // Fuer User Aenderungen horchen
                Driver.get().registerReceiver(mLocalReceiver, getIntentFilter());
            }
            catch (Exception e)
            {
                Logger.get().e(TAG, "onResume()", e);
            }
        }

        @Override
        public void onCreatePreferences(Bundle bundle, String key)
        {
        }

        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key)
        {
            // Aktuellste Konfigurationen anzeigen
            if ( key != null )
            {
                // A null key can arrive when the preferences are cleared; it is skipped. Keys not
                // listed here change no summary.
                switch (key)
                {
                    case "cfg_subcontractor_mode" -> setAppMode();

                    case "pref_notification_style" -> setNotificationStyle();

                    case "pref_timelimit", "pref_speedlimit" -> setNotifications();

                    case "cfg_app_tours_deleted_after" -> setFinishedTourDeletedAfter();

                    case "cfg_subcontractor_timeout" -> setSubcontractorTimeout();

                    case "cfg_app_font_scale" -> setFontScale();

                    case "pref_display_timeout" -> setDisplayTimeout();

                    case "pref_device_request" -> setDevice();

                    // Only switching the option on asks for confirmation. showSecurityAdvice
                    // writes false back on refusal. That write arrives here again with false, so
                    // no second dialog opens.
                    case "pref_yf_api_verification" -> {
                        if (sharedPreferences.getBoolean(key, false))
                            showSecurityAdvice(sharedPreferences, key);
                    }
                }
            }
        }

        @Override
        public boolean onPreferenceTreeClick(final Preference preference)
        {
            Logger.get().d(TAG, "onPreferenceTreeClick() Key: " + preference.getKey());

            // Returning true marks the click as handled. Unknown keys fall through to the default
            // handling.
            switch (preference.getKey())
            {
                case "cfg_state_info_reset":
                    clickStateInfoReset();
                    break;

                case "pref_automatism_reset":
                    CommonDialog.automatismReset(requireContext(), TAG);
                    break;

                case "pref_device":
                    clickDevice();
                    break;

                case "pref_driverkey":
                    clickDriver();
                    break;

                case "pref_steer_time_alarm_activated":
                    SteerTimeAlarm.Manager.instance().enqueue(requireContext());
                    break;

                case "pref_power_management_save_mode":
                    SettingsActivity.showPowerWarningOff(requireContext(), PowerManagementOptimization.isPowerSaveMode(), () ->
                        PowerManagementOptimization.showSystemSettingSaveMode(requireContext())
                    );
                    break;

                case "pref_power_management_optimization":
                    SettingsActivity.showPowerWarningOff(requireContext(), PowerManagementOptimization.isBatteryOptimized(), () ->
                        PowerManagementOptimization.showSystemSettingOptimization(requireContext())
                    );
                    break;

                case "pref_permission_background_location":
                    // Clicks are ignored until a forced location read has finished. See
                    // mLocationMenuActive.
                    if (mLocationMenuActive)
                        onLocationApprovalChange(true);
                    break;

                case "pref_data_saver_optimization":
                    // Show data saver settings only
                    DataSaverOptimization.showSystemSetting(this);
                    break;

                case "pref_dev_publish":
                    askForTelemetryProviding();
                    break;

                case "cfg_subcontractor_mode":
                    ModeChangeWizard.launch(this, ModeChangeWizard.Goal.MODE_CHANGE);
                    break;

                case "pref_virtual_car_disconnect":
                    VirtualCar.askDisconnect(this, SettingsFragment::appearanceVirtualCar);
                    break;

                case "pref_connection_settings":
                    // Aufruf der Connection Settings
                    startActivity(new Intent(getActivity(), ConnectionSettingsActivity.class));
                    break;

                // The entry is disabled while connectivity is checked so repeated clicks start no
                // second check. It is re-enabled whatever the outcome, and an error counts as not
                // connected.
                case "pref_support":
                    // Make the button temporary not clickable
                    preference.setEnabled(false);

                    // Determine connectivity with the YF API
                    AppUtils.determineYfConnectivity().whenCompleteUI((result, error) -> {
                        // Re-activate the menu option
                        preference.setEnabled(true);

                        // Launch the view with info whether a connection to YF exists
                        final boolean connectedToYf = ((error == null) && result);

                        // Start an empty activity to present the data
                        final Intent intent = new Intent(getActivity(), SupportActivity.class);
                        intent.putExtra("extra.yf.connected", connectedToYf);
                        this.startActivity(intent);
                    });
                    break;

                case "pref_establish_tcp_connection":
                    // Aufbau der TCP Verbindung
                    new GUIEstablishTCPConnection(this);
                    break;

                case "pref_light_theme_set":
                    AppUtils.askForChangeTheme(SettingsFragment.this);
                    break;

                case "pref_notification_style":
                    // Ein Auswahldialog zur Auswahl des Notification Styles
                    clickNotificationStyle();
                    break;

                case "pref_fontscale":
                    // Ein Auswahldialog zur Auswahl der Schriftgroesse
                    clickFontScale();
                    break;

                case "pref_notification_dialog":
                    clickNotification();
                    break;

                case "pref_display_timeout":
                    clickDisplayTimeout();
                    break;

                case "car_props_reload":
                    reloadCarProperties();
                    break;

                case "pref_search_for_updates":
                    // Aufruf der Versions settings
                    startActivity(new Intent(getActivity(), UpdateActivity.class));
                    break;

                case "cfg_subcontractor_timeout":
                    clickSubcontractorTimeout();
                    break;

                case "cfg_action_appstart_deferrals":
                    askActionAppStartInterval();
                    break;

                case "pref_finished_tours_delete":
                    clickFinishedToursDelete();
                    break;

                case "pref_worktime_numeric_key_type":
                    // Summary follows the switch state with the same mapping as in onCreate.
                    preference.setSummary(((CustomSwitchPreference)preference).isChecked() ? R.string.numeric_key_type_hint_numeric : R.string.numeric_key_type_hint_text);
                    break;

                default:
                    return super.onPreferenceTreeClick(preference);
            }

            // Event wurde behandelt
            return true;
        }

        /**
         * Request a reload of certain car properties and updating the correlated preference entry
         */
        private void reloadCarProperties()
        {
            // Shows the progress text before the requests start. One of the two later handlers
            // replaces it.
            sureFindPreference("pref_display", (PreferenceCategory category) -> sureFindPreference("car_props_reload", (preference) ->
                preference.setSummary(R.string.car_props_reload_progress)
            ));

            // Both properties are reloaded with a forced cache. The success handler runs only when
            // both requests succeed. Any failure reaches the whenCompleteUI branch below.
            CarProperties
                .acquire(ApiUtils.CacheDefines.FORCED, CarProperties.Property.MODULE_RIGHTS)
                .thenAcceptBothUI(FirmProperties.acquire(ApiUtils.CacheDefines.FORCED), (properties, properties2) ->
                {
                    GraphicHelper.ensureActivityBy(this);

                    // The request was successful
                    sureFindPreference("pref_display", (PreferenceCategory category) -> sureFindPreference("car_props_reload", (preference) ->
                        preference.setSummary(R.string.car_props_reload_ready)
                    ));

                    // Suspected that the allowance changed
                    appearanceNewTourUI();
                })
                .whenCompleteUI((result, error) -> {

                    // A NotAvailableError from either request still counts as "ready". Only other
                    // errors show the failure text. Both paths re-evaluate the new tour UI
                    // setting.
                    if (error != null)
                    {
                        GraphicHelper.ensureActivityBy(this);

                        // Determine the fitting text
                        final @StringRes int fitting = (ChainableFuture.extractOriginException(error) instanceof CarProperties.NotAvailableError
                            ? R.string.car_props_reload_ready : R.string.car_props_reload_failed);

                        // Show the outcome of the request
                        sureFindPreference("pref_display", (PreferenceCategory category) -> sureFindPreference("car_props_reload", (preference) ->
                            preference.setSummary(fitting)
                        ));

                        // Suspected that the allowance changed
                        appearanceNewTourUI();
                    }
                });
        }

        /**
         * Define the intent filter of the local broadcast receiver
         * @return Created IntentFilter
         */
        private IntentFilter getIntentFilter()
        {
            final IntentFilter filter = new IntentFilter();
            filter.addAction("action_config_driver_changed");

            // Filter definiert
            return filter;
        }

        /**
         * Register the given menu item
         *
         * @param item Selected item
         */
        private boolean yfOptionsItemSelected(final MenuItem item)
        {
            // Determine how to proceed on back
            if (item.getItemId() == android.R.id.home)
            {
                // Close my fragment
                requireActivity().finish();
                // Up navigation closes the whole settings activity.
                return true;
            }

            // Event was not handled
            return false;
        }

        /**
         * Ausfuehren einer zu definierenden Taetigkeit auf ein Klick des Devices
         */
        private void clickDevice()
        {
            // Without mobile internet only a notice is shown. The stored device information and
            // the request time stay untouched.
            try
            {
                // Is a mobile internet active?
                if (!DeviceUtils.hasMobileInternet(getActivity()))
                {
                    // Show a simple dialog
                    BaseDialogInline.advance(this, 1, new BaseDialog.Builder(this)
                        .setTitle(R.string.device_information)
                        .setMessage(R.string.device_info_request_send_error)
                        .setCancelable(false)
                        .setPositiveButton(android.R.string.ok),
                        (fragment, result) -> {}
                    ).showForResult(this, 1);

                    return;
                }

                // Request a service when not running
                if (!DeviceUtils.isServiceConnected(getActivity()))
                    CommunicationService.actionStartAsync(getActivity());

                // Clear the preferences
                Objects.requireNonNull(getPreferenceManager().getSharedPreferences()).edit()
                    .putString("pref_device_display", "")
                    .putString("pref_device_box", "")
                    .putLong("pref_device_request", System.currentTimeMillis())
                    .putLong("pref_device_response", 0)
                    .apply();

                // Runs after the device fields were emptied and the request time stored. Writing
                // pref_device_request reaches onSharedPreferenceChanged while the fragment is
                // resumed, so setDevice shows the "waiting" summary with that time.
                PNAProcessor.number(23).handle();
            }
            catch (Exception e)
            {
                Logger.get().a(TAG, "clickDevice()", e);
            }
        }

        /**
         * Click the driver preference
         */
        private void clickDriver()
        {
            // The vehicle needs to support this
            if (! Driver.get().useDisplayAuth())
                return;

            // Only vehicles that use display authentication react to the click. A property value
            // of 0 means strict authentication is off.
            CarProperties
                .acquire(ApiUtils.CacheDefines.NORMAL, CarProperties.Property.STRICT_AUTHENTICATION)
                .thenApplyAsync(map ->
                    // 0 = disabled
                    Objects.requireNonNull(map.get(CarProperties.Property.STRICT_AUTHENTICATION)).asInt() != 0
                )
                .whenCompleteUI((result, error) ->
                {
                    // result is null when the request failed; strict is then replaced in the error
                    // branch before use.
                    Boolean strict = result;

                    // The cause chain is walked to its root. A missing property means strict mode
                    // cannot be active. Any other failure is treated as strict, so the user still
                    // gets the toast.
                    if (error != null)
                    {
                        // Extract the origin exception
                        var error2 = error;
                        while (error2.getCause() != null) error2 = error2.getCause();

                        // If the certain property doesn't exist, no strict mode can be activate
                        strict = (!(error2 instanceof CarProperties.NotAvailableError));
                    }

                    // Inform the user when the strict user management is active
                    if (strict)
                    {
                        // Show a toast
                        AppUtils.toast(R.string.strict_authentication_on, true);
                    }

                    // The activity could be closed...
                    GraphicHelper.ensureActivityBy(this);
                    // The login dialog is shown whether or not strict mode is on. The toast only
                    // adds a hint.
                    DriverLoginDialog.show(this);
                });
        }

        private void clickNotification()
        {
            BaseDialogInline.advance(this, 1, new BaseDialog.Builder(this, R.layout.dialog_notification_setting)
                .setTitle(R.string.notifications)
                .setCancelable(false)
                .setNegativeButton(android.R.string.cancel)
                .setPositiveButton(android.R.string.ok),
                (fragment, info) -> {
                    // The create step fills the spinners; every other step saves their current
                    // choices into the state.
                    if (info.step() == BaseDialogInline.Step.CREATE_DIALOG)
                        fragment.dialogNotificationCreated(info.dialog(), info.state());
                    else
                        fragment.dialogNotificationSave(info.dialog(), info.state());
                },

                (fragment, result) -> {
                    // Determine the action
                    if (result.action() == BaseDialog.ACTION_POSITIVE)
                    {
                        fragment.dialogNotificationResult(result.dialog());
                        fragment.setNotifications();
                    }
                }
            ).showForResult(this, 1);
        }

        /**
         * The spinner values and labels come from paired arrays; index i of a label array belongs
         * to index i of its values array.
         */
        private void dialogNotificationCreated(final Dialog dialog, final Bundle state)
        {
            try
            {
                // Die zu setzenden Werte initialisieren
                final int tl, sl;

                // Ggf. Zwischenspeicherung
                if (state == null)
                {
                    ConfigurationManager.Notifications notifications = ConfigurationManager.Notifications.getNotifications();
                    tl = notifications.TimeLimit;
                    sl = notifications.SpeedLimit;
                }
                else
                {
                    // On recreation the spinner choices saved by dialogNotificationSave are
                    // restored instead of the stored configuration, so unsaved edits survive.
                    tl = state.getInt(SAVED_STATE_TIME_LIMIT);
                    sl = state.getInt(SAVED_STATE_SPEED_LIMIT);
                }

                // Spinner-Objekte anlegen
                final Spinner timeLimitSpinner  = dialog.findViewById(R.id.spNotification1);
                final Spinner speedLimitSpinner = dialog.findViewById(R.id.spNotification2);

                // Die Werte und Bezeichnungen ermitteln
                final String[] tlStrings    = getResources().getStringArray(R.array.notification_time_limit);
                final int[]    tlValues     = getResources().getIntArray(R.array.notification_time_limit_values);
                final String[] slStrings    = getResources().getStringArray(R.array.notification_speed_limit);
                final int[]    slValues     = getResources().getIntArray(R.array.notification_speed_limit_values);

                // Die Adapter setzen
                final ArrayAdapter<String> tl_adapter = new ArrayAdapter<>(requireContext(), android.R.layout.simple_spinner_item, tlStrings);
                final ArrayAdapter<String> sl_adapter = new ArrayAdapter<>(requireContext(), android.R.layout.simple_spinner_item, slStrings);

                // Und die Auswahlmaske setzen
                tl_adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                sl_adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

                // Die Adapter in den Spinnerobjekten setzen
                timeLimitSpinner.setAdapter(tl_adapter);
                speedLimitSpinner.setAdapter(sl_adapter);

                // Die Selektierten Werte bestimmen und setzen
                GraphicHelper.setSpinnerSelection(timeLimitSpinner, tl, tlValues);
                GraphicHelper.setSpinnerSelection(speedLimitSpinner, sl, slValues);
            }
            catch (Exception e)
            {
                Logger.get().e(TAG, "dialogNotificationCreated()", e);
            }
        }

        /**
         * Stores the current spinner choices in the dialog state so dialogNotificationCreated can
         * restore them.
         */
        private void dialogNotificationSave(final Dialog dialog, final Bundle state)
        {
            try
            {
                // Spinner-Objekte anlegen
                final Spinner timeLimitSpinner  = dialog.findViewById(R.id.spNotification1);
                final Spinner speedLimitSpinner = dialog.findViewById(R.id.spNotification2);

                // Die Werte ermitteln
                final int[] tlValues = getResources().getIntArray(R.array.notification_time_limit_values);
                final int[] slValues = getResources().getIntArray(R.array.notification_speed_limit_values);

                // Werte ermitteln und Zwischenspeichern
                state.putInt(SAVED_STATE_TIME_LIMIT,  GraphicHelper.getSpinnerSelection(timeLimitSpinner, tlValues));
                state.putInt(SAVED_STATE_SPEED_LIMIT, GraphicHelper.getSpinnerSelection(speedLimitSpinner, slValues));
            }
            catch (Exception e)
            {
                Logger.get().e(TAG, "dialogNotificationSave()", e);
            }
        }

        /**
         * Persists the two spinner choices; only called for ACTION_POSITIVE, after which the
         * summary is refreshed.
         */
        private void dialogNotificationResult(final Dialog dialog)
        {
            // Spinner-Objekte anlegen
            final Spinner timeLimitSpinner  = dialog.findViewById(R.id.spNotification1);
            final Spinner speedLimitSpinner = dialog.findViewById(R.id.spNotification2);

            // Die Werte ermitteln
            final int[] tlValues = getResources().getIntArray(R.array.notification_time_limit_values);
            final int[] slValues = getResources().getIntArray(R.array.notification_speed_limit_values);

            // Speichern der Daten
            ConfigurationManager.Notifications.setNotifications
                (
                    GraphicHelper.getSpinnerSelection(timeLimitSpinner, tlValues),
                    GraphicHelper.getSpinnerSelection(speedLimitSpinner, slValues)
                );
        }

        /**
         * Stored values are percentages, for example 120 becomes a scale of 1.2f. Garmin devices
         * use their own value array, which must be read the same way as in clickFontScale. Indices
         * outside the array, such as -1, are ignored.
         */
        private void dialogFontScaleResult(final int selectedElement)
        {
            // Die Werte ermitteln
            final int[] scales = getResources().getIntArray(Device.get().isGarmin() ? R.array.font_scale_setting_value_garmin : R.array.font_scale_setting_value);

            // Not ignore user input
            if (selectedElement >= 0 && selectedElement < scales.length)
            {
                // Speichern der Daten
                ConfigurationManager.App.setFontScale(scales[selectedElement] / 100.f);

                // In der settings muss das Activity neu gestartet werden
                if (getActivity() != null)
                {
                    // Activity neu starten
                    getActivity().finish();
                    // The activity is finished and started again with the same intent so the new
                    // font scale takes effect on this screen.
                    startActivity(getActivity().getIntent());
                }
            }
        }

        /**
         * Array values are milliseconds; a negative value means tours stay until deleted manually
         * (see makeDeletedAfterString). Out-of-range indices are ignored.
         */
        private void dialogToursDeleteResult(int selectedElement)
        {
            final int[] values = getResources().getIntArray(R.array.finished_tours_delete_millis);

            // Not ignore user input
            if (selectedElement >= 0 && selectedElement < values.length)
                ConfigurationManager.App.setFinishedToursDeletedAfter(values[selectedElement]);
        }

        /**
         * Existing notifications are cancelled before the style changes, so none remain in the
         * previous style.
         */
        private void dialogNotificationStyleResult(final ConfigurationManager.Notifications.Style selectedElement)
        {
            // Delete all notifications to avoid undefined behavior
            NotificationManager.get().cancelAll();

            // Speichern der Daten
            ConfigurationManager.Notifications.setStyle(selectedElement);
        }

        /**
         * Show a dialog as possibility to preselect the respective font scale
         */
        private void clickFontScale() {
            // Die aktuelle Schriftgroese
            final int currentScaleValue = (int) (ConfigurationManager.App.getFontScale() * 100);

            // Die Werte ermitteln
            final int[]    values = getResources().getIntArray(Device.get().isGarmin() ? R.array.font_scale_setting_value_garmin : R.array.font_scale_setting_value);

            // Current index - default value
            int activeIndex = -1;

            // Search for the current text scale size
            for (int i = 0; i < values.length; i++)
                if (values[i] == currentScaleValue)
                {
                    // Just for transparency of the current index
                    activeIndex = i;
                    // The stored scale is compared as a whole percentage, for example 1.2 becomes
                    // 120. Without a match, activeIndex stays -1.
                    break;
                }

            // Einmalig einen Dialog anzeigen zum Font Skalieren
            BaseDialogInline.advance(this, 1, new BaseDialog.Builder(this)
                .setTitle(R.string.font_scale)
                .setNegativeButton(android.R.string.cancel)
                .setSingleChoiceList(false, getResources().getStringArray(R.array.font_scale_setting), activeIndex),
                (fragment, info) -> {
                    // ACTION_INPUT carries the chosen list index; dialogFontScaleResult checks its
                    // bounds again.
                    if (info.action() == BaseDialog.ACTION_INPUT)
                        fragment.dialogFontScaleResult(info.result());
                }
            ).showForResult(this, 1);
        }

        /**
         * Create and show a dialog where you can choice the appearance of the float notifications
         */
        private void clickNotificationStyle()
        {
            // Get the current notification style
            final ConfigurationManager.Notifications.Style current = ConfigurationManager.Notifications.getStyle();

            // Anzeigen des Dialoges zur Auswahl
            BaseDialogInline.advance(this, 1, new BaseDialog.Builder(this)
                .setTitle(R.string.notification_style)
                .setPositiveButton(android.R.string.cancel)
                .setSingleChoiceList(false, getResources().getStringArray(R.array.notification_style), current.id())
                .setCancelable(false),
                (fragment, info) -> {
                    if (info.action() == BaseDialog.ACTION_INPUT)
                        fragment.dialogNotificationStyleResult(ConfigurationManager.Notifications.Style.from(info.result()));
                }
            ).showForResult(this, 1);
        }

        /**
         * Labels are built from the same millisecond array that dialogToursDeleteResult reads, so
         * the list index maps straight back to a value.
         */
        private void clickFinishedToursDelete()
        {
            // Get the data
            final int[] values = getResources().getIntArray(R.array.finished_tours_delete_millis);
            final long current = ConfigurationManager.App.getFinishedToursDeletedAfter();

            // Prepare RT data
            int selectedElement = 0;

            // Build labels
            final String[] labels = new String[values.length];
            for (int i = 0; i < values.length; i++)
            {
                labels[i] = makeDeletedAfterString(values[i]);
                // A stored value not found in the array leaves the first entry preselected.
                if (values[i] == current)
                    selectedElement = i;
            }

            // Show the dialog
            BaseDialogInline.advance(this, 1, new BaseDialog.Builder(this)
                .setTitle(R.string.finished_tours_delete)
                .setPositiveButton(android.R.string.cancel)
                .setSingleChoiceList(false, labels, selectedElement)
                .setCancelable(false),
                (fragment, info) -> {
                    if (info.action() == BaseDialog.ACTION_INPUT)
                        fragment.dialogToursDeleteResult(info.result());
                }
            ).showForResult(this, 1);
        }

        /**
         * Create a corresponding string for the property
         *
         * @param property Property to check
         *
         * @return String
         */
        private String makeDeletedAfterString(final long property)
        {
            // Task remains on the terminal
            if (property < 0)
                return getString(R.string.manually);

            // Thresholds in milliseconds: one day is 86,400,000 and one week is 604,800,000; both
            // fit in an int. Below one day the value is shown in whole hours, for example
            // 7,200,000 gives 2 hours. The division truncates, so 5,400,000 gives 1 hour.
            if (property < (1000 * 60 * 60 * 24))
                return getResources().getQuantityString(R.plurals.after_hours, (int) (property / (1000 * 60 * 60)), (int) (property / (1000 * 60 * 60)));

            // From one day up to under a week, the value is shown in whole days, for example
            // 172,800,000 gives 2 days.
            if (property < (1000 * 60 * 60 * 24 * 7))
                return getResources().getQuantityString(R.plurals.after_days, (int) (property / (1000 * 60 * 60 * 24)), (int) (property / (1000 * 60 * 60 * 24)));

            // One week or more is shown in whole weeks, for example 1,209,600,000 gives 2 weeks.
            return getResources().getQuantityString(R.plurals.after_weeks, (int) (property / (1000 * 60 * 60 * 24 * 7)), (int) (property / (1000 * 60 * 60 * 24 * 7)));
        }

        private void clickStateInfoReset()
        {
            Logger.get().d(TAG, "clickStateInfoReset()");

            StateManager.get().clearResults();

            // Minimale Systemmeldung
            BaseDialogInline.advance(this, 1, new BaseDialog.Builder(this)
                .setAutoClose(10000)
                .setTitle(R.string.state_info)
                .setMessage(R.string.state_info_resetted)
                .setPositiveButton(R.string.close),
                (fragment, result) -> {}
            ).showForResult(this, 1);
        }

        private void clickDisplayTimeout()
        {
            // Ruft die Display settings auf
            AppUtils.launchSystemSetting(requireContext(), Settings.ACTION_DISPLAY_SETTINGS, e ->
                Logger.get().a(TAG, "clickDisplayTimeout()", e)
            );
        }

        /**
         * Erzeugt einen passenden String und setzt dies in der Gui korrekt um
         */
        private void setFontScale()
        {
            // Skip functionality for VOLVO versions
            if (BuildConfig.FLAVOR.equals(YellowFleetApp.FLAVOR_VOLVO))
                return;

            try
            {
                // Die aktuelle Scale auslesen
                float scale = ConfigurationManager.App.getFontScale();

                // Ermitteln des zugehoerigen Strings
                int    currentValue = (int) (100 * scale);

                final String[] strings = getResources().getStringArray(R.array.font_scale_setting);
                // The Garmin array must line up index by index with font_scale_setting, because
                // the label is taken from the same position.
                final int[]    values  = getResources().getIntArray(Device.get().isGarmin() ? R.array.font_scale_setting_value_garmin : R.array.font_scale_setting_value);

                // Secure string initialization
                String temp = "";
                for (int i = 0; i < values.length; i++)
                {
                    if (values[i] == currentValue)
                    {
                        temp = strings[i];
                        break;
                    }
                }

                // Without a matching entry, a generic "scaling" text with the percentage is shown,
                // for example "120%".
                final String msgScaling = temp.isEmpty() ? getString(R.string.scaling) + " " + currentValue + "%" : temp;

                // Key fuer die Preference bestimmen
                sureFindPreference("pref_fontscale", (Preference preference) -> preference.setSummary(msgScaling));
            }
            catch (Exception e)
            {
                Logger.get().a(TAG, "setFontScale()", e);
            }
        }

        private void setFinishedTourDeletedAfter()
        {
            final long current = ConfigurationManager.App.getFinishedToursDeletedAfter();

            sureFindPreference("pref_finished_tours_delete", (Preference preference) -> preference.setSummary(makeDeletedAfterString(current)));
        }

        /**
         * Anagemeldeten Fahrer anzeigen
         */
        private void setDriverKey()
        {
            // The driver name is preferred over the key. An empty key shows "not registered" even
            // when a name is stored.
            try
            {
                // Key fuer die Preference bestimmen
                final String driverKey = Objects.requireNonNull(getPreferenceManager().getSharedPreferences()).getString("pref_driverkey", "");
                final String driverName = getPreferenceManager().getSharedPreferences().getString("pref_drivername", "");

                // Key fuer die Preference bestimmen
                sureFindPreference("pref_driverkey", (Preference preference) -> preference.setSummary(
                        driverKey.isEmpty() ? getString(R.string.driver_key_not_exists) : getString(R.string.driver_key_registered, !driverName.isEmpty() ? driverName : driverKey)
                ));
            }
            catch (Exception e)
            {
                Logger.get().a(TAG, "setDriverKey()", e);
            }
        }

        private void setDevice()
        {
            try
            {
                // Hole Wert(e)
                final SharedPreferences preferences = getPreferenceManager().getSharedPreferences();
                if (preferences == null)
                    throw new NullPointerException("getPreferenceManager().getSharedPreferences() failed");

                // Nutzerhinweis generieren
                final String  display  = preferences.getString("pref_device_display", "");
                final String  box      = preferences.getString("pref_device_box", "");
                final long    request  = preferences.getLong("pref_device_request", 0);
                final long    response = preferences.getLong("pref_device_response", 0);
                // Separator placed after each non-empty part of the device summary.
                final String  separator = "\n";

                // Hat der Nutzer bisher keine Abfrage vorgenommen?
                if (display.isEmpty() && (request == 0))
                {
                    // Nothing requested yet: no display text and no request time stored.
                    sureFindPreference("pref_device", (Preference preference) -> preference.setSummary(R.string.device_info_click_to_get_information));

                    // Nichts mehr tun!
                    return;
                }

                // Actually waiting...
                if (display.isEmpty() && (request > 0))
                {
                    // A request was sent, identified by a stored request time, but no display text
                    // has come back yet. The summary shows when the request was made.
                    sureFindPreference("pref_device", (Preference preference) -> preference.setSummary(getString(R.string.device_info_click_to_get_information_again, DateTimeUtils.toDateString(request), DateTimeUtils.toShortTimeString(request))));

                    // Nichts mehr tun!
                    return;
                }

                // Now display the accumulated data
                String message = "";
                message += display.isEmpty() ? "" : getString(R.string.display) + ": " + display + separator;
                message += box.isEmpty() ? "" : getString(R.string.device_info_connected_with, box) + separator;

                // The response time is only appended when one was stored. A response of 0 means no
                // answer yet.
                if (response > 0)
                    message += getString(R.string.device_info_status, DateTimeUtils.toDateString(response), DateTimeUtils.toShortTimeString(response));

                // Now display it
                final String finalMessage = message.trim();
                // trim() drops the trailing line break left when the last appended part was
                // display or box.
                sureFindPreference("pref_device", (Preference preference) -> preference.setSummary(finalMessage));
            }
            catch (Exception e)
            {
                Logger.get().a(TAG, "setDevice()", e);
            }
        }

        private void setDisplayTimeout()
        {
            try
            {
                // A 120,000 ms default is used when the system value is missing. The value is
                // compared as text because the resource array holds strings. Without a match the
                // summary stays empty.
                int timeOut = Settings.System.getInt(requireActivity().getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, 120 * 1000);

                // Ermitteln des zugehoerigen String
                final String[] currentValues = getResources().getStringArray(R.array.display_timeout_setting_value);
                final String[] optionValues  = getResources().getStringArray(R.array.display_timeout_setting);

                String msgScaling = "";
                for (int i = 0; i < currentValues.length; i++)
                {
                    // Ein Matching?
                    if ( currentValues[i].equals(String.valueOf(timeOut)) )
                    {
                        // Uebernahme
                        msgScaling = optionValues[i];
                        break;
                    }
                }

                // Key fuer die Preference bestimmen
                final String finalMsgScaling = msgScaling;
                sureFindPreference("pref_display_timeout", (Preference preference) -> preference.setSummary(finalMsgScaling));
            }
            catch (Exception e)
            {
                Logger.get().a(TAG, "setDisplayTimeout()", e);
            }
        }

        /**
         * Taetigkeiten betreffende der Notification settings
         */
        private void setNotifications()
        {
            try
            {
                ConfigurationManager.Notifications notifications  = ConfigurationManager.Notifications.getNotifications();
                sureFindPreference("pref_notification_dialog", (Preference preference) -> preference.setSummary(getString(R.string.notification_settings, notifications.TimeLimit, notifications.SpeedLimit)));
            }
            catch (Exception e)
            {
                Logger.get().a(TAG, "setNotifications()", e);
            }
        }

        /**
         * Anzeigen des Notification-Style
         */
        private void setNotificationStyle()
        {
            try
            {
                sureFindPreference("pref_notification_style", (Preference preference) -> {
                    // A switch expression over the enum must cover every Style constant. Adding a
                    // constant without a case here stops compilation.
                    final String text = switch (ConfigurationManager.Notifications.getStyle())
                    {
                        case FULLSCREEN -> getString(R.string.notification_style_fullscreen);
                        case ANDROID -> getString(R.string.notification_style_android);
                        case SMART -> getString(R.string.notification_style_smart);
                    };

                    preference.setSummary(text);
                });
            }
            catch (Exception e)
            {
                Logger.get().a(TAG, "setNotificationStyle()", e);
            }
        }

        /**
         * Anzeigen des App-Style
         */
        private void setAppMode()
        {
            // Default is Fleet mode
            final String appModeText = (SCRegistration.Mode.current(requireContext()) == SCRegistration.Mode.FLEET) ? getResources().getString(R.string.app_mode_fleet) : getResources().getString(R.string.app_mode_sub);

            // Set the mode
            sureFindPreference("cfg_subcontractor_mode", (Preference preference) -> preference.setTitle(appModeText));
        }

        private void setSubcontractorTimeout()
        {
            try
            {
                final int timeOut = SCRegistration.getTimeout(requireContext());

                // Ermitteln des zugehoerigen String
                final int[]    valueTimes    = getResources().getIntArray(R.array.subcontrator_timeout_values);
                final String[] optionStrings = getResources().getStringArray(R.array.subcontrator_timeout_setting);

                String msgScaling = "";
                // Without a matching timeout the summary stays empty.
                for (int i = 0; i < valueTimes.length; i++)
                {
                    // Ein Matching?
                    if (valueTimes[i] == timeOut)
                    {
                        // Uebernahme
                        msgScaling = optionStrings[i];
                        break;
                    }
                }

                final String finalMsgScaling = msgScaling;
                sureFindPreference("cfg_subcontractor_timeout", (Preference preference) -> preference.setSummary(finalMsgScaling));
            }
            catch (Exception e)
            {
                Logger.get().a(TAG, "setSubcontractorTimeout()", e);
            }
        }

        /**
         * Set summary value for the deferrals of a specified action on the event {@link ActionOnEventSetting.Event#APP_START}
         */
        private void setActionAppStart()
        {
            // Async work
            ChainableFuture.produceAsync(EventDrivenActions.Interval::current).thenAcceptBothUI(
                // Build a dedicated event configuration and determine whether an action is defined
                ChainableFuture.produceAsync(() -> new ActionOnEventSetting(PropertyManager.createReader()).hasActionFor(ActionOnEventSetting.Event.APP_START)),
                (dynamicInterval, hasAction) -> {
                    // Value is only necessary when any action is exists
                    if (hasAction)
                        sureFindPreference("cfg_action_appstart_deferrals", preference -> {
                            // Set the new value
                            preference.setSummary(calcHoursDiff(dynamicInterval));
                        });
                }
            );
        }

        /**
         * Apperance for the category 'new tour gui'
         * - preference for activating the new tour gui
         * - preference for activation native font scaling
         */
        private void appearanceNewTourUI()
        {
            // Skip functionality for VOLVO versions
            if (BuildConfig.FLAVOR.equals(YellowFleetApp.FLAVOR_VOLVO))
                return;

            // Determine the new tour gui setting
            UIConfig.AbilityChangeUI.get(requireContext()).useNewUI().thenAcceptUI(result ->
            {
                // The fragment can be activate yet
                GraphicHelper.ensureActivityBy(this);

                // Enabling the new tour UI has a direct consequence on other settings and must be follow them
                sureFindPreference("pref_display", (PreferenceCategory p1) -> sureFindPreference("pref_use_new_tour_gui", (CustomSwitchPreference preference) ->
                        preference.setChecked(result)
                ));

                // Enabling the new tour UI has a direct consequence on other settings and must be follow them
                sureFindPreference("pref_display", (PreferenceCategory p1) -> sureFindPreference("cfg_native_font_size_tour_ui", (CustomSwitchPreference preference) ->
                        preference.setEnabled(result)
                ));
            });
        }

        /**
         * Define whether the option for action on application start is visible
         */
        private void appearanceActionAppStart()
        {
            // Set the visibility for this setting
            ChainableFuture.produceAsync(() -> new ActionOnEventSetting(PropertyManager.createReader()).hasActionFor(ActionOnEventSetting.Event.APP_START)).thenAcceptUI(state ->
                // Display the correct value
                sureFindPreference("pref_action_appstart", (Preference preference) -> preference.setVisible(state))
            );
        }

        /**
         * Configuration for the virtual car disconnection
         */
        private void appearanceVirtualCar()
        {
            // Will be reconfigured later if the car is available
            sureFindPreference("pref_virtual_car_disconnect", (index) -> index.setVisible(false));

            // No need for terminal mode
            if ( ! MainUIConfigurator.instance().isTerminal() )
            {
                // Find the easy-reachable virtual vehicle
                VirtualCar.current(true, VirtualCar.easyDisconnect(ApiUtils.CacheDefines.FORCED)).thenAcceptUI(vCar ->
                {
                    // The fragment can be activate yet
                    GraphicHelper.ensureActivityBy(this);

                    // Has end point a virtual car?
                    if (vCar.hasVehicle() && vCar.parameter())
                    {
                        // The entry becomes visible only when a reachable virtual car with its
                        // easy-disconnect flag set exists. It was hidden before the request, and
                        // terminal mode never shows it.
                        sureFindPreference("pref_virtual_car_disconnect", (index) ->
                        {
                            index.setVisible(true);
                            index.setTitle(VirtualCar
                                .formatFor(vCar.vehicle(), R.string.virtual_car_do_disconnect, mColorHighlight)
                            );
                        });
                    }
                });
            }
        }

        /**
         * Set the value(s) for critical preferences
         *
         * @param locationRequested {@code true} to enforce a location request, {@code false} otherwise
         */
        private void appearanceCritical(final boolean locationRequested)
        {
            // Counts the critical entries that end up visible. Only the synchronous parts of the
            // blocks below increment it. The location entry counts whenever it is found, before
            // its asynchronous state arrives. The whole "pref_critical" container is hidden when
            // the count stays 0 after all five checks.
            final var sesOrder = new AtomicInteger(0);

            // Can only deactivate in very few cases
            sureFindPreference("pref_power_management_save_mode", (Preference preference) ->
            {
                // Abfrage des PowerManagements
                final PowerManagementOptimization.State powerSaveMode = PowerManagementOptimization.isPowerSaveMode();
                // Hidden when the power save mode is not available. The title, summary and layout
                // then switch between the ON and the other state.
                final boolean visible = (powerSaveMode != PowerManagementOptimization.State.NOT_AVAILABLE);

                // Allow the setting only when its vital
                preference.setVisible(visible);

                // Did the dispatcher not anticipate the optimization necessary for tracking?
                if (visible)
                {
                    // Inc the counter to hide the container later when no one show
                    sesOrder.incrementAndGet();

                    // Change the layout manually to avoid hard-coded XML-based changes to minimize the amount of edits!
                    preference.setTitle(powerSaveMode == PowerManagementOptimization.State.ON ? R.string.power_management_save_mode : R.string.power_management_save_mode_on);
                    preference.setSummary(powerSaveMode == PowerManagementOptimization.State.ON ? R.string.power_management_improvements : R.string.power_management_deterioration);

                    // Define the corresponding preference layout
                    preference.setLayoutResource(powerSaveMode == PowerManagementOptimization.State.ON ? R.layout.preference_critical_fatal : R.layout.preference);
                }
            });

            sureFindPreference("pref_power_management_optimization", (Preference preference) ->
            {
                // Abfrage des PowerManagements
                final PowerManagementOptimization.State powerSaveMode = PowerManagementOptimization.isBatteryOptimized();
                // Battery optimization that is ON gets the fatal layout only while location
                // tracking is active; otherwise it gets the plain critical layout.
                final boolean visible = (powerSaveMode != PowerManagementOptimization.State.NOT_AVAILABLE);

                // Allow the setting only when its vital
                preference.setVisible(visible);

                // Did the dispatcher not anticipate the optimization necessary for tracking?
                if (visible)
                {
                    // Inc the counter to hide the container later when no one show
                    sesOrder.incrementAndGet();

                    // Change the layout manually to avoid hard-coded XML-based changes to minimize the amount of edits!
                    preference.setTitle(powerSaveMode == PowerManagementOptimization.State.ON ? R.string.power_management_optimization : R.string.power_management_optimization_on);
                    preference.setSummary(powerSaveMode == PowerManagementOptimization.State.ON ? R.string.power_management_improvements : R.string.power_management_deterioration);

                    // Define the corresponding preference layout
                    preference.setLayoutResource((powerSaveMode == PowerManagementOptimization.State.ON) ? (LocationTrack.locationTrackingActive() ? R.layout.preference_critical_fatal : R.layout.preference_critical) : R.layout.preference);
                }
            });

            sureFindPreference("pref_permission_background_location", (Preference preference) ->
            {
                // Counted unconditionally, so the critical container stays visible whenever the
                // location entry exists. This holds even though its summary and layout are only
                // set later on the UI thread.
                sesOrder.incrementAndGet();

                // User requests a summary
                if (locationRequested)
                    preference.setSummary(R.string.car_props_reload_progress);

                // A forced read is only made when locationRequested is true, which happens in
                // onCreate and after a context action. onResume uses the cached value.
                Gps.retrieveSettingApproval(locationRequested ? ApiUtils.CacheDefines.FORCED : ApiUtils.CacheDefines.NORMAL).thenAcceptUI(state ->
                {
                    // Analysing the state
                    Logger.get().d(TAG, "Setting for Location: " + state);

                    // The activity could be closed...
                    GraphicHelper.ensureActivityBy(this);

                    // Change summary, layout and maybe enabled of the preference itself
                    preference.setSummary(state.description());
                    preference.setLayoutResource(state.layout());

                    // User requests this permission
                    if (locationRequested)
                    {
                        // Remember the original state of GPS
                        mLocationMenuActive = true;

                        // Should'nt push the user to elevate her approval?
                        if (state == Gps.SettingLocationState.ENABLED_BY_USER_PERMISSION_ALARM || state == Gps.SettingLocationState.ENABLED_BY_DISPATCHER_PERMISSION_ALARM || (state == Gps.SettingLocationState.DISABLED_BY_DISPATCHER && !ConfigurationManager.Gps.approvalOnDisable()))
                            HomeMainActivity.launchGpsApprovalUI(state);
                    }
                });
            });

            // Show the data saver option only when available
            sureFindPreference("pref_data_saver_optimization", (Preference preference) ->
            {
                // A data saver that is not available hides the entry and does not count toward the
                // container.
                final DataSaverOptimization.Mode mode = DataSaverOptimization.determine(requireContext());

                // Show preference only when available
                if (mode != DataSaverOptimization.Mode.NOT_AVAILABLE)
                {
                    // Inc the counter to hide the container later when no one show
                    sesOrder.incrementAndGet();

                    // Change the layout manually to avoid hard-coded XML-based changes to minimize the amount of edits!
                    preference.setTitle(mode == DataSaverOptimization.Mode.OPTIMIZED ? R.string.data_saver_opt_title_on : R.string.data_saver_opt_title_off);
                    preference.setSummary(mode == DataSaverOptimization.Mode.OPTIMIZED ? R.string.data_saver_opt_on : R.string.data_saver_opt_off);

                    // Define the corresponding preference layout
                    preference.setLayoutResource(mode == DataSaverOptimization.Mode.OPTIMIZED ? R.layout.preference_critical_fatal : R.layout.preference);
                }
                else
                    preference.setVisible(false);
            });

            // Only for lower version of Android
            sureFindPreference("pref_yf_api_verification", (CustomSwitchPreference preference) ->
            {
                // Only for Android API 29-
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
                {
                    // Disable for Android API >= 29
                    preference.setVisible(false);
                    return;
                }

                // Inc the counter to hide the container later when no one show
                sesOrder.incrementAndGet();

                // Take the almost secure check - for the browser like a MtM
                boolean checked = Objects.requireNonNull(getPreferenceManager().getSharedPreferences()).getBoolean("pref_yf_api_verification", false);

                // Apply the state
                preference.setChecked(checked);

                // Set or reset the summary
                if (checked)
                    preference.setSummary(R.string.api_host_verifying_lazy);
                else
                    preference.setSummary(R.string.api_host_verifying_default);
            });

            // Hide the container
            if (sesOrder.get() == 0)
                sureFindPreference("pref_critical", preference -> preference.setVisible(false));
        }

        /**
         * Ask for the interval for actions on the event 'APP_START'
         */
        private void askActionAppStartInterval()
        {
            // Run async to read stored interval
            ChainableFuture.produceAsync(EventDrivenActions.Interval::current).thenAcceptUI(currentInterval ->
            {
                // An AtomicInteger is used because the click listeners below change the selection
                // inside lambdas. If the stored interval is not in the range, the first entry is
                // preselected.
                final var currentIndex = new AtomicInteger(0);

                // Getting a copy for selection
                final List<String> acceptedIntervals = new ArrayList<>();
                // The list order follows range(), so list index and range index stay equal.
                for (long interval : EventDrivenActions.Interval.range())
                {
                    // Teach the new index?
                    if (interval == currentInterval)
                        currentIndex.set(acceptedIntervals.size());

                    // Build a string representation
                    acceptedIntervals.add(calcHoursDiff(interval));
                }

                // Interval.change receives the selected index into range(), not the interval
                // value. The summary is refreshed afterwards from the stored value.
                new AlertDialog.Builder(requireActivity())
                    .setTitle(R.string.action_on_appstart_deferrals)
                    .setSingleChoiceItems(acceptedIntervals.toArray(new String[0]), currentIndex.get(), (dialog, which) -> currentIndex.set(which))
                    .setPositiveButton(android.R.string.ok, (dialog, which) ->
                    {
                        // Write the value fixed and selected earlier back into the configuration
                        ChainableFuture.runAsync(() -> EventDrivenActions.Interval.change(currentIndex.get())).thenAcceptAsync(e -> setActionAppStart(), ChainableFuture.de());
                    })
                    .setNegativeButton(R.string.cancel, null)
                    .show();
            });
        }

        /**
         * User do click the preference to find the time out for the subcontractor
         */
        private void clickSubcontractorTimeout()
        {
            // find current value
            final int timeOut = SCRegistration.getTimeout(requireContext());

            // Ermitteln des zugehoerigen String
            final int[] valueTimes = getResources().getIntArray(R.array.subcontrator_timeout_values);

            // Compare the value for select the correct index
            int activeIndex = -1;
            // When the developer option is hidden, the first timeout entry is dropped from the
            // list shown below. Every index is then shifted down by one. For example, a stored
            // timeout equal to valueTimes[3] preselects list entry 2. If nothing matches,
            // activeIndex stays -1.
            for (int i = !ConfigurationManager.App.showDevOption() ? 1 : 0; i < valueTimes.length; i++)
                if (valueTimes[i] == timeOut)
                {
                    // Just for transparency of the current index
                    activeIndex = (i - (!ConfigurationManager.App.showDevOption() ? 1 : 0));
                    break;
                }

            // Get the time out accepted values
            final List<String> timeOutArray = new ArrayList<>(List.of(getResources().getStringArray(R.array.subcontrator_timeout_setting)));
            if (!ConfigurationManager.App.showDevOption())
                timeOutArray.remove(0);

            // Show a dialog to choose new timeout value
            BaseDialogInline.advance(this, 1, new BaseDialog.Builder(this)
                .setTitle(R.string.pref_subcontractor_login_timeout)
                .setPositiveButton(android.R.string.cancel)
                .setSingleChoiceList(false, timeOutArray.toArray(new String[0]), activeIndex),
                (fragment, info) -> {
                    if (info.action() == BaseDialog.ACTION_INPUT)
                        fragment.dialogSubcontractorLoginTimeoutResult(info.result());
                }
            ).showForResult(this, 1);
        }

        /**
         * Speichern der subcontractor Timeinformation
         *
         * @param selectedElement Selected element in String array
         */
        private void dialogSubcontractorLoginTimeoutResult(final int selectedElement)
        {
            // Undoes the shift made in clickSubcontractorTimeout. Without the developer option,
            // picked entry 2 maps back to valueTimes[3]. Out-of-range picks, such as -1 shifted to
            // 0 with the developer option shown, are dropped by the bounds check.
            final int[] valueTimes = getResources().getIntArray(R.array.subcontrator_timeout_values);

            // Correct offset because the first option was deleted before
            int selected = selectedElement + (!ConfigurationManager.App.showDevOption() ? 1 : 0);

            // Ignore invalid selections
            if (selected >= 0 && selected < valueTimes.length)
            {
                // A matching found
                SCRegistration.setTimeout(requireContext(), valueTimes[selected]);

                // Entsprechend Neustart des Timers es impliziert  - ebenso die neue Nutzung des Timeouts
                SCValidation.start(requireContext(), SCSession.current(requireContext()).registration());
            }
        }

        /**
         * Show a dialog where the possibly to select
         */
        private void askForTelemetryProviding()
        {
            // Atomic holders let the checkbox listeners and the OK handler share the two choices.
            final var logging = new AtomicBoolean(false);
            final var backup = new AtomicBoolean(false);

            final FragmentActivity activity = requireActivity();

            // Inflate the layout
            final View view = activity.getLayoutInflater().inflate(R.layout.publish_telemetry_select, null, false);

            // Show the dialog
            AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle(R.string.activities_notify_running_dev_upload)
                .setView(view)
                .setPositiveButton(android.R.string.ok, (dlg, id) ->
                {
                    // The view accepts the given values
                    final List<StorageUtils.StoragePath> requests = new LinkedList<>();

                    // Considerate
                    if (logging.get()) requests.add(StorageUtils.StoragePath.LOGGING);
                    if (backup.get())  requests.add(StorageUtils.StoragePath.BACKUP);

                    // Start the publisher action
                    publishTelemetry(requests);
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();

            // Prevent locking - user must emit a choice
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);

            ((CompoundButton)view.findViewById(R.id.btn_publish_log)).setOnCheckedChangeListener((compoundButton, isChecked) -> {
                // The OK button is disabled right after show() and before any box is checked.
                // AlertDialog.getButton only returns the button once the dialog is shown. The
                // button is re-enabled here only while at least one of logging or backup is
                // checked.
                logging.set(isChecked);
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled( logging.get() || backup.get());
            });
            ((CompoundButton)view.findViewById(R.id.btn_publish_backup)).setOnCheckedChangeListener((compoundButton, isChecked) -> {
                backup.set(isChecked);
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled( logging.get() || backup.get());
            });
        }

        /**
         * This entry-point starts the whole approval routine
         *
         * @param byUserAction {@code true} the method was called by user, {@code false} the method was called automatically
         */
        private void onLocationApprovalChange(final boolean byUserAction)
        {
            // Remember the state
            if (byUserAction)
                mLocationMenuActive = false;

            // Reset permission cache
            Permissions.get().resetPermissionCache();

            // Display the current state of the approval and allow clicks
            Gps.toggleLocationApproval(byUserAction, this, mColorHighlight,  (fragment, approval) ->
            {
                // Was a permission request send?
                if (approval != null)
                {
                    // Reserve the selected permission
                    final String permission;

                    // Use must accept location access at any time
                    final boolean settings;
                    // The background permission on Android Q and later always goes through the
                    // app's system settings page. Otherwise `settings` works out to true only when
                    // the first operand is false and the launcher was already started. That first
                    // operand is "Android Q or later and the approval is not
                    // ENABLED_BY_DISPATCHER_LOW". So the first such call uses the direct
                    // permission request and flips mPermissionLauncherStarted; every later call
                    // opens the settings page instead. When the first operand is true, the
                    // short-circuit leaves the flag untouched and the direct request for fine
                    // location is used.
                    if (approval == Gps.LocationApproval.ENABLED_BY_DISPATCHER_HIGH && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
                    {
                        // Background location has to be granted in the system settings
                        permission = Manifest.permission.ACCESS_BACKGROUND_LOCATION;
                        settings = true;
                    }
                    else
                    {
                        // Request the permission directly; fall back to the system settings once the launcher was already used
                        settings = !((Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && approval != Gps.LocationApproval.ENABLED_BY_DISPATCHER_LOW) || !mPermissionLauncherStarted.getAndSet(true));
                        permission = Manifest.permission.ACCESS_FINE_LOCATION;
                    }

                    // Request accepting
                    if (settings)
                        fragment.mOpenPermissions.launch(AppUtils.combineLauncher(fragment.requireContext(), Settings.ACTION_APPLICATION_DETAILS_SETTINGS));
                    else
                        fragment.mPermissionLauncher.launch(permission);
                }
                else
                    // A context action was send. Then display results at the end.
                    fragment.appearanceCritical(true);
            });
        }

        /**
         *  Launch the publisher to a chosen directory in the saf
         *
         * @param what What has to publish?
         */
        private void publishTelemetry(final List<StorageUtils.StoragePath> what)
        {
            // An empty selection never opens the directory picker.
            if (what.isEmpty())
                return;

            // The supplier turns the list into the array form the picker result carries back to
            // launchPublishingTelemetry.
            mOpenSubtree.launch(Pair.create( what, (Supplier<List<StorageUtils.StoragePath>, StorageUtils.StoragePath[]>) list -> list.toArray(new StorageUtils.StoragePath[0]) ));
        }

        /**
         * Launched the publisher to a chosen directory in the saf
         *
         * @param what What must be publish?
         */
        private static void launchPublishingTelemetry(final Pair<StorageUtils.StoragePath[], Uri> what)
        {
            // Is the selection valid?
            if (what == null)
                return;

            // A null result stops before this line, so no publishing starts without a chosen
            // directory.
            Logger.get().d(TAG, "SelectDirectorySubtree: " + what.second.getPath() + ", " + Arrays.toString(what.first));

            // Start publishing
            StorageUtils.Telemetry.publish(what.second, what.first)
                .thenAcceptAsync( result -> AppUtils.successToast(YellowFleetApp.getAppContext().getString(R.string.publish_telemetry_success), true) )
                .whenCompleteAsync(Logger.onFailedResult(TAG, "launchPublishingTelemetry()", e -> AppUtils.toast(YellowFleetApp.getAppContext().getString(R.string.publish_telemetry_failed, e.getMessage()), true) ));
        }

        /**
         * Offers the TLS advice after the verification option was switched on. The refusal path
         * undoes the change.
         */
        private void showSecurityAdvice(final SharedPreferences settings, final String preference)
        {
            BaseDialogInline.advance(this, 1, new BaseDialog.Builder(this)
                    .setTitle("BelmeZa API")
                    .setMessage(R.string.tls_security_advice)
                    .setPositiveButton(R.string.ignore_security_advice)
                    .setNegativeButton(android.R.string.cancel),
                (fragment, result) -> {
                    // Any outcome other than ACTION_POSITIVE counts as refusal. The stored flag is
                    // reset, and the critical container is redrawn so the switch and summary match
                    // the stored value again.
                    if (result.action() != BaseDialog.ACTION_POSITIVE)
                    {
                        // Not ignore the risk, then undo the config change
                        settings.edit().putBoolean(preference, false).apply();

                        // Refresh the container
                        appearanceCritical(false);
                    }
                }
            ).showForResult(this, 1);
        }
    }

    /* Override the standard module observer */
    public static class Observer extends ModuleObserver
    {
        /**
         * Observes the settings module by its mask; start, stop, update and init do nothing here.
         */
        public Observer()
        {
            super(ModuleManager.EModule.SETTINGS.mask());
        }

        /**
         * One measurement title, the settings label.
         */
        @Override
        protected ArrayList<String> getMeasurementTitles()
        {
            final ArrayList<String> list = new ArrayList<>();
            list.add(getString(R.string.settings));
            return list;
        }

        /**
         * No work to start or stop for this module.
         */
        @Override
        public void start()
        {
        }

        @Override
        public void stop()
        {
        }

        @Override
        public void update(boolean terminal)
        {

        }

        @Override
        protected void init()
        {
        }
    }
}
