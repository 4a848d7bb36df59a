/*
 * Base class for preference-backed configuration objects; every instance is added to a static list
 * so that preference updates and resets can be passed to all of them. The constructor binds
 * default shared preferences, registers the instance and runs the subclass init() before marking
 * it initialized, while resetAllConfigs runs reset and then init on each one.
 */
package de.belmeza.yellowfleetapp.core.config;

import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

import de.belmeza.yellowfleetapp.core.base.LocalBroadcaster;
import de.belmeza.yellowfleetapp.logger.Logger;

import java.util.ArrayList;

public abstract class Config extends LocalBroadcaster {

    private static final String TAG = "Config";

    private static final ArrayList<Config> sConfigs;
    protected SharedPreferences mPreferences;
    protected boolean mInitialized;

    static {
        sConfigs = new ArrayList<> ();
    }

    /**
     * init() runs inside this superclass constructor, so subclass field initializers have not yet
     * run when it executes.
     */
    protected Config () {
        this.mPreferences = PreferenceManager.getDefaultSharedPreferences (getContext ());

        addConfig (this);

        init ();

        mInitialized = true;
    }

    protected abstract void init ();

    public abstract boolean setPreferenceValue (String key, Object value);

    public abstract void reset (boolean full);

    protected boolean onConfigChanged (String key) {
        return this.sendBroadcast (key, null);
    }

    /**
     * Accepts String ("42" gives 42), Boolean (true gives 1) or Integer; any other type fails the
     * cast.
     */
    protected int getAsInt (Object value) {

        if (value instanceof String)
            return Integer.parseInt ((String) value);

        else if (value instanceof Boolean)
            return (((Boolean) value) ? 1 : 0);

        return (Integer) value;
    }

    /**
     * Integer values are widened; anything other than String, Boolean or Integer must already be a
     * Long.
     */
    protected long getAsLong (Object value) {

        if (value instanceof String)
            return Long.parseLong ((String) value);

        else if (value instanceof Boolean)
            return (((Boolean) value) ? 1 : 0);

        else if (value instanceof Integer)
            return (int) value;

        return (long) value;
    }

    protected int getPrefAsInt (String key, int defValue) {
        return this.mPreferences.getInt (key, defValue);
    }

    protected void setPreferenceString (String key, String value) {
        this.mPreferences.edit ().putString (key, value).apply ();
    }

    protected void setPreferenceBoolean (String key, boolean value) {
        this.mPreferences.edit ().putBoolean (key, value).apply ();
    }

    protected void setPreferenceInt (String key, int value) {
        this.mPreferences.edit ().putInt (key, value).apply ();
    }

    protected void setPreferenceLong (String key, long value) {
        this.mPreferences.edit ().putLong (key, value).apply ();
    }

    protected synchronized boolean addConfig (Config config) {

        return sConfigs.add (config);
    }

    protected synchronized boolean removeConfig (Config config) {

        return sConfigs.remove (config);
    }

    /**
     * Stops at the first config that accepts the key; one that throws is logged and the next one
     * is tried.
     */
    public static synchronized boolean setPreferenceValueAllConfigs (String key, Object value) {

        for (Config config : sConfigs) {
            try {
                if (config.setPreferenceValue (key, value))
                    return true;
            }
            catch (Exception ex) {
                Logger.get ().e (TAG, "setPreference()", ex);
            }
        }

        return false;
    }

    /**
     * An exception from reset or init ends the loop, so later configs keep their state.
     */
    public static synchronized void resetAllConfigs (boolean full) {

        for (Config config : sConfigs) {

            config.reset (full);

            config.init ();
        }
    }
}
