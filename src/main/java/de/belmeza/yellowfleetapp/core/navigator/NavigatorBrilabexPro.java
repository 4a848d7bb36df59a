/*
 * Adapts an external navigator app, found by package name, to the Navigator base class.
 * isBrilabexNavigator must run before construction: it calls detectPackage to fill sPackageName,
 * then caches the name and version code that the constructor hands to super. open launches the app
 * on the UI thread through its launch intent. navigation and location resolve the point with
 * Gps.getLocation and try a generic map display; if that fails they send a custom-scheme view
 * intent ending in "drive" or "show". setRoute sends a route-download command, while start, stop
 * and getEta do nothing or return null.
 */
package de.belmeza.yellowfleetapp.core.navigator;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;

import androidx.appcompat.app.AppCompatActivity;

import de.belmeza.app.libyfapl.ChainableFuture;
import de.belmeza.yellowfleetapp.app.YellowFleetApp;
import de.belmeza.yellowfleetapp.core.gps.Gps;
import de.belmeza.yellowfleetapp.logger.Logger;
import de.belmeza.yellowfleetapp.navigator.Eta;

import java.net.URLEncoder;
import java.util.Objects;

import kotlin.text.Charsets;

import org.json.JSONObject;

public class NavigatorBrilabexPro extends Navigator
{
    private static final String TAG = "Navigator-BrilabexPro";
    /**
     * Candidates are checked in array order, and the first installed one wins.
     */
    private static final String[] BRILABEX_PACKAGES = new String[] { "com.brilabex.profi.volvo" };

    /**
     * Static state shared by every instance; it holds whatever the last successful
     * isBrilabexNavigator call stored.
     */
    private static String sApplicationName = null;
    /**
     * Target of launchDirect and the value reported by getNavigatorInfo; null until a candidate is
     * found.
     */
    private static String sPackageName = null;
    private static float  sApplicationVersion;

    /**
     * Sets sPackageName to the first installed package from BRILABEX_PACKAGES. If none is installed,
     * the previous value is kept and nothing is logged.
     */
    private static void detectPackage()
    {
        PackageManager pm = YellowFleetApp.getAppContext().getPackageManager();

        for(String pkg : BRILABEX_PACKAGES) {
            try {
                // A missing package makes getPackageInfo throw NameNotFoundException, so the catch
                // below, not the null check, is what skips absent candidates.
                if(pm.getPackageInfo(pkg, 0) != null) {
                    sPackageName = pkg;

                    Logger.get().d(TAG, "detectPackage() Brilabex-Pro found");
                    break;
                }
            }
            catch(PackageManager.NameNotFoundException ignored) {
                // Ignored
            }
        }
    }

    /**
     * Returns true only when getPackageInfo succeeds for the detected package, and as a side
     * effect stores the name and version code the constructor reads. Any exception yields false;
     * those other than NameNotFoundException are logged.
     */
    public static boolean isBrilabexNavigator()
    {
        boolean bReturn = false;

        try {
            // Detection runs on every call, so a newly installed candidate is picked up before the
            // lookup below.
            detectPackage();

            PackageManager pm = YellowFleetApp.getAppContext().getPackageManager();
            PackageInfo pi = pm.getPackageInfo(sPackageName, 0);

            if(pi != null) {
                bReturn = true;

                if(pi.applicationInfo != null && pi.versionName != null) {
                    // The name is the app label plus the version name. "Brilabex Generic" is used
                    // when either of them is missing.
                    sApplicationName = pi.applicationInfo.loadLabel(pm) + " " + pi.versionName;
                }
                else
                    sApplicationName = "Brilabex Generic";

                // versionCode is deprecated from API 28; newer devices read the long version code,
                // narrowed to int before the float store.
                if(Build.VERSION.SDK_INT < Build.VERSION_CODES.P)
                    //noinspection deprecation
                    sApplicationVersion = pi.versionCode;
                else
                    sApplicationVersion = (int)pi.getLongVersionCode();

                Logger.get().d(TAG, "isBrilabexNavigator() Brilabex-Pro: " + sApplicationName + "/" + sApplicationVersion);
            }
        }
        catch(PackageManager.NameNotFoundException ignored) {
            // Ignored
        }
        catch(Exception ex) {
            Logger.get().a(TAG, "isBrilabexNavigator()", ex);
        }

        return bReturn;
    }

    /**
     * Reads the statics set by isBrilabexNavigator(). Until that has succeeded, the name is null and
     * the version is 0.
     */
    protected NavigatorBrilabexPro()
    {
        super(Type.BRILABEX, sApplicationName, sApplicationVersion);
    }

    /**
     * Joins the command fields with '|', putting longitude before latitude. A null action drops
     * the last field, so latitude 48.15 and longitude 17.12 end the URI with
     * coordinate|17.12|48.15.
     */
    private static Uri getIntentUri(double latitude, double longitude, String action)
    {
        String uriString = "com.brilabex.aura://" + "coordinate" + "|" + longitude + "|" + latitude;

        if(action != null)
            uriString += "|" + action;

        return Uri.parse(uriString);
    }

    @Override
    public void start()
    {
        // Ignore for now
    }

    @Override
    public boolean open(AppCompatActivity activity)
    {
        Logger.get().d(TAG, "open()");

        // The launch is queued asynchronously, so true comes back before the app starts, and a
        // failed launch is only logged.
        launchDirect();

        return true;
    }

    /**
     * Runs on the UI thread through ChainableFuture. FLAG_ACTIVITY_REORDER_TO_FRONT brings a
     * running instance forward instead of stacking a new one, and start() follows on the UI thread
     * once the launch is done.
     */
    private void launchDirect()
    {
        ChainableFuture.runAsyncUI(() -> {
            Logger.get().d(TAG, "launchDirect()");

            Context context = YellowFleetApp.getAppContext();
            // getLaunchIntentForPackage returns null when the package is absent or has no launcher
            // activity, and requireNonNull turns that into an exception that fails the future. The
            // launch intent already carries FLAG_ACTIVITY_NEW_TASK, which starting from the
            // application context needs.
            Intent i = Objects.requireNonNull(context.getPackageManager().getLaunchIntentForPackage(sPackageName)).addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            context.startActivity(i);
        }).thenAcceptUI(out -> start()).whenCompleteAsync(Logger.onFailedResult(TAG, "launchDirect() failed"));
    }

    @Override
    public void stop()
    {
    }

    @Override
    public boolean navigation(AppCompatActivity activity, double latitude, double longitude, String alias)
    {
        Logger.get().d(TAG, "navigation()");

        // false selects the "drive" action in the fallback URI.
        startBrilabex(activity, latitude, longitude, false);

        return true;
    }

    @Override
    public boolean location(AppCompatActivity activity, double latitude, double longitude, String alias)
    {
        Logger.get().d(TAG, "location()");

        // true selects the "show" action in the fallback URI.
        startBrilabex(activity, latitude, longitude, true);

        return true;
    }

    // Show/Navigate to a location
    // Navigate: com.brilabex.aura://coordinate|17.120760|48.151496|drive
    // Show: com.brilabex.aura://coordinate|17.120760|48.151496|show

    private void startBrilabex(AppCompatActivity activity, double latitude, double longitude, boolean show)
    {
        // Google display is tried first. The Brilabex URI is used only when that throws. The log line
        // shows the requested coordinates, not the resolved point.
        Gps.getLocation(latitude, longitude, point -> {
            try {
                // Catches any Throwable, not only exceptions, before falling back.
                NavigatorGeneric.tryDisplayWithGoogle(YellowFleetApp.getAppContext(), null, point, null);
            }
            catch (Throwable ignored) {
                String action = show ? "show" : "drive";
                Uri intentUri = getIntentUri(point.getLatitude(), point.getLongitude(), action);
                Logger.get().d(TAG, "startBrilabex-geo:-failed-(" + latitude + ":" + longitude + "-show: " + show + ") for " + intentUri);
                // The activity context is used here, so the intent needs no new-task flag.
                activity.startActivity(new Intent(Intent.ACTION_VIEW, intentUri));
            }
        });
    }

    @Override
    public JSONObject getNavigatorInfo()
    {
        JSONObject retObj = new JSONObject();

        try {
            // A null package name makes JSONObject.put remove the key, so before detection the
            // result is an empty object rather than a null entry.
            retObj.put("packageName", sPackageName);
        }
        catch(Exception ex) {
            Logger.get().e(TAG, "getNavigatorInfo()", ex);
            return null;
        }

        return retObj;
    }

    @Override
    public void setRoute(AppCompatActivity activity, Uri uri)
    {
        ChainableFuture.runAsyncUI(() -> {
            // Encodes the whole route URI so that its own ':', '/' and '|' cannot split the
            // pipe-separated Brilabex command.
            String sFileName = URLEncoder.encode(uri.toString(), Charsets.UTF_8.name());

            Logger.get().i(TAG, "setRoute with " + uri);

            // The command is route_download, then the encoded URI, then the fixed field bcr, all
            // separated by '|'.
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("com.brilabex.aura://route_download|" + sFileName + "|bcr")));
        });
    }

    @Override
    public Eta getEta()
    {
        return null;
    }
}
