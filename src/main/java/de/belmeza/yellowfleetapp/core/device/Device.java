/*
 * Works out once per process which hardware model the app runs on, from the build manufacturer and
 * model strings, and caches the results in static fields: type, series, SDK number, display name,
 * density offset and font scale. get() runs detection in a fixed order, device type first, because
 * the density offset, the font scale and the choice of subclass all switch on sType; it then keeps
 * the chosen subclass as the singleton. Instances share hardware feature checks, a notification
 * volume listener fed by a broadcast receiver, a confirm-to-restart overlay dialog that restarts
 * the communication service, and a countdown dialog that ends in shutdownDevice().
 */
package de.belmeza.yellowfleetapp.core.device;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.nfc.NfcAdapter;
import android.os.Build;
import android.os.SystemClock;
import android.view.WindowManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;

import de.belmeza.app.libyfapl.ChainableFuture;
import de.belmeza.yellowfleetapp.activities.R;
import de.belmeza.yellowfleetapp.app.YellowFleetApp;
import de.belmeza.yellowfleetapp.communication.CommunicationService;
import de.belmeza.yellowfleetapp.core.utils.AppUtils;
import de.belmeza.yellowfleetapp.logger.Logger;
import de.belmeza.yellowfleetapp.messagequeue.PNAProcessor;

import java.util.Timer;
import java.util.TimerTask;

@SuppressWarnings({"unused", "FieldCanBeLocal", "DefaultLocale"})
public abstract class Device {

    private static final String TAG = "Device";

    /* Device Types */
    protected static final int DEVICE_GARMIN6 = 1;
    private static final int DEVICE_GARMIN7 = 2;
    private static final int DEVICE_TOMTOM = 3;
    private static final int DEVICE_MIO_WORK = 4;
    // DEVICE_GENERIC equals the default value of sType, so if detectDevice() throws before
    // assigning sType, newInstance() still falls back to DeviceGeneric.
    private static final int DEVICE_GENERIC = 0;

    // Registered in getVolumeIntentFilter() so that mVolumeChangeReceiver fires on volume changes.
    protected static final String VOLUME_CHANGED_ACTION = "android.media.VOLUME_CHANGED_ACTION";

    // Written only during the first get(), which is synchronized, together with the other static
    // fields below.
    private static Device     sInstance;
    private static int        sType;
    private static int        sSeries;
    // For the DEVICE_GARMIN types this comes from DeviceGarmin.getGarminSdk() with generation 1 or
    // 2, or 0 for an unmatched model; it is 0 for every other manufacturer.
    private static float      sSdk;
    private static String     sDevice;
    private static int        sDensityDpi;
    // Per-type value exposed by DensityDpiOffset(): 30, 60 or 0 as set in detectDensity().
    private static int        sDensityDpiOffset;
    private static float      sFontScale;

    // mDialog, mTimer and mCounter belong only to the shutdown countdown; mCounter holds the
    // seconds left that are shown in the message.
    private AlertDialog       mDialog;
    private Timer             mTimer;
    private int               mCounter;

    public interface Callback {
        void onVolumeChanged(@Nullable String volume);
    }

    // Set by registerVolumeChange() and cleared by unregisterVolumeChange(); while it is null,
    // volume broadcasts are received but ignored.
    private Callback mListener;

    public abstract void start();
    public abstract void stop();

    // Device Information
    //
    public static synchronized Device get() {

        if (sInstance != null)
            return sInstance;

        // Detect device
        //
        detectDevice();

        // Detect density
        //
        detectDensity();

        // Detect correct font size
        //
        detectFontScale();

        // Must run after detectDevice(), because newInstance() switches on sType.
        sInstance = newInstance();

        return sInstance;
    }

    private static Device newInstance() {

        // Both generation types share one subclass; Series() and Sdk() tell them apart.
        switch (sType) {
            case DEVICE_GARMIN6:
            case DEVICE_GARMIN7:
                return new DeviceGarmin();

            case DEVICE_TOMTOM:
                return new DeviceTomTom();

            case DEVICE_MIO_WORK:
                return new DeviceMioWork();

            case DEVICE_GENERIC:
            default:
                return new DeviceGeneric();
        }
    }

    @NonNull
    private static String capitalize(@Nullable String s) {

        // Returns "" for null or empty input, so the concatenation in detectDevice() never
        // contains "null".
        if (s == null || s.length() == 0)
            return "";

        final char first = s.charAt(0);

        // Example: "fleet670" becomes "Fleet670", while a string that already starts uppercase is
        // returned unchanged.
        return (Character.isUpperCase(first)) ? s : Character.toUpperCase(first) + s.substring(1);
    }

    private static void detectDevice() {

        try {

            final String manufacturer = Build.MANUFACTURER;
            final String model = Build.MODEL;

            // The case-sensitive prefix test keeps the manufacturer from appearing twice. Example:
            // manufacturer "acme" and model "X_200" give "Acme X_200", and the next line turns
            // that into "Acme X 200".
            sDevice = model.startsWith(manufacturer) ? capitalize(model) : (capitalize(manufacturer) + " " + model);
            sDevice = sDevice.replace("_", " ");

            // Lowercases the model and strips spaces to build the switch key, so a model "Fleet
            // 770" matches "fleet770".
            final String lower = model.toLowerCase().replace(" ", "");

            // The manufacturer is only lowercased, not stripped, so spaces and underscores must
            // match the case labels exactly.
            switch (manufacturer.toLowerCase()) {

                case "garmin":
                    switch (lower) {
                        case "fleet660":
                            sType = DEVICE_GARMIN6;
                            sSeries = 660;
                            sSdk = DeviceGarmin.getGarminSdk(1);
                            break;

                        case "fleet670":
                            sType = DEVICE_GARMIN6;
                            sSeries = 670;
                            sSdk = DeviceGarmin.getGarminSdk(1);
                            break;

                        case "fleet770":
                            sType = DEVICE_GARMIN7;
                            sSeries = 770;
                            sSdk = DeviceGarmin.getGarminSdk(2);
                            break;

                        case "fleet780":
                            sType = DEVICE_GARMIN7;
                            sSeries = 780;
                            sSdk = DeviceGarmin.getGarminSdk(2);
                            break;

                        case "fleet790":
                            sType = DEVICE_GARMIN7;
                            sSeries = 790;
                            sSdk = DeviceGarmin.getGarminSdk(2);
                            break;

                        // An unmatched model of this manufacturer becomes generic and sSeries
                        // stays 0, but it still gets an SDK value, from generation 0.
                        default:
                            sType = DEVICE_GENERIC;
                            sSdk = DeviceGarmin.getGarminSdk(0);
                    }

                    // This is the only branch that appends the SDK number to the display name,
                    // e.g. "Fleet670 0.0".
                    sDevice += " " + sSdk;
                    return;

                // sSeries stays 0 for this type.
                case "tomtom":
                case "webfleet solutions":
                    sType = DEVICE_TOMTOM;
                    sSdk = 0;
                    return;

                case "mitac_international_corp":
                    switch (lower) {
                        case "mioworkf740":
                            sType = DEVICE_MIO_WORK;
                            sSeries = 740;
                            break;

                        case "mioworkf700":
                            sType = DEVICE_MIO_WORK;
                            sSeries = 700;
                            break;

                        default:
                            sType = DEVICE_GENERIC;
                    }

                    sSdk = 0;
                    return;
            }

            // Any manufacturer that no case above matches.
            sType = DEVICE_GENERIC;
            sSdk = 0;

        } catch (Exception e) {
            // Fields keep whatever was assigned before the exception, so sDevice can stay null;
            // that is why Info() is @Nullable.
            Logger.get().e(TAG, "", e);
        }
    }

    private static void detectDensity() {

        // Display density
        try {
            // On failure densityDpi is forced to 0 so that callers still get a number.
            sDensityDpi = YellowFleetApp.getAppContext().getResources().getDisplayMetrics().densityDpi;
        } catch (Exception e) {
            sDensityDpi = 0;
            Logger.get().e(TAG, "detectDensity()", e);
        }

        switch (sType) {

            case DEVICE_TOMTOM:
            case DEVICE_MIO_WORK:
                sDensityDpiOffset = 30;
                break;

            case DEVICE_GARMIN7:
                sDensityDpiOffset = 60;
                break;

            default:
                sDensityDpiOffset = 0;
                break;
        }
    }

    private static void detectFontScale() {

        switch (sType) {

            case DEVICE_GARMIN6:
            case DEVICE_GARMIN7:
                sFontScale = 1;
                break;

            case DEVICE_TOMTOM:
            case DEVICE_MIO_WORK:
                sFontScale = 1.5f;
                break;

            default:
                // For generic devices the scale depends on YellowFleetApp.isNonOverlay(): 1 when
                // it returns true, 1.4 otherwise.
                final boolean nonOverlay = YellowFleetApp.isNonOverlay();
                sFontScale = nonOverlay ? 1 : 1.4f;
                break;
        }
    }

    // Aborts a running shutdown countdown. dismiss() also triggers the dialog's dismiss listener,
    // and the explicit cancel() covers a timer whose dialog is already gone.
    public void onPowerConnected() {

        // Close dialog (after device is unplugged)
        if (mDialog != null)
            mDialog.dismiss();

        // Stop timer (after device is unplugged)
        if (mTimer != null)
            mTimer.cancel();
    }

    // Empty by default; a subclass overrides it to react to unplugging, e.g. by calling
    // shutDownDialog().
    public void onPowerDisconnected() { }

    // Called by updateDialog() when the countdown reaches 0; it does nothing unless overridden.
    public void shutdownDevice() { }

    // This is the application context, not an Activity, so the dialogs below need an overlay
    // window type to be shown.
    protected Context getContext() {
        return YellowFleetApp.getAppContext();
    }

    public int DensityDpi() {
        return sDensityDpi;
    }

    public int DensityDpiOffset() {
        return sDensityDpiOffset;
    }

    public float FontScale() { return sFontScale; }

    @SuppressWarnings("unused")
    public boolean isGarmin6() { return sType == DEVICE_GARMIN6; }

    public boolean isGarmin7() { return sType == DEVICE_GARMIN7; }

    @SuppressWarnings("unused")
    public boolean isGarmin() { return isGarmin6() || isGarmin7(); }

    public boolean isTomTom() {
        return sType == DEVICE_TOMTOM;
    }

    @SuppressWarnings("unused")
    public boolean isMioWork() {
        return sType == DEVICE_MIO_WORK;
    }

    public boolean isGeneric() {
        return sType == DEVICE_GENERIC;
    }

    public float Sdk() {
        return sSdk;
    }

    @SuppressWarnings("unused")
    public int Series() {
        return sSeries;
    }

    @Nullable
    public String Info() {
        return sDevice;
    }

    // Any Throwable, including a missing package manager, is logged and reported as no camera.
    public boolean hasCamera() {

        try {
            return getContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA);
        } catch (Throwable t) {
            Logger.get().e(TAG, "hasCamera()", t);
            return false;
        }
    }

    public boolean hasNfcReader() {
        try {
            // getDefaultAdapter returns null on hardware without NFC.
            return (NfcAdapter.getDefaultAdapter(getContext()) != null);
        } catch (Exception e) {
            Logger.get().e(TAG, "hasNfcReader()", e);
            return false;
        }
    }

    @SuppressLint("InlinedApi")
    public boolean hasBluetoothLE() {
        try {
            return getContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
        } catch (Throwable t) {
            Logger.get().e(TAG, "hasBluetoothLE()", t);
            return false;
        }
    }

    @SuppressWarnings("LambdaParameterHidesMemberVariable")
    private final BroadcastReceiver mVolumeChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Logger.get().d(TAG, "onReceive() " + (intent.getAction() == null ? "null" : intent.getAction()));
            // then notify the listener
            if (intent.getAction() != null)
                onVolumeChanged();
        }
    };

    // Reports only the notification stream, formatted by getVolumeString(); it returns "" if the
    // audio service call fails.
    protected String getVolume() {
        try {
            AudioManager audioManager = (AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE);

            int maxNotificationVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_NOTIFICATION);
            int notificationVolume = audioManager.getStreamVolume(AudioManager.STREAM_NOTIFICATION);

            return getVolumeString(R.string.notifications, notificationVolume, maxNotificationVolume);
        } catch (Exception e) {
            Logger.get().e(TAG, "getVolume()", e);
            return "";
        }
    }

    // Example: volume 7 of max 15 gives 7*100/15 = 46 by integer division, so the result is
    // "<label>: 46%". Volume 0 gives the silent text and a negative volume gives not_available; a
    // max of 0 throws ArithmeticException, which is caught and shown as unknown.
    protected String getVolumeString(int nameResId, int streamVolume, int maxStreamVolume) {
        String sound = getContext().getString(nameResId) + ": ";

        if (streamVolume == 0)
            return sound + getContext().getString(R.string.silent);

        if (streamVolume > 0) {
            try {
                return sound + streamVolume * 100 / maxStreamVolume + "%";
            } catch (Exception e) {
                Logger.get().e(TAG, "getVolumeString()", e);
                return sound + getContext().getString(R.string.unknown);
            }
        }

        return sound + getContext().getString(R.string.not_available);
    }

    @SuppressWarnings({"WeakerAccess", "unused"})
    protected IntentFilter getVolumeIntentFilter() {
        IntentFilter volumeFilter = new IntentFilter();
        volumeFilter.addAction(VOLUME_CHANGED_ACTION);

        return volumeFilter;
    }

    // From API 33 the receiver is registered as not exported; the call at the end pushes the
    // current volume at once instead of waiting for the first change.
    @SuppressWarnings("deprecation")
    public void registerVolumeChange(Callback listener) {
        if (Logger.get().isEnabled()) Logger.get().d(TAG, "registerVolumeChange()");

        mListener = listener;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            getContext().registerReceiver(mVolumeChangeReceiver, getVolumeIntentFilter(), Context.RECEIVER_NOT_EXPORTED);
        else
            //noinspection UnspecifiedRegisterReceiverFlag
            getContext().registerReceiver(mVolumeChangeReceiver, getVolumeIntentFilter());

        // then notify the listener
        onVolumeChanged();
    }

    // Must follow registerVolumeChange(), because Android's unregisterReceiver throws
    // IllegalArgumentException for a receiver that is not registered.
    public void unregisterVolumeChange() {
        if (Logger.get().isEnabled()) Logger.get().d(TAG, "unregisterVolumeChange()");

        mListener = null;

        getContext().unregisterReceiver(mVolumeChangeReceiver);
    }

    protected void onVolumeChanged() {
        if (mListener != null)
            mListener.onVolumeChanged(getVolume());
    }

    // Milliseconds since boot, counting deep sleep.
    public long uptime() { return SystemClock.elapsedRealtime(); }

    // mRebootHours feeds the plural text. mRebootDialog stays non-null from creation until the
    // restart ends or is cancelled, and acts as the guard against a second restart.
    protected int           mRebootHours;
    protected AlertDialog   mRebootDialog;

    /**
     * Starts the alert dialog for the restart process
     * @param hours The required number of hours since the last restart
     */
    public void restart(final int hours) {

        // While a restart dialog or a restart in progress exists, further requests are dropped.
        if (mRebootDialog != null) {
            Logger.get().d(TAG, "restart() always pending");
            return;
        }

        Logger.get().d(TAG, "restart()");

        mRebootHours = hours;

        // Waits 2000 ms between sending the log message and restarting, in restartNow().
        restartDialog(R.string.restart_device, R.string.restart_device_generic, "Display soll manuell neu gestartet werden.", 2000);
    }

    @SuppressLint("DefaultLocale")
    protected void restartDialog(final int titleResId, final int messageResId, final String logMessage, final long time) {

        if (Logger.get().isEnabled()) Logger.get().d(TAG, "restartDialog()");

        // OK starts the restart off the main thread and leaves mRebootDialog set until
        // restartNow() finishes, so repeat calls stay blocked; Cancel clears the guard
        // immediately.
        final DialogInterface.OnClickListener onClick = (dialog, which) -> {
            if (which == DialogInterface.BUTTON_POSITIVE) {

                AppUtils.runOnThread(restartNow(logMessage, time));
                return;
            }

            mRebootDialog = null;
        };

        // The dialog is built and shown on the main loop, because UI objects must be created
        // there.
        AppUtils.runOnMainLoop(() -> {

            String hours;

            try
            {
                // Example: mRebootHours 5 selects the plural form and inserts 5; if the resource
                // lookup fails, a fixed text without a number is used.
                hours = getContext().getResources().getQuantityString(R.plurals.hours_gone_by, mRebootHours, mRebootHours);
            }
            catch (Exception e)
            {
                hours = getContext().getString(R.string.restart_device_hours_gone_by);
            }

            String message;

            try
            {
                // Falls back to the message without the hours argument if formatting fails.
                message = getContext().getString(messageResId, hours);
            }
            catch (Exception e)
            {
                message = getContext().getString(messageResId);
            }

            try
            {
                // Not cancelable, so only the two buttons close it, and the guard is cleared only
                // through them.
                mRebootDialog = new AlertDialog.Builder(getContext(), R.style.DarkAlertDialogStyle)
                        .setTitle(titleResId)
                        .setMessage(message)
                        .setPositiveButton(android.R.string.ok, onClick)
                        .setNegativeButton(android.R.string.cancel, onClick)
                        .setCancelable(false)
                        .create();

                // Before API 26 TYPE_SYSTEM_ERROR is used, later TYPE_APPLICATION_OVERLAY. Either
                // type lets an application-context dialog appear above other apps.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
                    mRebootDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ERROR);
                else
                    mRebootDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY);

                mRebootDialog.show();

            } catch (Exception e) {

                // Clearing the guard on failure lets a later restart() try again.
                Logger.get().e(TAG, "rebootDialog()", e);
                mRebootDialog = null;
            }
        });
    }

    @NonNull
    private Runnable restartNow(final String logMessage, final long time)
    {
        // Queues a type-18 INFO message carrying logMessage, sleeps `time` ms, then calls
        // restartReboot(); the finally block clears the guard whatever the outcome.
        return () -> {

            try
            {
                PNAProcessor.number(18)
                        .addValues(PNAProcessor.PNA18Type.INFO.toPna(), logMessage)
                        .handle();
                Thread.sleep(time);

                restartReboot();

            } catch (Exception e) {

                Logger.get().e(TAG, "restartDialog() runnable", e);

            } finally {
                mRebootDialog = null;
            }
        };
    }

    // get() blocks until the service has stopped, so the stop and the start never overlap;
    // subclasses may override this with a different restart.
    protected void restartReboot() throws Exception {

        CommunicationService.actionStopAsync(YellowFleetApp.getAppContext()).get();
        CommunicationService.actionStartAsync(YellowFleetApp.getAppContext());
    }

    // The count starts at 20 and the timer fires first at delay 0, then every 1000 ms. The message
    // therefore shows 19 at once and reaches 0, which triggers shutdownDevice(), after about 19
    // seconds.
    protected void shutDownDialog() {

        Logger.get().d(TAG, "shutDownDialog()");

        ChainableFuture.runAsyncUI(() -> {

            mCounter = 20;

            // Start dialog
            mDialog = new AlertDialog.Builder(getContext(), androidx.appcompat.R.style.Theme_AppCompat_Light_Dialog)
                    .setTitle(getContext().getResources().getString(R.string.shutdown_title))
                    .setMessage(String.format(getContext().getResources().getString(R.string.shutdown_message), mCounter))
                    .setNegativeButton(android.R.string.cancel, (dialog, which) -> {
                        // Cancel stops both the dialog and the countdown.
                        mDialog.dismiss();

                        // Stop timer
                        mTimer.cancel();
                    })
                    .setOnDismissListener(dialog -> {

                        // The dismiss listener runs whichever path closes the dialog (Cancel,
                        // onPowerConnected() or updateDialog()), so the timer always stops with
                        // it.
                        if (mDialog != null)
                            mDialog.dismiss();

                        if (mTimer != null)
                            mTimer.cancel();
                    })
                    .setCancelable(true)
                    .create();

            // Assure the dialog is shown over any application
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
                mDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ERROR);
            else
                mDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY);

            mDialog.show();

            // Initialize and run timer
            mTimer = new Timer();
            // TimerTask runs on the Timer's own thread, so each tick is posted to the UI thread
            // before touching the dialog.
            mTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    ChainableFuture.runAsyncUI(Device.this::updateDialog);
                }
            }, 0, 1000);

        }).whenCompleteAsync(Logger.onFailedResult(TAG, "shutDownDialog() failed"));
    }

    @SuppressLint("DefaultLocale")
    private void updateDialog() {
        // Runs on the UI thread once per second. At 0 it dismisses the dialog, which cancels the
        // timer through the dismiss listener, and then calls shutdownDevice().
        mCounter--;
        mDialog.setMessage(String.format(getContext().getResources().getString(R.string.shutdown_message), mCounter));

        if (mCounter == 0) {
            mDialog.dismiss();
            shutdownDevice();
        }
    }
}
