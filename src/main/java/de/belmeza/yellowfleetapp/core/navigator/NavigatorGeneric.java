/*
 * Fallback adapter that drives whichever Android app handles navigation or geo URIs. The
 * constructor starts one asynchronous lookup. It prefers Google Maps, otherwise the handler of a
 * geo intent, skips packages matched by isPartner(), and yields a display name plus package.
 * open(), navigation() and location() each wait for that result off the calling thread, then start
 * an activity in the found package, falling back to an unpinned geo view. Every public action
 * returns true at once, and a failure shows up only as a log entry and a toast.
 */
package de.belmeza.yellowfleetapp.core.navigator;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;

import androidx.appcompat.app.AppCompatActivity;

import de.belmeza.app.libyfapl.ChainableFuture;
import de.belmeza.yellowfleetapp.activities.R;
import de.belmeza.yellowfleetapp.app.YellowFleetApp;
import de.belmeza.yellowfleetapp.core.gps.GpsPoint;
import de.belmeza.yellowfleetapp.core.gps.GpsTracker;
import de.belmeza.yellowfleetapp.core.utils.AppUtils;
import de.belmeza.yellowfleetapp.core.utils.GeoPosition;
import de.belmeza.yellowfleetapp.logger.Logger;
import de.belmeza.yellowfleetapp.navigator.Eta;

import java.util.List;
import java.util.Locale;
import java.util.Objects;

public class NavigatorGeneric extends Navigator
{
    /**
     * Own tag that hides Navigator.TAG for this class's log lines.
     */
    private static final String TAG = "NavigatorGeneric";                                           //$NON-NLS$

    /**
     * Computed once per instance; shared by all three intent methods and handed out by
     * acquireName().
     */
    private final ChainableFuture<NavData> mRealName;

    protected NavigatorGeneric()
    {
        // The localized "unknown" string is the name until the lookup below finds a better one.
        super(Type.GENERIC, YellowFleetApp.getAppContext().getString(R.string.unknown), 0.0f);

        mRealName = ChainableFuture.produceAsyncUI(() -> {
            Context context = YellowFleetApp.getAppContext();
            String name = context.getString(R.string.unknown);
            // Stays the result only if this package has a launch intent but resolving its activity
            // yields null; otherwise it is replaced further down.
            String pkgName = "com.google.android.apps.maps";                                        //$NON-NLS$

            PackageManager pkgMan = context.getPackageManager();
            // Prefer Google Maps, otherwise look for the app handling geo positions
            Intent intent = pkgMan.getLaunchIntentForPackage(pkgName);
            if (intent == null)
            {
                // The geo URI at 0,0 only probes which app handles geo intents; nothing is started
                // here.
                intent = new Intent(Intent.ACTION_VIEW, new GeoPosition(0.0d, 0.0d, "").getUri()) //$NON-NLS$
                             .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // FLAG_ACTIVITY_REQUIRE_NON_BROWSER exists only from API 30, so older devices may
                // resolve the probe to a browser.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
                    intent.addFlags(Intent.FLAG_ACTIVITY_REQUIRE_NON_BROWSER);
                // Cleared so that a probe no app resolves leaves a blank package, which the
                // actions treat as "not installed".
                pkgName = "";                                                                       //$NON-NLS$
            }

            ActivityInfo activity = intent.resolveActivityInfo(pkgMan, 0);
            if (activity != null)
            {
                String realPkgName, clsName;
                realPkgName = activity.packageName;
                // The Application class name is preferred over the activity class name; it is null
                // when the app declares no Application class, which triggers the scan below.
                if (activity.applicationInfo != null)
                    clsName = activity.applicationInfo.name;
                else
                    clsName = activity.name;

                String foundPkgName = realPkgName;
                // With no class name or an excluded package, all default handlers of the same
                // intent are scanned instead.
                if (clsName == null || isPartner(realPkgName))
                {
                    foundPkgName = "";                                                              //$NON-NLS$

                    // MATCH_DEFAULT_ONLY limits the scan to activities that accept
                    // CATEGORY_DEFAULT, i.e. those an implicit intent can reach.
                    List<ResolveInfo> apps = pkgMan.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
                    for (ResolveInfo app : apps)
                    {
                        if (app.activityInfo.applicationInfo != null)
                        {
                            realPkgName = app.activityInfo.applicationInfo.packageName;
                            clsName = app.activityInfo.applicationInfo.name;
                        }
                        else
                        {
                            realPkgName = app.activityInfo.packageName;
                            clsName = app.activityInfo.name;
                        }

                        // The first entry with a class name and a package not matched by
                        // isPartner() wins; if none qualifies, foundPkgName stays blank.
                        if (clsName != null && !isPartner(realPkgName))
                        {// found non blacklisted entry
                            foundPkgName = realPkgName;
                            break;
                        }
                    }
                }

                // A display name is derived only when a usable package was found; otherwise the
                // name stays "unknown".
                if (clsName != null && !clsName.isEmpty() && !foundPkgName.isBlank())
                {
                    // Strips the package qualifier, e.g. "com.example.TruckMapApp" →
                    // "TruckMapApp".
                    int pos = clsName.lastIndexOf('.');
                    if (pos >= 0)
                        clsName = clsName.substring(pos + 1);

                    // Inserts a space before each upper-case letter after the first: "TruckMapApp"
                    // → "Truck Map App", and "GPSApp" → "G P S App".
                    StringBuilder sb = new StringBuilder();
                    sb.append(clsName.charAt(0));
                    for (int i = 1; i < clsName.length(); ++i)
                    {
                        char c = clsName.charAt(i);
                        if (Character.isUpperCase(c))
                            sb.append(' ');
                        sb.append(c);
                    }

                    clsName = sb.toString();
                    if (!clsName.isEmpty())
                    {
                        name = clsName;
                        setNavigatorName(name);
                    }
                }

                // Blank when no acceptable app was found, which later makes every action fail with
                // "Navigator is not installed."
                pkgName = foundPkgName;
            }

            return new NavData(name, pkgName);
        });
    }

    /**
     * Case-insensitive substring match against a fixed list; any matching package is never picked
     * as the generic navigation app.
     */
    private static boolean isPartner(String pkg)
    {
        boolean result = false;

        pkg = pkg.toLowerCase(Locale.ENGLISH);
        if ( pkg.contains("brilabex") ||                                                                       //$NON-NLS$
             pkg.contains("ptvag") ||                                                                       //$NON-NLS$
             pkg.contains("belmeza") ||                                                                   //$NON-NLS$
             pkg.contains("logiball") ||                                                                    //$NON-NLS$
             pkg.contains("tomtom") ||                                                                      //$NON-NLS$
             pkg.contains("garmin") ||                                                                      //$NON-NLS$
             pkg.contains("maptrip") ||                                                                     //$NON-NLS$
             pkg.contains("belmeza.trucknavigation") ||                                                   //$NON-NLS$
             pkg.contains("yellowfoxpaeffgen") ||                                                           //$NON-NLS$
             pkg.contains(".ptv.") )                                                                        //$NON-NLS$
            result = true;

        return result;
    }

    @Override
    public void start()
    {

    }

    @SuppressWarnings("WeakerAccess")
    @Override
    public void stop()
    {

    }

    /**
     * Replaces the base class's null with the lookup started in the constructor.
     */
    @Override
    public ChainableFuture<NavData> acquireName()
    {
        return mRealName;
    }

    //region Intents
    ////////////////////////////////////////////////////////////////

    @Override
    public boolean open(AppCompatActivity activity)
    {
        // The application context is captured because startActivity() runs later on a worker; the
        // NEW_TASK flag lets it start from a non-activity context.
        Context cx = activity.getApplicationContext();
        // mRealName::get blocks a worker thread, not the caller, until the lookup finishes.
        ChainableFuture.produceAsync(mRealName::get)
                 .thenAcceptAsync(d -> tryOpenNavigator(cx, d.packageName()))
                 .whenCompleteAsync(Logger.onFailedResult(TAG, "open() failed", (t) -> AppUtils.toast(R.string.no_navi_app_installed, true)));

        // Returns true before the outcome is known; a failure surfaces only as a log entry and a
        // toast.
        return true;
    }

    @SuppressWarnings("deprecation")
    @Override
    public boolean navigation(AppCompatActivity activity, double latitude, double longitude, String name)
    {
        final Context cx = activity.getApplicationContext();
        ChainableFuture.produceAsync(mRealName::get)
                 .thenAcceptBothAsync(tryFetchLocation(latitude, longitude), (nd, location) -> {
            // A blank package fails the future, which leads to the logged error and the "no navi
            // app" toast.
            if (nd.packageName().isBlank())
                throw new Resources.NotFoundException("Navigator is not installed.");               //$NON-NLS$
            // Any failure of the google.navigation intent, e.g. a package that does not handle it,
            // falls back to a plain geo view.
            try
            {
                tryNavigateWithGoogle(cx, nd.packageName(), location);
            }
            catch (Throwable ignore)
            {
                fallbackShowLocation(cx, location, name);
            }
        }).whenCompleteAsync(Logger.onFailedResult(TAG, "navigation() failed", (t) -> AppUtils.toast(R.string.no_navi_app_installed, true)));

        return true;
    }

    @SuppressWarnings("deprecation")
    @Override
    public boolean location(AppCompatActivity activity, double latitude, double longitude, String name)
    {
        final Context cx = activity.getApplicationContext();
        ChainableFuture.produceAsync(mRealName::get)
                 .thenAcceptBothAsync(tryFetchLocation(latitude, longitude), (nd, loc) -> {
            // Same blank-package rule as navigation(); here the first attempt shows the point, not
            // a route.
            if (nd.packageName().isBlank())
                throw new Resources.NotFoundException("Navigator is not installed.");                   //$NON-NLS$
            try
            {
                tryDisplayWithGoogle(cx, nd.packageName(), loc, name);
            }
            catch (Throwable ignore)
            {
                fallbackShowLocation(cx, loc, name);
            }
        }).whenCompleteAsync(Logger.onFailedResult(TAG, "location() failed", (t) -> AppUtils.toast(R.string.no_navi_app_installed, true)));

        return true;
    }

    @Override
    public void setRoute(AppCompatActivity activity, List<Coordinate> coords)
    {
        // Only the last coordinate is used, as a single target; an empty list throws
        // IndexOutOfBoundsException.
        Coordinate target = coords.get(coords.size() - 1);
        // A null name makes the fallback geo view unlabelled.
        navigation(activity, target.lat(), target.lon(), null);
    }

    private static ChainableFuture<GpsPoint> tryFetchLocation(double lat, double lon)
    {
        // A target of exactly 0,0 is read as "no target", and the current GPS fix is used instead.
        if (lat == 0d && lon == 0d)
        {
            // No target given: use the current GPS position
            try (GpsTracker.Token t = GpsTracker.instance().acquire())
            {
                // Returns the future from now(false); the token is closed when this block exits.
                return t.now(false);
            }
            catch (Throwable xcp)
            {
                // A failure to acquire or query the tracker becomes a failed future, so the caller
                // ends in the failure toast.
                return ChainableFuture.failedFuture(xcp);
            }
        }
        // Wraps the given target with the current time as its timestamp; the other constructor
        // arguments are fixed.
        return ChainableFuture.completedFuture(new GpsPoint(lat, lon, 0, 10, 0, System.currentTimeMillis()));
    }

    static void tryNavigateWithGoogle(Context cx, String pkgName, GpsPoint location)
    {
        // E.g. 52.5, 13.4 gives "google.navigation:q=52.5,13.4&mode=d".
        String url = "google.navigation:q=" + location.getLatitude() + ',' +   //$NON-NLS$
                     location.getLongitude() + "&mode=d";                      //$NON-NLS$
        cx.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url))
                              .setPackage(pkgName).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    static void tryDisplayWithGoogle(Context cx, String pkgName, GpsPoint location, String name)
    {
        String url = "geo:" + location.getLatitude() + ',' + location.getLongitude();           //$NON-NLS$
        // E.g. 52.5, 13.4 and "Depot" give "geo:52.5,13.4?q=52.5,13.4(Depot)&z=7"; without a name,
        // "geo:52.5,13.4?z=7".
        if (name != null && !name.isEmpty())
            url += '?' + "q=" + location.getLatitude() + ',' + location.getLongitude() + '(' + //$NON-NLS$
                   Uri.encode(name) + ')' + '&' + "z=7";                                         //$NON-NLS$
        else
            url += '?' + "z=7";                                                                  //$NON-NLS$

        cx.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url))
                  .setPackage(pkgName).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    /**
     * No package is set, so the system picks the handler or shows a chooser; if nothing handles
     * it, startActivity() throws and the action fails.
     */
    private static void fallbackShowLocation(Context cx, GpsPoint location, String name)
    {
        Logger.get().d(TAG, "navigation(" + location.getLatitude() + ", " +               //$NON-NLS$
                              location.getLongitude() + ", " + name + ")");                     //$NON-NLS$

        // Try to use the Android default app.
        Intent intent = new Intent(Intent.ACTION_VIEW, new GeoPosition(location.getLatitude(),
                                                                       location.getLongitude(), name).getUri())
                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
            intent.addFlags(Intent.FLAG_ACTIVITY_REQUIRE_NON_BROWSER);

        cx.startActivity(intent);
    }

    private static void tryOpenNavigator(Context cx, String pkgName)
    {
        // Throws the same exception the other actions use for a missing app, which leads to the
        // toast.
        if (pkgName.isBlank())
            throw new Resources.NotFoundException("Navigator is not installed.");               //$NON-NLS$

        PackageManager pkgMan = cx.getPackageManager();
        // requireNonNull throws if the package has no launch intent; CLEAR_TASK with NEW_TASK
        // clears any existing task of that app before starting.
        cx.startActivity(Objects.requireNonNull(pkgMan.getLaunchIntentForPackage(pkgName))
                                .addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
                                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK));
    }
    //endregion

    //region Stub methods
    ////////////////////////////////////////////////////////////////

    @Override
    public Eta getEta()
    {
        // Reports no ETA, so refreshEta() on this adapter can only clear a stored one.
        return null;
    }
    //endregion
}
