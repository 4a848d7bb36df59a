/*
 * Reads, writes and flips one boolean contrast flag (default false) in the default shared
 * preferences, using the application context whenever the given context is null.
 */
package de.belmeza.yellowfleetapp.configuration;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

import de.belmeza.yellowfleetapp.app.YellowFleetApp;

public class ContrastUI {
    private static final String PREF_ENTRY_NAME = "global.config.ui.contrast";
    private static final boolean PREF_DEFAULT = false;

    public static boolean get(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context == null ? YellowFleetApp.getAppContext() : context).
                getBoolean(PREF_ENTRY_NAME, PREF_DEFAULT);
    }

    /**
     * apply stores the value in the background, so the call returns before the value reaches disk.
     */
    public static void set(Context context, boolean status) {
        PreferenceManager.getDefaultSharedPreferences(context == null ? YellowFleetApp.getAppContext() : context).
                edit().putBoolean(PREF_ENTRY_NAME, status).apply();
    }

    /**
     * Returns the value it writes, which is the inverted state: stored false becomes true and
     * returns true.
     */
    public static boolean toggle(Context context) {
        final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context == null ? YellowFleetApp.getAppContext() : context);
        final boolean previous = !pref.getBoolean(PREF_ENTRY_NAME, PREF_DEFAULT);
        pref.edit().putBoolean(PREF_ENTRY_NAME, previous).apply();
        return previous;
    }
}
