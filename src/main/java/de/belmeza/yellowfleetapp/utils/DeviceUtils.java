package de.belmeza.yellowfleetapp.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.BatteryManager;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import androidx.core.content.pm.PackageInfoCompat;

import de.belmeza.yellowfleetapp.activities.R;
import de.belmeza.yellowfleetapp.app.YellowFleetApp;
import de.belmeza.yellowfleetapp.communication.CommunicationService;
import de.belmeza.yellowfleetapp.logger.Logger;

import java.util.Locale;
import java.util.TimeZone;

/**
 * State of the device: network, battery, GPS, screen, phone number and the BelmeZa launcher.
 * Methods that take a context accept any context; a null context stands for the app's context.
 */
public final class DeviceUtils
{
    private static final String TAG = "DeviceUtils";

    /** Package of the BelmeZa launcher app that can be set as the device's home app. */
    public static final String LAUNCHER_PACKAGE = "de.belmeza.yellowfoxlauncher";

    private DeviceUtils() {}

    private static Context ctx(final Context context)
    {
        return context != null ? context : YellowFleetApp.getAppContext();
    }

    /**
     * @return true if the active network reaches the internet (mobile network, WLAN or any other)
     */
    public static boolean hasMobileInternet(final Context context)
    {
        try
        {
            final ConnectivityManager cm = (ConnectivityManager) ctx(context).getSystemService(Context.CONNECTIVITY_SERVICE);
            final Network network = cm.getActiveNetwork();
            if (network == null) return false;
            final NetworkCapabilities caps = cm.getNetworkCapabilities(network);
            return caps != null && caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        }
        catch (final Exception e)
        {
            Logger.get().e(TAG, "hasMobileInternet()", e);
            return false;
        }
    }

    /**
     * @return true while the airplane mode is on
     */
    public static boolean airplainModeOn(final Context context)
    {
        return Settings.Global.getInt(ctx(context).getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 0) != 0;
    }

    /**
     * @return true if mobile data is switched on in the device settings
     */
    @SuppressLint("MissingPermission")
    public static boolean mobileDataOn(final Context context)
    {
        final Context c = ctx(context);
        try
        {
            final TelephonyManager tm = (TelephonyManager) c.getSystemService(Context.TELEPHONY_SERVICE);
            if (tm != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) return tm.isDataEnabled();
        }
        catch (final SecurityException e)
        {
            // Without the phone permission the global setting tells the same.
        }
        // Also before Android 8, which has no isDataEnabled().
        return Settings.Global.getInt(c.getContentResolver(), "mobile_data", 1) != 0;
    }

    /**
     * @return true if the mobile network can't be used: airplane mode on or mobile data off
     */
    public static boolean isMobileNetworkDeactivated(final Context context)
    {
        return airplainModeOn(context) || !mobileDataOn(context);
    }

    /**
     * @return true if the communication service holds its connection to the portal
     */
    public static boolean isServiceConnected(final Context context)
    {
        return CommunicationService.getConnectivityState(ctx(context));
    }

    /**
     * @return the connection to the portal as text for the user, e.g. "Connected" or
     * "Not connected, no mobile network"
     */
    public static String getConnectState(final Context context)
    {
        final Context c = ctx(context);
        String state = c.getString(isServiceConnected(c) ? R.string.connected : R.string.not_connected);
        if (!CommunicationService.getConnectStateMobileNetwork(c))
            state += ", " + c.getString(R.string.no_mobile_network);
        return state;
    }

    /**
     * @return whether the GPS location provider is on, as text for the user
     */
    public static String getGpsState(final Context context)
    {
        final Context c = ctx(context);
        final LocationManager lm = (LocationManager) c.getSystemService(Context.LOCATION_SERVICE);
        final boolean on = lm != null && lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
        return c.getString(on ? R.string.activated : R.string.disabled);
    }

    private static Intent batteryStatus(final Context context)
    {
        // The battery broadcast is sticky: registering without a receiver returns its last value.
        return ctx(context).registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
    }

    /**
     * @return true while the device is connected to a power source (AC, USB or wireless)
     */
    public static boolean isCharging(final Context context)
    {
        final Intent status = batteryStatus(context);
        return status != null && status.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0) != 0;
    }

    /**
     * @return battery level in percent and whether it is charging, e.g. "80 % (charging)"
     */
    public static String getBatteryState(final Context context)
    {
        final Context c = ctx(context);
        final Intent status = batteryStatus(c);
        if (status == null) return c.getString(R.string.unknown);

        final int level = status.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        final int scale = status.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
        if (level < 0 || scale <= 0) return c.getString(R.string.unknown);

        final int percent = Math.round(level * 100f / scale);
        return c.getString(isCharging(c) ? R.string.battery_state_charging : R.string.battery_state, percent);
    }

    /**
     * @return true while the screen is on
     */
    public static boolean getScreenState(final Context context)
    {
        final PowerManager pm = (PowerManager) ctx(context).getSystemService(Context.POWER_SERVICE);
        return pm != null && pm.isInteractive();
    }

    /**
     * @return the device's time zone, e.g. "Europe/Berlin (GMT+01:00)"
     */
    public static String getTimeZone()
    {
        final TimeZone tz = TimeZone.getDefault();
        final int offset = tz.getOffset(System.currentTimeMillis()) / 60000;
        return String.format(Locale.ENGLISH, "%s (GMT%c%02d:%02d)", tz.getID(), offset < 0 ? '-' : '+', Math.abs(offset) / 60, Math.abs(offset) % 60);
    }

    /**
     * The phone number of the SIM card.
     *
     * @param plain true: the number alone, empty if unknown (for messages to the portal);
     *              false: for the user, "Unknown" if the number can't be read
     */
    @SuppressLint({"MissingPermission", "HardwareIds"})
    public static String getPhoneNumber(final Context context, final boolean plain)
    {
        final Context c = ctx(context);
        String number = null;
        try
        {
            final TelephonyManager tm = (TelephonyManager) c.getSystemService(Context.TELEPHONY_SERVICE);
            if (tm != null) number = tm.getLine1Number();
        }
        catch (final SecurityException e)
        {
            Logger.get().w(TAG, "getPhoneNumber() no permission");
        }
        if (number != null && !number.trim().isEmpty()) return number.trim();
        return plain ? "" : c.getString(R.string.unknown);
    }

    /**
     * @return package name of the app that is the device's home app now, empty if there is none
     */
    public static String getCurrentLauncher(final Context context)
    {
        final Intent home = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME);
        final ResolveInfo info = ctx(context).getPackageManager().resolveActivity(home, PackageManager.MATCH_DEFAULT_ONLY);
        return (info == null || info.activityInfo == null) ? "" : info.activityInfo.packageName;
    }

    /**
     * @return true if the BelmeZa launcher is the device's home app
     */
    public static boolean isLauncherActive(final Context context)
    {
        return LAUNCHER_PACKAGE.equals(getCurrentLauncher(context));
    }

    /**
     * @return version code of the installed BelmeZa launcher, -1 if it is not installed
     */
    public static long getLauncherVersionCode(final Context context)
    {
        final PackageInfo info = launcherPackage(context);
        return info == null ? -1 : PackageInfoCompat.getLongVersionCode(info);
    }

    /**
     * @return the BelmeZa launcher's version and whether it is the home app, or "Not installed"
     */
    public static String getLauncherInformation(final Context context)
    {
        final Context c = ctx(context);
        final PackageInfo info = launcherPackage(c);
        if (info == null) return c.getString(R.string.not_installed);
        return c.getString(R.string.launcher_information, info.versionName, c.getString(isLauncherActive(c) ? R.string.yes : R.string.no));
    }

    private static PackageInfo launcherPackage(final Context context)
    {
        try
        {
            return ctx(context).getPackageManager().getPackageInfo(LAUNCHER_PACKAGE, 0);
        }
        catch (final PackageManager.NameNotFoundException e)
        {
            return null;
        }
    }

    /**
     * Garmin fleet devices show system dialogs of their own over the app. The device interface
     * that switches them is not part of this build, so the request is only logged.
     */
    public static void enableGarminDialogs(final Context context, final boolean enable)
    {
        Logger.get().i(TAG, "enableGarminDialogs(" + enable + ") not supported without the Garmin device interface");
    }
}
