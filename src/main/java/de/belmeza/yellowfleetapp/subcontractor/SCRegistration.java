/*
 * Holds a subcontractor registration (IMEI, its encrypted form, logon data and a validity window),
 * built either from a portal configuration JSON or from the default shared preferences, and
 * written back there by save(). state() combines the stored mode, the IMEI, the validity window
 * and how complete the credentials are into IDLE, REGISTERED or RUNNING. The portal constructor
 * demands RUNNING, so Mode.SUBCONTRACTOR must already be stored via Mode.set before it is called.
 * Static helpers keep the mode, the last mode, the track interval and the timeout in the same
 * preference file, and almost all of them fall back to the application context when given null.
 */
package de.belmeza.yellowfleetapp.subcontractor;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

import de.belmeza.yellowfleetapp.app.YellowFleetApp;
import de.belmeza.yellowfleetapp.utils.Crypt;
import de.belmeza.yellowfleetapp.utils.DateTimeUtils;

import org.json.JSONObject;

import java.util.Arrays;

public class SCRegistration
{
    public enum Mode
    {
        UNKNOWN(-1),
        SUBCONTRACTOR(10),
        FLEET(20);

        private final int mMode;
        Mode(int mMode) { this.mMode = mMode; }

        /**
         * Scans the constants in order; any value with no match, such as 15, yields UNKNOWN.
         */
        static Mode fromRaw(int mode)
        {
            return Arrays.stream(Mode.values()).filter(v -> v.mMode == mode).findFirst().orElse(UNKNOWN);
        }

        /**
         * With no stored mode the default -1 is read, which maps back to UNKNOWN.
         */
        public static Mode current(Context context)
        {
            return fromRaw(PreferenceManager.getDefaultSharedPreferences(context == null ? YellowFleetApp.getAppContext() : context.getApplicationContext()).getInt(KEY_SUBCONTRACTOR_MODE, UNKNOWN.mMode));
        }

        public void set(Context context)
        {
            PreferenceManager.getDefaultSharedPreferences(context == null ? YellowFleetApp.getAppContext() : context.getApplicationContext()).edit().putInt(KEY_SUBCONTRACTOR_MODE, mMode).apply();
        }

        /**
         * Uses a separate key from set(), so the current and the last mode are stored
         * independently.
         */
        void setLast(Context context)
        {
            PreferenceManager.getDefaultSharedPreferences(context == null ? YellowFleetApp.getAppContext() : context.getApplicationContext()).edit().putInt(KEY_LAST_SUBCONTRACTOR_MODE, mMode).apply();
        }

        static Mode getLast(Context context)
        {
            return fromRaw((PreferenceManager.getDefaultSharedPreferences(context == null ? YellowFleetApp.getAppContext() : context.getApplicationContext()).getInt(KEY_LAST_SUBCONTRACTOR_MODE, UNKNOWN.mMode)));
        }
    }

    public enum State
    {
        IDLE,
        REGISTERED,
        RUNNING
    }

    private static final String KEY_IMEI = "pref_subcontractor_credentials_imei";
    private static final String KEY_COMPANY_ID = "pref_subcontractor_credentials_company_id";
    private static final String KEY_USERNAME = "pref_subcontractor_credentials_username";
    private static final String KEY_PASSWORD = "pref_subcontractor_credentials_password";
    private static final String KEY_VALID_FROM = "pref_subcontractor_credentials_valid_from";
    private static final String KEY_VALID_TO = "pref_subcontractor_credentials_valid_to";
    private static final String KEY_SUBCONTRACTOR_MODE = "cfg_subcontractor_mode";
    private static final String KEY_LAST_SUBCONTRACTOR_MODE = "cfg_subcontractor_mode_last";

    private final String mImei;
    private final String mImeiCrypt;
    private final SCLogonData mCredentials;
    private final long mValidFrom;
    private final long mValidTo;
    private final JSONObject mSCConfigurationPortal;

    private static final int LOGIN_TIMEOUT = 360;                       // Default subcontractor login timeout (if not set)
    private static final String KEY_TRACK_INTERVAL = "cfg_subcontractor_track_interval";
    private static final int LOCATION_TRACK_INTERVAL = 10;              // Default location track interval (if not set)

    /**
     * All fields that state() reads are assigned before the check below; throws SecurityException
     * unless the result is RUNNING, which also happens when the stored mode is not SUBCONTRACTOR.
     */
    SCRegistration(Context context, SCLogonData credentials, JSONObject scConfigurationPortal, boolean logging)
    {
        super();

        mImei = scConfigurationPortal.optString("imei");
        mImeiCrypt = Crypt.getEncrypted(mImei);

        mCredentials = credentials;

        // state() treats a timestamp of 0 or less as an open bound, so a missing date only lifts
        // the limit if it yields such a value.
        mValidFrom = DateTimeUtils.getAsTimeStamp(scConfigurationPortal.optString("valid_from", ""));
        mValidTo = DateTimeUtils.getAsTimeStamp(scConfigurationPortal.optString("valid_to", ""));

        if(state(context) != State.RUNNING)
            throw new SecurityException("Subcontractor logon is failed due to incomplete data or wrong IMEI.");

        // When logging is false, config() returns null for this instance.
        mSCConfigurationPortal = !logging ? null : scConfigurationPortal;       // keep portal configuration only if requested
    }

    /**
     * Restores the fields written by save() and never throws; missing keys give company 0, empty
     * strings and 0 timestamps, so the result is IDLE when no IMEI was stored and otherwise
     * REGISTERED or IDLE.
     */
    SCRegistration(Context context)
    {
        final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context == null ? YellowFleetApp.getAppContext() : context.getApplicationContext());

        mCredentials = new SCLogonData(settings.getInt(KEY_COMPANY_ID, 0),
                                       settings.getString(KEY_USERNAME, ""),
                                       settings.getString(KEY_PASSWORD, ""));

        mImei = settings.getString(KEY_IMEI, "");
        mImeiCrypt = Crypt.getEncrypted(mImei);

        mValidFrom = settings.getLong(KEY_VALID_FROM, 0);
        mValidTo = settings.getLong(KEY_VALID_TO, 0);

        mSCConfigurationPortal = null;
    }


    /**
     * Always removes the password; with ResetAutomatic true it also drops company and username.
     * IMEI and validity stay stored. Unlike the other helpers, context must not be null here.
     */
    static void resetCredentials(Context context, boolean ResetAutomatic)
    {
        final SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext()).edit();

        if (ResetAutomatic)
        {
            editor.remove(KEY_COMPANY_ID)
                  .remove(KEY_USERNAME);
        }

        editor.remove(KEY_PASSWORD).apply();
    }


    /**
     * A null registration removes all six credential keys; otherwise they are overwritten. Mode,
     * interval and timeout keys are left untouched.
     */
    static void save(Context context, SCRegistration credentials)
    {
        final SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context == null ? YellowFleetApp.getAppContext() : context.getApplicationContext()).edit();

        if(credentials == null)
        {
            editor.remove(KEY_IMEI)
                  .remove(KEY_VALID_FROM)
                  .remove(KEY_VALID_TO)
                  .remove(KEY_COMPANY_ID)
                  .remove(KEY_USERNAME)
                  .remove(KEY_PASSWORD);
        }
        else
        {
            editor.putString(KEY_IMEI, credentials.mImei)
                  .putLong(KEY_VALID_FROM, credentials.mValidFrom)
                  .putLong(KEY_VALID_TO, credentials.mValidTo)
                  .putInt(KEY_COMPANY_ID, credentials.mCredentials.company())
                  .putString(KEY_USERNAME, credentials.mCredentials.user())
                  .putString(KEY_PASSWORD, credentials.mCredentials.password());

        }
        editor.apply();
    }


    /**
     * Reads the stored mode on every call, so the result can change without this object changing.
     */
    public State state(Context context)
    {
        if(mImei.isEmpty() || mImeiCrypt.isEmpty() || (Mode.current(context) != Mode.SUBCONTRACTOR))
            return State.IDLE;
        else
        {
            final long TimeNow = System.currentTimeMillis();

            // Bounds of 0 or less are open; the start is inclusive and the end exclusive. Example:
            // validFrom 1000, validTo 2000, now 2000 gives IDLE, while now 1999 passes.
            if( ( (mValidFrom <= 0) || (mValidFrom <= TimeNow) ) &&
                ( (mValidTo <= 0) || (mValidTo > TimeNow) ) )
            {
                // Inside the window, a missing password or user, or company 0, gives REGISTERED;
                // only complete data gives RUNNING.
                return mCredentials.password().isEmpty() || mCredentials.user().isEmpty() || (mCredentials.company() == 0) ? State.REGISTERED : State.RUNNING;
            }

            return State.IDLE;

        }
    }

    public String getImei()
    {
        return mImei;
    }
    public String getImeiCrypt()
    {
        return mImeiCrypt;
    }

    public SCLogonData credentials()
    {
        return mCredentials;
    }

    /**
     * Returns the raw end bound, so 0 or less means no expiry, as state() interprets it.
     */
    long expiredTime()
    {
        return mValidTo;
    }

    JSONObject config()
    {
        return mSCConfigurationPortal;
    }

    public static void setLocationTrackInterval(Context context, int LocationTrackInterval)
    {
        PreferenceManager.getDefaultSharedPreferences(context == null ? YellowFleetApp.getAppContext() : context.getApplicationContext()).edit().putInt(KEY_TRACK_INTERVAL, LocationTrackInterval).apply();
    }

    /**
     * Returns 10 when no interval has been stored.
     */
    public static int getLocationTrackInterval(Context context)
    {
        return PreferenceManager.getDefaultSharedPreferences(context == null ? YellowFleetApp.getAppContext() : context.getApplicationContext()).getInt(KEY_TRACK_INTERVAL, LOCATION_TRACK_INTERVAL);
    }

    public static void setTimeout(Context context, int timeout)
    {
        PreferenceManager.getDefaultSharedPreferences(context == null ? YellowFleetApp.getAppContext() : context.getApplicationContext()).edit().putInt("cfg_subcontractor_timeout", timeout).apply();
    }

    /**
     * Returns 360 when setTimeout was never called.
     */
    public static int getTimeout(Context context)
    {
        return PreferenceManager.getDefaultSharedPreferences(context == null ? YellowFleetApp.getAppContext() : context.getApplicationContext()).getInt("cfg_subcontractor_timeout", LOGIN_TIMEOUT);
    }
}
