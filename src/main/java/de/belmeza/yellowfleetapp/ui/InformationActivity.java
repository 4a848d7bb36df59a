/*
 * Shows a read-only information screen: the activity hosts one preference fragment that fills its
 * entries with app, device, connectivity, driver, navigator, vehicle and trailer details, and
 * removes entries that do not fit the current mode. The fragment sets fixed values once in
 * onCreate and refreshes live values in onResume. It keeps them current through a broadcast
 * receiver, a shared-preference listener, a volume callback and a trailer flow subscription.
 * onPause releases the first three and onDestroyView the flow. The phone-number entry starts a
 * permission flow through two result launchers that both end in onPermissionResult, and a nested
 * module observer only supplies a title.
 */
package de.belmeza.yellowfleetapp.ui;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.nfc.NfcAdapter;
import android.os.Build;
import android.os.Build.VERSION;
import android.os.Bundle;
import android.provider.Settings;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.core.view.MenuProvider;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;
import androidx.preference.PreferenceScreen;

import com.google.android.gms.oss.licenses.v2.OssLicensesMenuActivity;

import de.belmeza.api.ApiUtils;
import de.belmeza.app.libyfapl.ChainableFuture;
import de.belmeza.app.libyfapl.Flow;
import de.belmeza.auth.AuthenticationDialogs;
import de.belmeza.lib.common.virtual.fun.Consumer;
import de.belmeza.lib.common.yfui.GraphicHelper;
import de.belmeza.yellowfleetapp.activities.BuildConfig;
import de.belmeza.yellowfleetapp.activities.R;
import de.belmeza.yellowfleetapp.app.Development;
import de.belmeza.yellowfleetapp.app.DeviceIdentification;
import de.belmeza.yellowfleetapp.app.YellowFleetApp;
import de.belmeza.yellowfleetapp.configuration.ConfigurationManager;
import de.belmeza.yellowfleetapp.configuration.ConfigurationManager.Connection;
import de.belmeza.yellowfleetapp.core.config.MainUIConfigurator;
import de.belmeza.yellowfleetapp.core.device.CarProperties;
import de.belmeza.yellowfleetapp.core.device.Device;
import de.belmeza.yellowfleetapp.core.device.Trailers;
import de.belmeza.yellowfleetapp.core.device.VirtualCar;
import de.belmeza.yellowfleetapp.core.device.VirtualCar.IVehicle;
import de.belmeza.yellowfleetapp.core.dialogs.BaseDialog;
import de.belmeza.yellowfleetapp.core.dialogs.BaseDialogInline;
import de.belmeza.yellowfleetapp.core.driver.Driver;
import de.belmeza.yellowfleetapp.core.module.ModuleManager;
import de.belmeza.yellowfleetapp.core.module.ModuleObserver;
import de.belmeza.yellowfleetapp.core.navigator.Navigator;
import de.belmeza.yellowfleetapp.core.navigator.SelectNavigatorWithUI;
import de.belmeza.yellowfleetapp.core.ui.whatsnew.Assistant;
import de.belmeza.yellowfleetapp.core.utils.AppUtils;
import de.belmeza.yellowfleetapp.core.utils.Permissions;
import de.belmeza.yellowfleetapp.logger.Logger;
import de.belmeza.yellowfleetapp.utils.DeviceUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Thin host: all content and behaviour live in InformationFragment, which this activity places
 * into its container layout.
 */
public class InformationActivity extends BaseActivity {

    @Override
    protected void onCreate( final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_container);
        // Each call of onCreate commits a new fragment with replace, so the container never holds
        // two information fragments at once.
        getSupportFragmentManager()
            .beginTransaction()
            .replace(R.id.fragmentXml, new InformationFragment())
            .commit();

        // The action bar can be missing, depending on the theme. The up arrow enabled here is
        // handled by the fragment's MenuProvider, which finishes this activity.
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }

    

/**
 * Module observer for the information screen: its lifecycle hooks are empty, and its only output
 * is the title list.
 */
public static class Observer extends ModuleObserver {

    /**
     * Konstruktor
     */
    public Observer() {
        // The INFORMATION mask passed to the base class is what ties this observer to its module.
        super(ModuleManager.EModule.INFORMATION.mask());
    }

    @Override
    protected void init() {
        // nichts
    }

    @Override
    public void start() {
        // nichts
    }

    @Override
    public void stop() {
        // nichts
    }

    @Override
    protected ArrayList<String> getMeasurementTitles() {
        // Always exactly one title, the localized information string.
        ArrayList<String> data = new ArrayList<>();
        data.add(getString(R.string.information));
        return data;
    }

    @Override
    public void update(boolean internalUpdate) {
        // nichts
    }
}

    
public static class InformationFragment extends PreferenceFragmentCompat
        implements SharedPreferences.OnSharedPreferenceChangeListener, Device.Callback {

    /**
     * Tag for every log line written by the fragment and its receiver.
     */
    private static final String TAG = "InformationF";

    /**
     * Bundle key under which onSaveInstanceState stores mVirtualCar and determineVirtualConnection
     * reads it back.
     */
    private static final String KEY_VIRTUAL_CAR = "key.virtual.car";

    /**
     * Filled once in onCreate; the isEmpty guard stops a second onCreate on the same instance from
     * adding duplicates. The launchers, the permission checks and the dialog helper all read this
     * list.
     */
    private final List<String> MY_PERMISSIONS = new ArrayList<>();
    /**
     * Declared as a field initializer so registration happens before the fragment is created, as
     * registerForActivityResult requires. The result code of the launched screen is ignored; the
     * permissions are checked again directly on return.
     */
    private final ActivityResultLauncher<Intent> mOpenPermissions = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            result -> {
                final var granted = Permissions.get().checkPermissionsGranted(requireContext(), MY_PERMISSIONS.toArray(new String[0]));
                onPermissionResult(granted);
            });

    /**
     * result starts as true, meaning "something missing". A null map counts as missing. Otherwise
     * every listed permission must map to TRUE, and a permission absent from the map counts as
     * denied. Example: {READ_PHONE_STATE=true, READ_PHONE_NUMBERS=false} leaves result true, so
     * onPermissionResult(false) shows the permission dialog again.
     */
    private final ActivityResultLauncher<String[]> mPhonePermission = registerForActivityResult(
            new ActivityResultContracts.RequestMultiplePermissions(),
            map -> {
                var result = true;
                if (map != null) {
                    result = false;
                    for (var permission : MY_PERMISSIONS) {
                        if (!Boolean.TRUE.equals(map.get(permission))) {
                            result = true;
                        }
                    }
                }
                onPermissionResult(!result);
            });

    /**
     * null means no vehicle is coupled. It is set asynchronously or from the saved state, is saved
     * on rotation, and is read by showVirtualConnection and by the click handler.
     */
    private IVehicle mVirtualCar = null;
    /**
     * Token returned by Flow.subscribe for trailer changes; it stays 0 when onCreate does not
     * subscribe.
     */
    private long     mTrailersToken = 0;

    // variable zum Merken der klicks auf Version, zum Ermitteln der Dev-Optionen
    private int     mDevOptCount     = 0;
    /**
     * 0 means no tap series is in progress. Together with mDevOptCount it drives the tap counting
     * in onVersionClick.
     */
    private long    mLastDevOptClick = 0;

    /**
     * Looks up the entry by key and hands it to consumer with an unchecked cast. Any Throwable
     * from the consumer, including a ClassCastException from a wrong T, is logged and swallowed. A
     * missing key is only logged, so callers may refer to entries that were removed earlier.
     */
    private <T extends Preference> void sureFindPreference(CharSequence key, Consumer<T> consumer) {

        Preference foundItem   = this.findPreference(key);
        if (foundItem != null) {
            try {
                //noinspection unchecked
                consumer.consume((T) foundItem);
            } catch (Throwable e) {
                Logger.get().e(TAG, "sureFindPreference()", e);
            }
            return;
        }
        Logger.get().a(TAG, "sureFindPreference(): findPreference returns null by " + key);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Logger.get().d(TAG, "onCreate()");
        super.onCreate(savedInstanceState);
        // The entries are loaded here rather than in the empty onCreatePreferences, and this must
        // happen before any findPreference below.
        addPreferencesFromResource(R.xml.pref_information);

        // mögliche Informationen zum freigeben entsprechend dem Gerät
        if (MY_PERMISSIONS.isEmpty()) {
            MY_PERMISSIONS.add(Manifest.permission.READ_PHONE_STATE);
            MY_PERMISSIONS.add(Manifest.permission.READ_PHONE_NUMBERS);
        }

        sureFindPreference("pref_information_device_id", p -> p.setSummary(DeviceIdentification.get().DeviceId));

        // The summary is built as version name, code in parentheses, upper-case flavor, then a
        // fixed literal. Example: name "1.2", code 34, flavor "prod" gives "1.2 (34) PROD "
        // followed by the literal.
        sureFindPreference("pref_information_version",   p -> p.setSummary(YellowFleetApp.getVersionName() + " (" + YellowFleetApp.getVersionCode() + ") " + BuildConfig.FLAVOR.toUpperCase() + " " + "2611201313"));
        sureFindPreference("pref_information_device",    p -> p.setSummary(Device.get().Info()));
        sureFindPreference("pref_information_platform",  p -> p.setSummary(VERSION.RELEASE + " (" + VERSION.SDK_INT + ")"));
        sureFindPreference("pref_information_copyright", p -> p.setSummary(getCopyright()));

        // Kept in a final local so the removal lambdas below can use it.
        final var guiScreen = getPreferenceScreen();

        // bei Garmin ist Telefon nur beim 790 ein Thema
        if (Device.get().isGarmin() && Device.get().Series() != 790) {
            // Phone number and IMEI stay only when isGarmin() is false or Series() is 790.
            // onResume fills them under exactly the inverse condition.
            sureFindPreference("pref_information_phone_number", p -> guiScreen.removePreference(p));
            sureFindPreference("pref_information_imei"        , p -> guiScreen.removePreference(p));
        }

        // Lautstärke nur bei Garmin im Kontext erforderlich
        if (!Device.get().isGarmin() ) {
            // Removed here, while onResume fills this entry only when isGarmin() is true, so both
            // checks agree.
            sureFindPreference("pref_information_volume"    , p -> guiScreen.removePreference(p));
        }

        var connection = Connection.getConnection();
        var isTerminal = MainUIConfigurator.instance().isTerminal();

        // Case trace: in terminal mode it stays false and the vehicle entry is removed. With a
        // single module and no terminal it is true. With several modules it is false only for the
        // fixed demo IMEI, which also strips identity and vehicle entries, and true otherwise.
        var hasVehicle = false;
        if (isTerminal || ModuleManager.get().isSingleModule()) {
            hasVehicle = !isTerminal;

            adjustOnSingleModule(isTerminal, guiScreen);
        } else {

            // Default Demo IMEI , in diesem Fall haben wir keine gültige Identifikation und ohne Bedeutung die Variante der Verbindung.
            if (DeviceIdentification.get().isImeiValid() && DeviceIdentification.get().getImei().equals("999999999999GGL")) {
                // The demo IMEI literal is compared only after isImeiValid, so an invalid IMEI
                // always takes the vehicle branch.
                adjustOnDemo(guiScreen);
            } else {
                hasVehicle = true;
            }
        }

        if (hasVehicle) {
            // The vehicle is resolved only when its entry was not removed above.
            determineVirtualConnection(savedInstanceState);
        }

        // Anhänger nur ohne externe Verbindung anzeigen
        if (!isTerminal && !ModuleManager.get().isSingleModule() && connection.ConnectionType != Connection.Type.EXTERNAL) {
            // Trailer changes may arrive off the UI thread, so runAsyncUI moves the update there
            // before preferences are touched. The direct call that follows sets the summary at
            // once, without waiting for the first change. In demo mode adjustOnDemo has already
            // removed this entry, so these updates end in sureFindPreference's missing-key log.
            mTrailersToken = Flow.instance().<Map<String, String>>subscribe(Trailers.FlowEvent.CHANGED, trailers -> ChainableFuture.runAsyncUI(() -> determineTrailers(trailers)));
            determineTrailers(Trailers.instance().current());
        } else {
            // The else branch covers terminal, single-module and EXTERNAL connection modes alike.
            sureFindPreference("pref_trailers_coupled", p -> guiScreen.removePreference(p));
        }

        sureFindPreference("pref_information_phone_number", p -> {
            // A removed entry is not found at all; the visibility check also covers entries that
            // are hidden but present.
            if (p.isVisible()) {
                var permGranted = Permissions.get().checkPermissionsGranted(requireContext(), MY_PERMISSIONS.toArray(new String[0]));
                if (permGranted == false) {
                    var pref = PreferenceManager.getDefaultSharedPreferences(requireContext());
                    // The flag key is the nested class name plus the preference key, e.g.
                    // "de.belmeza.yellowfleetapp.ui.InformationActivity$InformationFragment.pref_information_phone_number".
                    // It is kept in the default shared preferences, so the automatic prompt
                    // appears at most once until app data is cleared. Later prompts come only from
                    // tapping the entry.
                    var prop = InformationFragment.class.getName() + "." + p.getKey();
                    if (pref.getBoolean(prop, false) == false) {
                        pref.edit().putBoolean(prop,true).apply();

                        // Passing false opens the permission request dialog instead of reading the
                        // number.
                        onPermissionResult(permGranted);
                    }
                }
            }
        });

        // The fragment is passed as the lifecycle owner, so the provider is removed together with
        // the fragment's lifecycle. It creates no menu items and only finishes the activity on the
        // up arrow.
        requireActivity().addMenuProvider(new MenuProvider() {
            @Override public void onCreateMenu(@NonNull Menu menu, @NonNull MenuInflater menuInflater) { }
            @Override public boolean onMenuItemSelected(@NonNull MenuItem menuItem) {
                if (menuItem.getItemId() == android.R.id.home) {
                    requireActivity().finish();
                    return true;
                }
                return false;
            }
        }, this);
    }

    @Override
    public void onDestroyView() {
        // Flows wieder freigeben
        Flow.instance().unsubscribe(mTrailersToken);
        // Reset so the token no longer refers to the released subscription.
        mTrailersToken = 0;
        super.onDestroyView();
    }

    /* --------------  Adjustierungsfunktionen pro View-Anforderung --------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------*/
    private void adjustOnSingleModule(boolean isTerminal, PreferenceScreen screen) {
        // im Terminal-Modus wird keine Fahrzeugverbindung angezeigt
        if (isTerminal) {
            // Both single-module and terminal modes come here. Only terminal mode also loses the
            // vehicle entry, because onCreate resolves a vehicle for a plain single module.
            sureFindPreference("pref_virtual_car_connection" , p -> screen.removePreference(p));
        }

        // Anhänger
        sureFindPreference("pref_trailers_coupled", p -> screen.removePreference(p));

        // Some of these keys may already be gone, for example volume when isGarmin() is false. In
        // that case sureFindPreference only logs the missing key.
        sureFindPreference("pref_information_driver"            , p -> screen.removePreference(p));

        sureFindPreference("pref_information_connect_state" , p -> screen.removePreference(p));

        sureFindPreference("pref_information_device_id"     , p -> screen.removePreference(p));

        // IMEI
        sureFindPreference("pref_information_imei"         , p -> screen.removePreference(p));

        // Telefonnummer
        sureFindPreference("pref_information_phone_number" , p -> screen.removePreference(p));

        // Lautstärke nur bei Garmin im Kontext erforderlich
        sureFindPreference("pref_information_volume"    , p -> screen.removePreference(p));

        // Android-System
        sureFindPreference("pref_information_launcher"   , p -> screen.removePreference(p));
        sureFindPreference("pref_information_navigator"  , p -> screen.removePreference(p));

        // Once removed, the later visibility changes from onResume and getTomTomDownloadPermission
        // find no entry and only log.
        sureFindPreference("pref_information_tomtom_download_wifi_only"  , p -> screen.removePreference(p));
    }

    /**
     *  Adjustiere ausgeschaltete Funktionen für die Ansicht für 'Demo'.
     * @param screen die Ansicht, aus der die Einträge entfernt werden
     */
    private void adjustOnDemo(PreferenceScreen screen) {
        // Demo mode strips connection, identity, mobile data, vehicle and trailer entries, but
        // keeps the phone-number and volume handling from onCreate.
        sureFindPreference("pref_information_connect_state"        , p -> screen.removePreference(p));
        sureFindPreference("pref_information_device_id"            , p -> screen.removePreference(p));
        sureFindPreference("pref_information_imei"                 , p -> screen.removePreference(p));
        sureFindPreference("pref_information_gprs"                 , p -> screen.removePreference(p));
        sureFindPreference("pref_virtual_car_connection"           , p -> screen.removePreference(p));
        sureFindPreference("pref_trailers_coupled"                 , p -> screen.removePreference(p));
    }

    /**
     * Ermittle und belegt den Wert für virtueles Fahrzeug.
     * @param savedInstanceState
     */
    private void determineVirtualConnection(Bundle savedInstanceState) {
        // A fresh start queries the current vehicle asynchronously. A recreation reuses the
        // parceled value and skips the query.
        if (savedInstanceState == null) {
            VirtualCar.current(false, ChainableFuture.completedFuture(null))
                    .thenAcceptUI(d -> {
                        GraphicHelper.ensureActivityBy(this);
                        // Stored before the summary is redrawn, so the click handler sees the same
                        // vehicle that is displayed.
                        mVirtualCar = d.vehicle();
                        showVirtualConnection();
                    });
        } else {
            // getParcelable returns null when the key is absent, and the summary then shows the
            // decoupled text.
            mVirtualCar = savedInstanceState.getParcelable(KEY_VIRTUAL_CAR);
            showVirtualConnection();
        }
    }

    /**
     * Stelle den konfigurierten Wert für virtuelles Fahrzeug dar.
     */
    private void showVirtualConnection() {
        sureFindPreference("pref_virtual_car_connection",p -> {
            // The summary switches between a plain decoupled string and the vehicle text that
            // VirtualCar.formatFor builds from the connected-string and highlight-color resources.
            if (mVirtualCar == null) {
                p.setSummary(R.string.virtual_car_decoupled);
            } else {
                p.setSummary(VirtualCar.formatFor(mVirtualCar, R.string.virtual_car_connected, R.color.highlight));
            }
        });
    }

    private void determineTrailers(Map<String, String> trailers) {
        sureFindPreference("pref_trailers_coupled",p -> {
            // A null map would throw inside this consumer, and sureFindPreference would log it
            // instead of crashing.
            if (trailers.isEmpty()) {
                p.setSummary(R.string.trailers_state_empty);
            } else {
                // Values are joined in the map's iteration order, each followed by "; ". Example:
                // values "T1" and "T2" give "<coupled text>: T1; T2; ".
                var sb = new StringBuilder(getString(R.string.trailers_state_coupled)).append(": ");
                for (var value : trailers.values())
                     sb.append(value).append("; ");
                p.setSummary(sb);
            }
        });
    }

    /* --------------  Callback-Funktionen --------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------*/

    @Override
    public void onCreatePreferences( Bundle savedInstanceState, String rootKey ) { }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // mVirtualCar may be null here; determineVirtualConnection then reads back null and shows
        // the decoupled text.
        outState.putParcelable(KEY_VIRTUAL_CAR, mVirtualCar);
    }

    @Override
    public void onResume() {
        super.onResume();

        if (Device.get().isGarmin()) {
            // Paired with unregisterVolumeChange in onPause; values arrive through
            // onVolumeChanged.
            Device.get().registerVolumeChange(this);
        }

        // The custom driver action in this filter is not a system broadcast. The same receiver and
        // filter are therefore also given to Driver.get().registerReceiver.
        final var filter = new IntentFilter();
        filter.addAction( LocationManager.PROVIDERS_CHANGED_ACTION);
        filter.addAction( ConnectivityManager.CONNECTIVITY_ACTION);
        filter.addAction( WifiManager.WIFI_STATE_CHANGED_ACTION);
        // ACTION_BATTERY_CHANGED is a sticky broadcast, so the receiver gets the current battery
        // state right after it is registered.
        filter.addAction( Intent.ACTION_BATTERY_CHANGED);
        filter.addAction( "action_config_driver_changed");

        // Everything sits in one try block: the first exception skips all later registrations and
        // refreshes and is only logged.
        try {
            SharedPreferences prefs = getPreferenceScreen().getSharedPreferences();
            Objects.requireNonNull(prefs).registerOnSharedPreferenceChangeListener(this);

            // From Android 13 a dynamic receiver must declare whether it is exported. NOT_EXPORTED
            // shuts out other apps' broadcasts, while system broadcasts are still delivered.
            if (VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                requireActivity().registerReceiver(mDeviceStateReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
            } else {
                requireActivity().registerReceiver(mDeviceStateReceiver, filter);
            }
            Driver.get().registerReceiver(mDeviceStateReceiver, filter);

            // NFC
            sureFindPreference("pref_information_nfc", p -> p.setSummary ( getNfc( )));

            // Fahrer
            sureFindPreference("pref_information_driver", p -> p.setSummary ( getDriver( )));

            // Navigator
            sureFindPreference("pref_information_navigator", p -> p.setSummary ( getNavigator( )));

            // For the TOMTOM type the entry is filled, and made visible, asynchronously. For every
            // other type it stays hidden.
            if (Navigator.get().type() == Navigator.Type.TOMTOM) {
                getTomTomDownloadPermission();
            } else {
                sureFindPreference("pref_information_tomtom_download_wifi_only", p -> p.setVisible ( false ));
            }

            // CONNECTION STATE
            sureFindPreference("pref_information_connect_state", p -> p.setSummary(DeviceUtils.getConnectState(getActivity())));

            // GPRS
            sureFindPreference("pref_information_gprs", p -> p.setSummary(
                    DeviceUtils.hasMobileInternet(getActivity()) ? R.string.activated : R.string.disabled));

            // GPS
            sureFindPreference("pref_information_gps", p -> p.setSummary(DeviceUtils.getGpsState(getActivity())));

            // Akku
            sureFindPreference("pref_information_battery", p -> p.setSummary(DeviceUtils.getBatteryState(getActivity())));

            // Launcher
            sureFindPreference("pref_information_launcher", p -> p.setSummary(DeviceUtils.getLauncherInformation(getActivity())));

            sureFindPreference("pref_information_timezone", p -> p.setSummary(DeviceUtils.getTimeZone()));

            // Lautstärke nur bei Garmin im Kontext erforderlich
            if (Device.get().isGarmin()) {
                // The summary is cleared until onVolumeChanged supplies a value.
                sureFindPreference("pref_information_volume", p -> p.setSummary(""));
            }

            // IMEI, Phonenummer nur bei entsprechenden Geräten
            if (!Device.get().isGarmin() || Device.get().Series() == 790) {
                sureFindPreference("pref_information_phone_number", p -> p.setSummary(DeviceUtils.getPhoneNumber(requireContext(),false)));
                sureFindPreference("pref_information_imei"        , p -> p.setSummary(DeviceIdentification.get().getImei()));
            }

        } catch (Exception e) {
            Logger.get().e(TAG, "onResume()", e);
        }
    }

    @Override
    public void onPause() {
        Logger.get().d(TAG, "onPause()");

        // Mirrors the registration in onResume, so the volume callback never outlives the visible
        // screen.
        if (Device.get().isGarmin()) {
            Device.get().unregisterVolumeChange();
        }

        // The three removals mirror onResume. If one throws, the rest are skipped and the error is
        // logged.
        try {
            SharedPreferences prefs = getPreferenceManager().getSharedPreferences();
            Objects.requireNonNull(prefs).unregisterOnSharedPreferenceChangeListener(this);

            Driver.get().unregisterReceiver(mDeviceStateReceiver);
            requireActivity().unregisterReceiver(mDeviceStateReceiver);
        } catch (Exception e) {
            Logger.get().e(TAG, "onPause()", e);
        }

        // super.onPause runs last, after all listeners are removed.
        super.onPause();
    }

    /**
     * Reagiere auf Veränderungen an den Konfigurationen.
     * Schlüssel der geänderten Konfiguration im Parameter übergeben.
     **/
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        switch (Objects.requireNonNull(key)) {
            // All three keys fall through to one refresh of the connection-state summary; every
            // other key is ignored.
            case "cfg_connection_connection_type":

            case "pref_connect_state_mobile_network":

            case "pref_connect_state":
                sureFindPreference("pref_information_connect_state", p -> p.setSummary(DeviceUtils.getConnectState(getActivity())));
                break;
        }
    }

    /**
     * Reagiere auf angeklickte Preferences
     * @param preference
     * @return true, wenn der Klick hier behandelt wurde
     */
    @Override
    public boolean onPreferenceTreeClick(@NonNull Preference preference) {
        // Handled keys return true, so the click counts as consumed; all other keys go to the
        // default handling.
        switch (preference.getKey()) {
            case "pref_virtual_car_connection":
                // With no coupled vehicle the click does nothing, yet it still counts as handled.
                if ( mVirtualCar != null ) {
                    // Inflated without a parent because the dialog supplies its own container.
                    var view = getLayoutInflater().inflate( R.layout.dialog_virtual_car, null );
                    ((TextView)view.findViewById(R.id.summary_car_name)).setText( mVirtualCar.name() );
                    ((TextView)view.findViewById(R.id.summary_car_lp)).setText( mVirtualCar.licensePlate() );
                    ((TextView)view.findViewById(R.id.summary_car_box)).setText( mVirtualCar.boxType()  );

                    new AlertDialog.Builder(requireContext(), R.style.DarkAlertDialogStyle)
                            .setTitle(R.string.virtual_car_title)
                            .setView(view)
                            .setPositiveButton(android.R.string.ok, null)
                            .show();
                }
                break;

            case "pref_information_phone_number":
                // This only prompts while the permissions are missing; otherwise the tap has no
                // effect.
                if (Permissions.get().checkPermissionsGranted(requireContext(), MY_PERMISSIONS.toArray(new String[0])) == false) {
                    onPermissionResult(false);
                }
                break;

            case "pref_trailers_coupled":
                // The summary is not changed here; it updates only when the trailer flow reports a
                // change.
                Trailers.instance().query(false);
                AppUtils.toast(R.string.sync_sent, false);
                break;

            case "pref_information_version":
                onVersionClick();
                break;

            case "pref_information_navigator":
                final var navType = Navigator.get().type();
                // Generic and GARMIN navigators are not reconnected, but the click is still
                // consumed.
                if (navType == Navigator.Type.GENERIC || navType == Navigator.Type.GARMIN) {
                    // entfällt NagivatorNeustart
                } else {
                    final var activeNavi = Navigator.get().navigatorName();
                    // The active navigator name is handed on, and the completion callback is
                    // empty.
                    SelectNavigatorWithUI.reconnectWithUI(this, activeNavi, (fm, navn) -> {});
                }
                break;

            case "pref_open_source_licenses":
                // The title must be set before the licenses activity starts in order to take
                // effect.
                OssLicensesMenuActivity.setActivityTitle(getString(R.string.open_source_licenses));
                startActivity(new Intent(getActivity(), OssLicensesMenuActivity.class));
                break;

            case "pref_information_volume":
            {
                //noinspection ConstantConditions
                if (Device.get().isGarmin()) {
                    // intent stays null when neither model check matches, and nothing is started
                    // then.
                    var intent = (Intent) null;

                    if (Device.get().isGarmin6()) {
                        // getLaunchIntentForPackage returns null when the package is not
                        // installed; the class is only replaced on an existing intent.
                        intent = requireActivity().getPackageManager().getLaunchIntentForPackage("com.garmin.pnd.hydra");
                        if (intent != null) {
                            intent.setClassName("com.garmin.pnd.hydra", "com.garmin.pnd.hydra.VolumeActivity");
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        }
                    } else if (Device.get().isGarmin7()) {
                        // On this model the system sound settings screen is opened instead.
                        intent = new Intent(Settings.ACTION_SOUND_SETTINGS);
                    }

                    if (intent != null) {
                        startActivity(intent);
                    }
                }
            }
            break;

            case "pref_whatsnew":
                Assistant.show(requireActivity());
                break;

            default:
                return super.onPreferenceTreeClick(preference);
        }

        return true;
    }

    /**
     * Effekt bei mehrfachem klick, um in Dev-Optionenmodus zu wechseln
     */
    private void onVersionClick() {
        // Trace: the first tap stores its time and count 0. Each later tap less than 500 ms after
        // the previous one raises the count, so the eleventh fast tap reaches 10 and toggles the
        // flag. A slower tap resets both fields, and only the tap after that starts a new series.
        var actTime = System.currentTimeMillis();
        var lastDeveloperClick = mLastDevOptClick;

        if (lastDeveloperClick == 0) {
            mLastDevOptClick = actTime;
            mDevOptCount = 0;
        } else {
            if (actTime - lastDeveloperClick < 500) {
                if (++mDevOptCount < 10) {
                    mLastDevOptClick = actTime;
                } else {
                    // The stored flag is flipped and then read back, so isDev reflects the value
                    // actually stored.
                    ConfigurationManager.App.showDevOption(!ConfigurationManager.App.showDevOption());
                    var isDev = ConfigurationManager.App.showDevOption();

                    if (isDev) {
                        // Turning the flag on registers the development module, and turning it off
                        // removes it by its mask, so the module set follows the flag.
                        ModuleManager.get().addModule(Development.registerModule());
                    } else {
                        ModuleManager.get().removeModule(ModuleManager.EModule.DEV_OPTION.mask());
                    }

                    // The dialog only reports the new state. It offers just a cancel button,
                    // cannot be dismissed otherwise, and its result is ignored.
                    BaseDialogInline.advance(
                             this,
                            1, new BaseDialog.Builder(this)
                                .setTitle("Dev-Function")
                                .setMessage("You are developer: "+isDev)
                                .setCancelableByNav(false)
                                .setCancelable(false)
                                .setBlockNfc(true)
                                .setNegativeButton(android.R.string.cancel)
                            , (fm,which) -> {
                            // nichts
                    })
                    .showForResult(this, 1);

                    // Both fields are reset after a toggle, so another ten fast taps are needed to
                    // switch back.
                    mLastDevOptClick = 0;
                    mDevOptCount = 0;
                }
            } else {
                mLastDevOptClick = 0;
                mDevOptCount = 0;
            }
        }
    }

    /**
     * Fordert bei fehlenden Rechten die Berechtigungen an, sonst wird die Telefonnummer dargestellt.
     * @param ok wenn true ist, ist die Iinfo gültig, sonst wird entsprechend der Hinweis dargestellt .
     */
    private void onPermissionResult(boolean ok) {
        if (!ok) {
            // The helper gets two launch routes, one for the permission request and one for an
            // intent-based screen. Both end in the result callbacks above, which call back into
            // this method.
            AuthenticationDialogs.onPermissionsResult(this
                , MY_PERMISSIONS.toArray(new String[0])
                , (cb, p) -> cb.mPhonePermission.launch(p)
                , (cb, p) -> cb.mOpenPermissions.launch(p)
                , cb -> {});
        } else {
            // With the permissions granted, the number is read and shown immediately.
            sureFindPreference("pref_information_phone_number", p -> p.setSummary(DeviceUtils.getPhoneNumber(requireContext(), false)));
        }
    }

    /**
     * Ermittle das Jahr vom gerade aktuellen Datum und erzeuge den Copyright-Text.
     * @return gibt den Copyright-Text sh. unten als Template zurück.
     */
    private String getCopyright() {
        try {
            // Only the end year is computed at runtime; any exception falls back to a fixed
            // string.
            return "© 2013 - " + Calendar.getInstance().get(Calendar.YEAR) + " Acme Telematics";
        } catch (Exception e) {
            return "© 2013 - 2024 Acme Telematics";
        }
    }

    /**
     * Ermittle aktuell definierte Fahrer des Systems
     * @return gibt den Fahrer zurück.
     */
    private String getDriver() {
        // The placeholder text is used when no driver is set, and otherwise the driver's display
        // text.
        if (Driver.get().noDriver()) {
            return getString(R.string.no_driver_connected);
        }
        return Driver.get().getDisplayText(true);
    }

    /**
     * Ermittle aktuell definierte Navigator des Systems
     * @return gibt das Navigationsystem zurück.
     */
    private String getNavigator() {
        return Navigator.get().navigatorName();
    }

    /**
     * Ermittle die aktuelle Downloadeinstellung von TomTom falls wir mit diesem Verbunden sind.
     */
    private void getTomTomDownloadPermission() {
        // The vehicle property is read through the NORMAL cache, and the value 1 is mapped to true
        // off the UI thread. The summary is then set on the UI thread.
        CarProperties.acquire(ApiUtils.CacheDefines.NORMAL, CarProperties.Property.TOMTOM_MAP_DOWNLOAD_ONLY_WLAN)
                .thenApplyAsync(c -> Objects.requireNonNull(c.get(CarProperties.Property.TOMTOM_MAP_DOWNLOAD_ONLY_WLAN)).asInt() == 1)
                .whenCompleteUI((b, e) -> {
                    // Without an error the mapped value is used. A NotAvailableError gives the
                    // false text, and any other error gives the true text.
                    b = e != null ? !(e instanceof CarProperties.NotAvailableError) : b;
                    final var resId = b ? R.string.tomtom_download_permission_true : R.string.tomtom_download_permission_false;
                    sureFindPreference("pref_information_tomtom_download_wifi_only", p -> {
                        p.setSummary(resId);
                        // Makes the entry visible again, reversing its hiding in onResume.
                        p.setVisible(true);
                    });
                });
    }

    /**
     * Ermittle aktuellen Status von NFC
     * @return gibt den aktuellen NFC-Status zurück.
     */
    public String getNfc() {
        try {
            final var adapter = NfcAdapter.getDefaultAdapter( getActivity() );
            // A missing adapter is sent into the catch block on purpose, so it shares the
            // not-available text with every other failure.
            if (adapter == null) {
                throw new NullPointerException();
            }

            return getString( adapter.isEnabled() ? R.string.activated : R.string.disabled );
        } catch (Exception e) {
            return getString(R.string.not_available);
        }
    }


    @Override
    public void onVolumeChanged(String volume) {
        // Device.Callback entry point; it is active only between onResume and onPause when
        // isGarmin() is true.
        Logger.get().d(TAG, "onVolumeChanged()");
        sureFindPreference("pref_information_volume", p -> p.setSummary(volume));
    }

    /* ---------------- BroadCast Receiver Klasse -----------------------------------------------------------------------------------------------------------------------------------------*/
    // 监听设备状态 BroadcastReceiver
    private final BroadcastReceiver mDeviceStateReceiver = new BroadcastReceiver( ) {
        /**
         * 获取接收的数据处理到界面上
         * @param context 获取全局Context
         * @param intent 获取获取要接收的Intent
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            // Each action refreshes only the entry it affects, using the same lookups onResume
            // uses.
            if (intent != null) {
                Logger.get().d(TAG, "onReceive() " + intent);
                switch (Objects.requireNonNull(intent.getAction())) {
                    // Wi-Fi and connectivity changes both recompute the mobile-data summary.
                    case WifiManager.WIFI_STATE_CHANGED_ACTION:
                    case ConnectivityManager.CONNECTIVITY_ACTION:
                        // GPRS
                        sureFindPreference("pref_information_gprs", p -> p.setSummary(
                                DeviceUtils.hasMobileInternet(getActivity()) ? R.string.activated : R.string.disabled));
                        break;

                    case LocationManager.PROVIDERS_CHANGED_ACTION:
                        // GPS
                        sureFindPreference("pref_information_gps", p -> p.setSummary(DeviceUtils.getGpsState(getActivity())));
                        break;

                    case Intent.ACTION_BATTERY_CHANGED:
                        sureFindPreference("pref_information_battery", p -> p.setSummary(DeviceUtils.getBatteryState(getActivity())));
                        break;

                    // Custom action, not sent by the system; it is matched as a plain string.
                    case "action_config_driver_changed":
                        // Fahrer
                        sureFindPreference("pref_information_driver", p -> p.setSummary(getDriver()));
                        break;
                }
            }
        }
    };
}
}
