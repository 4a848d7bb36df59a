/*
 * Chooses and holds the single active navigation-app adapter, and keeps the last ETA reported
 * through it. get() reads the stored user selection and checks that the chosen app is usable.
 * Otherwise it auto-detects by a fixed priority. When the detected type differs from the current
 * instance's type, it stops that instance and builds a new one. Subclasses implement the abstract
 * launch and ETA methods, and every other hook has a do-nothing default. refreshEta() turns an ETA
 * into lat/lon and compares it with the stored one; when an ETA appears, changes or disappears, it
 * queues a message over a TCP/IP connection and broadcasts ACTION_NAVIGATION_ETA_CHANGED to local
 * listeners.
 */
package de.belmeza.yellowfleetapp.core.navigator;

import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.PreferenceManager;

import de.belmeza.app.libyfapl.ChainableFuture;
import de.belmeza.yellowfleetapp.app.YellowFleetApp;
import de.belmeza.yellowfleetapp.configuration.ConfigurationManager;
import de.belmeza.yellowfleetapp.core.base.LocalBroadcaster;
import de.belmeza.yellowfleetapp.core.device.Device;
import de.belmeza.yellowfleetapp.core.gps.GpsPoint;
import de.belmeza.yellowfleetapp.core.utils.GeoPosition;
import de.belmeza.yellowfleetapp.logger.Logger;
import de.belmeza.yellowfleetapp.messagequeue.PNAProcessor;
import de.belmeza.yellowfleetapp.navigator.Eta;
import de.belmeza.yellowfleetapp.utils.CoordUtils;

import java.util.List;
import java.util.Objects;

import org.json.JSONObject;

/**
 * Extends LocalBroadcaster so that refreshEta() can notify in-process listeners through
 * sendBroadcast().
 */
public abstract class Navigator extends LocalBroadcaster
{
    /**
     * Tolerance passed to Eta.sameLatLon() when refreshEta() decides whether a new ETA counts as
     * unchanged; what the unit means is up to Eta.
     */
    private static final int TIME_DIFF = 1;
    public static final String TAG = "Navigator";                                                   //$NON-NLS$
    /** Prefix of the navigators' log tags, e.g. "Navigator-Ptv" */
    public static final String LTAG_NAV = TAG;
    /**
     * The stored int is a Type ordinal, so reordering or inserting Type constants changes which
     * navigator an already stored selection refers to.
     */
    public static final String PREF_KEY_NAVIGATOR_SELECTION = Navigator.class.getName() + ".current.selection"; //$NON-NLS-1$
    /**
     * Broadcast with null extras each time refreshEta() stores a new ETA or clears the stored one.
     */
    public static final String ACTION_NAVIGATION_ETA_CHANGED = "action_navigation_eta_changed";     //$NON-NLS$

    /**
     * Current adapter; only read and replaced inside the synchronized get(), so concurrent callers
     * cannot build two instances.
     */
    private static Navigator sInstance = null;

    private final Type mType;
    private String     mName;
    private float      mVersion;

    public enum NavPointType { WEAK_STATION, VIA_AROUND, WAY_TARGET }

    public enum Type
    {
        GENERIC,                                                                                    // Any other Android navigation app
        LOGIBALL,                                                                                   // LogiBall
        GARMIN,                                                                                     // Garmin
        TOMTOM,                                                                                     // TomTom GO
        MAP_TRIP,                                                                                   // MapTrip
        PTV_G2,                                                                                     // PTV G2
        PTV,                                                                                        // PTV
        BRILABEX                                                                                       // Brilabex or Brilabex Pro
    }

    /**
     * Lets sendAction() take any enum or class that maps itself to a numeric navigator command id.
     */
    public interface SendAction { int getNavigatorActionId(); }

    public enum Profiling implements SendAction
    {
        QUERY_PROFILES(10000), GET_CURRENT_PROFILE(10001),
        SET_CURRENT_PROFILE(10002), GET_GPS_POSITION(10003),
        LOAD_BCR(10004), SHOW(10005), STOP_ALL_NAVIGATION(10006), REMOVE_ALL_STATIONS(10007),
        ADD_STATION(10008), START_TOUR(10009), LOAD_BCR_WITH_UI(10010),
        SET_PREFERENCES(10011), UNKNOWN(-1);

        private final int mId;

        Profiling(int id) { mId = id; }

        @Override
        public int getNavigatorActionId() { return mId; }

        /**
         * Linear search over the constants; an id with no match, such as 10012, yields UNKNOWN,
         * and so does -1 itself.
         */
        public static Profiling from(int id)
        {
            for (Profiling profiling : Profiling.values())
            {
                if (profiling.mId == id)
                    return profiling;
            }
            return UNKNOWN;
        }
    }

    public static final class Coordinate
    {
        private final double lat, lon;
        private final NavPointType type;

        /**
         * A point built without an explicit type defaults to WEAK_STATION.
         */
        public Coordinate(double lat, double lon) { this(lat, lon, NavPointType.WEAK_STATION); }

        public Coordinate(double lat, double lon, NavPointType type)
        {
            this.lat = lat;
            this.lon = lon;
            this.type = type;
        }

        public double lat() { return lat; }

        public double lon() { return lon; }

        public NavPointType type() { return type; }

        @SuppressWarnings("NonFinalFieldReferenceInEquals")
        @Override
        public boolean equals(Object o)
        {
            // Uses exact == with no tolerance, so 52.0 and 52.0000001 differ, and a NaN coordinate
            // never equals anything, even its own copy.
            if (o instanceof Coordinate)
            {
                Coordinate tmp = (Coordinate) o;
                return lat == tmp.lat && lon == tmp.lon && type == tmp.type;
            }
            return false;
        }

        @Override
        public int hashCode() { return Objects.hash(lat, lon, type); }

        @NonNull
        @Override
        public String toString() { return "POS[lat " + lat + ":lon " + lon + "]"; }         //$NON-NLS$
    }

    /**
     * Display name and package of the navigation app, as produced by acquireName().
     */
    public record NavData(String name, String packageName) { }

    /**
     * Last ETA accepted by refreshEta(), or null when none is known; subclasses can read it
     * directly.
     */
    protected Eta mEta;
    /**
     * Is -1 until the first refreshEta(), so the first call always logs its state; after that it
     * is 0 or 1.
     */
    private int mLastETAState;

    //region c'tor & factory
    ////////////////////////////////////////////////////////////////

    protected Navigator(Type type, String name, float version)
    {
        mEta = null;
        mLastETAState = -1;

        mType = type;
        mName = name;
        mVersion = version;
    }

    /**
     * Re-runs detection on every call, so a changed preference or a newly installed or removed app
     * takes effect on the next get(); callers should not cache the returned instance.
     */
    public static synchronized Navigator get()
    {
        Navigator navi;

        if (sInstance == null)
        {
            navi = newInstance(detectNavigation());
            sInstance = navi;
        }
        else
        {
            Type newType = detectNavigation();
            Type oldType = sInstance.mType;
            if (oldType != newType)
            {
                // The old instance is stopped before it is dropped, so whatever its start() set up
                // is released before the replacement exists.
                sInstance.stop();
                navi = newInstance(newType);
                sInstance = navi;
            }
            else
                navi = sInstance;
        }
        return navi;
    }

    @NonNull
    private static Navigator newInstance(Type type)
    {
        // GENERIC has no case here and falls through to the generic adapter at the end, as does a
        // BRILABEX request when neither variant is present.
        switch (type)
        {
            case LOGIBALL:                  return new NavigatorLogiBall();
            case GARMIN:                    return new NavigatorGarmin();
            case TOMTOM:                    return new NavigatorTomTomGo();
            case MAP_TRIP:                  return new NavigatorMapTrip();
            case PTV_G2:                    return new NavigatorPtvG2();
            case PTV:                       return new NavigatorPtv();
            // Brilabex takes precedence over Brilabex Pro. If neither is present, the generic navigator
            // is used.
            case BRILABEX:
                // The plain variant is checked first, so if both variants are installed the plain
                // one wins.
                if (NavigatorBrilabex.isBrilabexNavigator())
                    return new NavigatorBrilabex();
                if (NavigatorBrilabexPro.isBrilabexNavigator())
                    return new NavigatorBrilabexPro();
                break;
        }
        return new NavigatorGeneric();
    }

    private static Type detectNavigation()
    {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(YellowFleetApp.getAppContext());
        // -1 means nothing was ever selected, which sends control straight to auto-detection.
        int selected = prefs.getInt(PREF_KEY_NAVIGATOR_SELECTION, -1);

        // Out-of-range values, e.g. a stale ordinal after Type shrank, are ignored instead of
        // throwing.
        if (selected >= 0 && selected < Type.values().length)
        {
            for (Type type : Type.values())
            {
                if (type.ordinal() == selected)
                {
                    switch (type)
                    {
                        // A stored 0 (GENERIC) is returned at once, with no check of any other
                        // navigator, so the user can force the generic adapter.
                        case GENERIC:
                            return type;
                        case LOGIBALL:
                            if (NavigatorLogiBall.isLogiBallNavigator())
                                return type;
                            break;
                        case GARMIN:
                            if (Device.get().isGarmin())
                                return type;
                            break;
                        case TOMTOM:
                            if (NavigatorTomTomGo.isAvailable())
                                return type;
                            break;
                        case MAP_TRIP:
                            if (NavigatorMapTrip.isAvailable())
                                return type;
                            break;
                        case PTV_G2:
                            if (NavigatorPtvG2.isAvailable())
                                return type;
                            break;
                        case PTV:
                            if (NavigatorPtv.isPtvNavigator())
                                return type;
                            break;
                        case BRILABEX:
                            if (NavigatorBrilabex.isBrilabexNavigator())
                                return type;
                            if (NavigatorBrilabexPro.isBrilabexNavigator())
                                return type;
                            break;
                    }
                    // Selected navigator not available => continue with auto detection
                    break;
                }
            }
        }

        // prio 1 - LogiBall
        if (NavigatorLogiBall.isLogiBallNavigator())
            return Type.LOGIBALL;

        // prio 2 - Garmin
        if (Device.get().isGarmin())
            return Type.GARMIN;

        // prio 3 - TomTom GO
        if (NavigatorTomTomGo.isAvailable())
            return Type.TOMTOM;

        // prio 4 - MapTrip
        if (NavigatorMapTrip.isAvailable())
            return Type.MAP_TRIP;

        // prio 5 - PTV G2
        if (NavigatorPtvG2.isAvailable())
            return Type.PTV_G2;

        // prio 6 - Brilabex or Brilabex Pro
        if (NavigatorBrilabex.isBrilabexNavigator() || NavigatorBrilabexPro.isBrilabexNavigator())
            return Type.BRILABEX;

        // prio 7 - PTV
        if (NavigatorPtv.isPtvNavigator())
            return Type.PTV;

        // anything else
        return Type.GENERIC;
    }

    /**
     * Answers per type with the same checks detectNavigation() uses, except that GENERIC here also
     * depends on the device.
     */
    public static boolean isAvailable(Type type)
    {
        switch (type)
        {
            // Reached only by a Type constant missing from this switch; throwing makes such an
            // omission fail loudly instead of reporting a value.
            default:
                // Unknown type
                throw new IncompatibleClassChangeError();

            case GENERIC:
                // The generic adapter counts as available unless Device reports isGarmin() or
                // isTomTom().
                return !Device.get().isGarmin() && !Device.get().isTomTom();

            case LOGIBALL:
                return NavigatorLogiBall.isLogiBallNavigator();

            case GARMIN:
                return Device.get().isGarmin();

            case TOMTOM:
                return NavigatorTomTomGo.isAvailable();

            case MAP_TRIP:
                return NavigatorMapTrip.isAvailable();

            case PTV_G2:
                return NavigatorPtvG2.isAvailable();

            case PTV:
                return NavigatorPtv.isPtvNavigator();

            case BRILABEX:
                return NavigatorBrilabex.isBrilabexNavigator() ||
                       NavigatorBrilabexPro.isBrilabexNavigator();
        }
    }
    //endregion

    //region Getter / Setter
    ////////////////////////////////////////////////////////////////

    public Type type()
    {
        return mType;
    }

    public String navigatorName()
    {
        return mName;
    }

    public float version()
    {
        return mVersion;
    }

    /**
     * Lets a subclass replace the constructor name once the real one is known; NavigatorGeneric
     * calls it from its asynchronous name lookup.
     */
    protected void setNavigatorName(String name) { mName = name; }

    protected void setVersion(float version) { mVersion = version; }
    //endregion

    //region Abstract methods and stubs
    ////////////////////////////////////////////////////////////////

    public abstract void start();

    public abstract void stop();

    /**
     * The default returns no future at all, so callers must handle null and not only a failed
     * future.
     */
    public ChainableFuture<NavData> acquireName() { return null; }

    public abstract boolean open(AppCompatActivity activity) throws Exception;

    public abstract boolean navigation(AppCompatActivity activity, double latitude, double longitude, String name) throws Exception;

    public abstract boolean location(AppCompatActivity activity, double latitude, double longitude, String name) throws Exception;

    public abstract Eta getEta();

    /**
     * The default ignores routes; subclasses that support multi-point routes override this.
     */
    public void setRoute(AppCompatActivity activity, List<Coordinate> coords) { }

    public void setRoute(AppCompatActivity activity, Uri uri) { }

    public @Nullable JSONObject getNavigatorInfo() { return null; }

    public void sendAction(SendAction action, Bundle extras) { }

    public void refreshButtons() { }

    public void recheckBindingOnIdle() { }

    /**
     * When this stays false, getActualGpsPosition() returns null and callers should not expect a
     * position.
     */
    public boolean canProduceGpsPosition() { return false; }

    public GpsPoint getActualGpsPosition(long timeoutMillis) { return null; }
    //endregion

    public boolean navigation(AppCompatActivity activity, GeoPosition position) throws Exception
    {
        // Unpacks the GeoPosition into the abstract four-argument form, so subclasses implement
        // only that form.
        return navigation(activity, position.getLatitude(), position.getLongitude(), position.getName());
    }

    public boolean location(AppCompatActivity activity, GeoPosition position) throws Exception
    {
        return location(activity, position.getLatitude(), position.getLongitude(), position.getName());
    }

    /**
     * Pulls the subclass's current ETA and runs it through the same comparison as a pushed ETA.
     */
    public void refreshEta() { refreshEta(getEta()); }

    public void refreshEta(Eta eta)
    {
        // A null ETA means the navigator has none, and is handled below as a deletion.
        if (eta != null)
        {
            try
            {
                // Convert Mercator coordinates
                if (eta.UseLonLat != 1)
                {
                    CoordUtils.LatLon latlon = CoordUtils.mercator2LatLon(eta.MercXDest, eta.MercYDest);
                    eta.Longitude = latlon.Lon;
                    eta.Latitude = latlon.Lat;
                }
            }
            catch (Exception e)
            {
                Logger.get().e(TAG, "refreshEta()", e);                                                                                   //$NON-NLS$
                // A failed conversion is treated as no ETA, so a previously stored ETA gets
                // cleared further down.
                eta = null;
            }
        }

        // State 1 needs a non-null ETA with both coordinates non-zero; it only drives the log line
        // and does not affect what is stored.
        int currState = eta != null && eta.Longitude != 0d && eta.Latitude != 0d ? 1 : 0;
        // Logs only on transitions, e.g. 0→1 or 1→0, not on every refresh.
        if (currState != mLastETAState)
        {
            Logger.get().d(TAG, "refreshEta(" + ((currState == 0) ? "<ZERO>" : "<VALID>") + ')');                                    //$NON-NLS$
            mLastETAState = currState;
        }

        try
        {
            // Exceptions from the configuration lookup are caught at the bottom, and mEta is then
            // left unchanged.
            boolean isTcpIp = ConfigurationManager.Connection.getConnection().ConnectionType == ConfigurationManager.Connection.Type.TCPIP;

            // Same ETA? => finished!
            if (eta != null && mEta != null && mEta.sameLatLon(eta, TIME_DIFF))
                return;

            // ETA deleted
            if (eta == null && mEta != null)
            {
                // The deletion message 807 is queued only over a TCP/IP connection, but the stored
                // ETA is cleared and the broadcast is sent either way.
                if (isTcpIp)
                    PNAProcessor.number(807).requireGps().handle();

                mEta = null;
                sendBroadcast(ACTION_NAVIGATION_ETA_CHANGED, null);
                return;
            }

            // New or changed ETA
            if (eta != null)
            {
                // Message 806 with the new lat/lon is queued over TCP/IP only when there was no
                // earlier ETA or the position differs at tolerance 0. An ETA that failed the
                // TIME_DIFF check but matches at 0 is stored and broadcast without a message. When
                // both the old and new ETA are null, nothing here runs and no broadcast is sent.
                if ((mEta == null || !mEta.sameLatLon(eta, 0)) && isTcpIp)
                    PNAProcessor.number(806).addValues(eta.Latitude, eta.Longitude).requireGps().handle();

                // Stored and broadcast whatever the connection type.
                mEta = eta;
                sendBroadcast(ACTION_NAVIGATION_ETA_CHANGED, null);
            }
        }
        catch (Exception e)
        {
            // Errors are logged, not rethrown, so refreshEta() never fails its caller.
            Logger.get().e(TAG, "refreshEta() start/stop", e);                                             //$NON-NLS$
        }
    }
}
