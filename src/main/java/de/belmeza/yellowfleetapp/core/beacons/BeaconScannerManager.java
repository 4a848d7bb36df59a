/*
 * Decides whether this manager keeps a Bluetooth beacon scan listener registered, combining a
 * company-level BEACON_SCAN property, a stored manual setting, the connection type and the battery
 * state. The constructor loads the stored setting and the company flag, then subscribes to a flow
 * event, the battery broadcast and property updates; each of these re-runs the decision, and
 * close() undoes all four. onPowerStateChanged starts or stops the listener according to the
 * stored setting, then checkState compares current permissions with the stored permission flag,
 * sends a status log message and restarts scanning when permission was newly granted. Static
 * helpers keep the dialog and permission flags in default shared preferences.
 */
package de.belmeza.yellowfleetapp.core.beacons;

import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.BatteryManager;

import androidx.preference.PreferenceManager;

import de.belmeza.api.ApiUtils;
import de.belmeza.app.libyfapl.Flow;
import de.belmeza.app.libyfapl.FlowEvent;
import de.belmeza.yellowfleetapp.app.YellowFleetApp;
import de.belmeza.yellowfleetapp.configuration.ConfigurationManager;
import de.belmeza.yellowfleetapp.core.device.FirmProperties;
import de.belmeza.yellowfleetapp.core.messages.MessageWorker;
import de.belmeza.yellowfleetapp.logger.Logger;
import de.belmeza.yellowfleetapp.messagequeue.PNAProcessor;
import de.belmeza.yellowfleetapp.utils.DeviceUtils;

import java.util.Collection;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class BeaconScannerManager implements AutoCloseable {

    // Re-evaluates the scanner state whenever the battery state changes.
    private final BroadcastReceiver mBatteryReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive (Context context, Intent intent) {
            if (Intent.ACTION_BATTERY_CHANGED.equals (intent.getAction ()))
                onPowerStateChanged(DeviceUtils.isCharging(mContext));
        }
    };
    /**
     * Reacts to company property updates; only BEACON_SCAN is claimed, and the return value
     * reports whether the flag actually changed.
     */
    private final FirmProperties.IEmbedHandler mPropertyHandler = new FirmProperties.IEmbedHandler() {

        private final Object mLock = new Object();

        @Override
        public boolean isAimedItem (FirmProperties.Property property) {
            return property == FirmProperties.Property.BEACON_SCAN;
        }

        @Override
        public boolean handleItem (FirmProperties.Property property, FirmProperties.Container container) {
            synchronized (mLock) {
                boolean result = false;
                if (property == FirmProperties.Property.BEACON_SCAN)
                {
                    boolean oldValue = mIsActivated;
                    mIsActivated = container.asBool ();
                    // Example: false then true gives result true and restarts the BLE scan; true
                    // then true gives false and nothing restarts; any false value stops the
                    // listener, which does nothing if none is registered.
                    result = mIsActivated != oldValue;
                    if (!mIsActivated)
                        stopBeaconScanner();
                    else if (result)
                        BeaconScanner.instance().restartBLEScan();
                }
                return result;
            }
        }
    };
    private static final String TAG = "BeaconScanner-Manager";
    private static final String BEACONSCANNER_PERMISSION_DIALOG_PREF = "pref_beaconscanner_permission_dialog";
    private static final String BEACONSCANNER_PERMISSION_STATE_PREF = "pref_beaconscanner_permission_state";
    private static final String BEACONSCANNER_MANUAL_DISABLE_PREF = "pref_beaconscanner_manual_disable";
    private static final String BEACONSCANNER_LAST_STATUS_MESSAGE_PREF = "pref_beaconscanner_last_status_message";
    /**
     * 24 hours as 86,400,000 ms, the minimum gap between periodic status messages.
     */
    private static final long BEACONSCANNER_STATUS_MESSAGE_THRESHOLD = TimeUnit.HOURS.toMillis(24);
    /**
     * Battery percentage below which an unplugged device stops scanning under setting 0.
     */
    private static final int BEACONSCANNER_BATTERY_PERCENT_THRESHOLD = 20;
    /**
     * Subscription handle from Flow, kept only so close() can unsubscribe.
     */
    private final long mDisableObserver;
    private final BatteryManager mBatteryManager;
    /**
     * Non-null exactly while a listener is registered; start and stop use it as their guard, so
     * the listener is never registered twice.
     */
    private BeaconScanner.BeaconInterface mBeaconInterface = null;
    private final Context mContext = YellowFleetApp.getAppContext();
    private boolean mIsActivated;
    /**
     * Stored manual setting read from preferences: 0 means battery-dependent, 1 means always
     * stopped, 2 means leave unchanged.
     */
    private int mCurrentSetting;

    /**
     * Removes the property handler and flow subscription before stopping, so those callbacks no
     * longer reach this manager once the listener is released.
     */
    @Override
    public void close () throws Exception {
        FirmProperties.unregisterExternalHandler(mPropertyHandler);
        Flow.instance().unsubscribe(mDisableObserver);
        stopBeaconScanner();
        mContext.unregisterReceiver(mBatteryReceiver);
    }

    /**
     * Both values are loaded and mBatteryManager is assigned before the battery receiver is
     * registered, because registering for the sticky ACTION_BATTERY_CHANGED broadcast delivers its
     * current value right away and onPowerStateChanged reads all three.
     */
    public BeaconScannerManager () {

        // Prefetch actual state of BeaconTransmission disabling
        getBeaconTransmissionPref();

        // Prefetch actual state of BeaconScanner settings
        getBeaconScannerSetting();

        mDisableObserver = Flow.instance().subscribe (FlowEvent.BEACONSCANNER_DISABLE, c -> setBeaconTransmissionPref ());

        mBatteryManager = (BatteryManager) mContext.getSystemService(Context.BATTERY_SERVICE);

        mContext.registerReceiver(mBatteryReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));

        FirmProperties.registerExternalHandler(mPropertyHandler);
    }

    private void startBeaconScanner() {
        // Registers only when no listener exists yet, the company flag is on and the connection
        // type is TCPIP.
        if (mBeaconInterface == null
                & mIsActivated
                & ConfigurationManager.Connection.getConnection().ConnectionType
                ==
                        ConfigurationManager.Connection.Type.TCPIP)
            mBeaconInterface = BeaconScanner.instance().registerListener (this::handleBeaconChange);
    }

    private void stopBeaconScanner(){
        // Errors from close are ignored and the reference is cleared anyway, so a later start can
        // register again.
        if (mBeaconInterface != null) {
            try {
                mBeaconInterface.close();
            }
            catch (Exception ignore) {
            }
            mBeaconInterface = null;
        }
    }

    private void onPowerStateChanged (boolean isCharging) {
        Logger.get ().d (TAG, "onPowerStateChanged: " + isCharging
                + " - Perm: " + BeaconScanner.instance ().permissionsGranted ());
        // Example for setting 0: unplugged at 15 percent gives 15 < 20, so the listener stops; at
        // 20 percent it starts; a missing BatteryManager is treated like a low battery.
        switch (mCurrentSetting)
        {
            case 0: // scan unless battery is low and not charging
            {
                if (!isCharging) {
                    if (mBatteryManager == null || mBatteryManager.getIntProperty (BatteryManager.BATTERY_PROPERTY_CAPACITY) < BEACONSCANNER_BATTERY_PERCENT_THRESHOLD)
                        stopBeaconScanner ();
                    else
                        startBeaconScanner ();
                } else
                    startBeaconScanner ();
                break;
            }
            case 1: //always disable
            {
                stopBeaconScanner ();
                break;
            }
            // Setting 2 keeps whatever listener state already exists.
            case 2:
            {
                break;
            }
        }

        // Runs for every setting, so a permission change is reported even when scanning stays
        // stopped.
        checkState ();
    }

    /**
     * Listener callback; received beacons are currently discarded.
     */
    private void handleBeaconChange (Collection<Beacon> beacons, Collection<Beacon> debugBeacons) {
        // Right now, we just do scan - send nothing
    }

    /**
     * Sets the flag that isDialogDisabled reads, which defaults to false until this is called.
     */
    public static void disableDialog() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences (YellowFleetApp.getAppContext ());
        prefs.edit().putBoolean(BEACONSCANNER_PERMISSION_DIALOG_PREF, true).apply();
    }

    public static void setPermissionState(boolean permissionState) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences (YellowFleetApp.getAppContext ());
        prefs.edit().putBoolean(BEACONSCANNER_PERMISSION_STATE_PREF,permissionState).apply();
    }

    public static boolean isDialogDisabled() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences (YellowFleetApp.getAppContext ());
        return prefs.getBoolean(BEACONSCANNER_PERMISSION_DIALOG_PREF, false);
    }

    /**
     * Example: stored false and current true sends the status at once, restarts the BLE scan and
     * stores true; stored true and current true sends only if 24 hours have passed.
     */
    public static void checkState() {
        boolean currentPermissionState = BeaconScanner.instance().permissionsGranted();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(YellowFleetApp.getAppContext());
        boolean lastPermissionState = prefs.getBoolean(BEACONSCANNER_PERMISSION_STATE_PREF, false);

        sendStatusPNA(currentPermissionState != lastPermissionState);

        if (!lastPermissionState & currentPermissionState)
            BeaconScanner.instance().restartBLEScan();
        setPermissionState(currentPermissionState);
    }

    private void getBeaconTransmissionPref () {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        mCurrentSetting = prefs.getInt (BEACONSCANNER_MANUAL_DISABLE_PREF, 0);
    }

    /**
     * Runs on the BEACONSCANNER_DISABLE flow event; the log shows the setting before it is
     * reloaded, and transmission is enabled for settings 1 and 2.
     */
    private void setBeaconTransmissionPref () {
        Logger.get ().d (TAG, "setBeaconTransmissionPref: " + mCurrentSetting);
        getBeaconTransmissionPref ();
        onPowerStateChanged (DeviceUtils.isCharging (mContext));
        BeaconScanner.instance ().setBeaconTransmission (mCurrentSetting != 0);
    }

    /**
     * The stored send time defaults to 0, so the first call always sends; the message marks
     * instant sends with "a" and periodic ones with "p", and the timestamp is saved only after a
     * message is queued.
     */
    public static void sendStatusPNA(boolean sendInstantly) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(MessageWorker.getContext ());
        long lastSendTime = prefs.getLong(BEACONSCANNER_LAST_STATUS_MESSAGE_PREF, 0);
        BatteryManager mBatteryManager = (BatteryManager) MessageWorker.getContext ().getSystemService (Context.BATTERY_SERVICE);

        // check threshold
        if (sendInstantly || System.currentTimeMillis() - lastSendTime > BEACONSCANNER_STATUS_MESSAGE_THRESHOLD) {
            String message = String.format (
                    "[BMSM: %s] Bluetooth: %s Permissions: %s Battery: %s%%",
                    sendInstantly?"a":"p",
                    ((BluetoothManager) MessageWorker.getContext ().getSystemService (Context.BLUETOOTH_SERVICE)).getAdapter().isEnabled(),
                    BeaconScanner.instance().permissionsGranted(),
                    mBatteryManager.getIntProperty (BatteryManager.BATTERY_PROPERTY_CAPACITY));
            // Queued as message number 18 of the SYS_LOG type.
            PNAProcessor.number(18)
                    .addValues(PNAProcessor.PNA18Type.SYS_LOG.toPna(), message).handle();
            prefs.edit()
                    .putLong(BEACONSCANNER_LAST_STATUS_MESSAGE_PREF, System.currentTimeMillis ())
                    .apply();
            Logger.get ().d (TAG, "sendStatusPNA(): " + message);
        }
    }

    private void getBeaconScannerSetting () {
        mIsActivated = companyIsActivated ();
        Logger.get ().d (TAG, "BeaconScanner is " + (mIsActivated?"activated":"deactivated"));
    }

    /**
     * Any failure while loading properties, or a missing BEACON_SCAN entry, counts as deactivated.
     */
    public static boolean companyIsActivated () {
        try {
            FirmProperties.Container container = FirmProperties.acquire (ApiUtils.CacheDefines.NORMAL).get ()
                    .get (FirmProperties.Property.BEACON_SCAN);

            return container != null && container.asBool ();
        }
        catch (Exception ignore) {
            return false;
        }
    }
}
