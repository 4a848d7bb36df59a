/*
 * Holds a preference key and an unknown-state marker for the FMI switch. The constructor, enable,
 * disable and switchFMIThreaded all have empty bodies, so calling them changes no state.
 */
package de.belmeza.yellowfleetapp.communication;

import android.content.Context;

/**
 * Verwaltet die FMI
 */

public class GarminFMISwitch {
    public static final int SWITCH_STATE_UNKNOWN = -2;
    public static final String KEY_FMI_SWITCH_STATE = "cfg_connection_fmi_switch_state";

    public GarminFMISwitch(Context context, boolean store) { }
    public void enable() { }
    public void disable() { }

    public static void switchFMIThreaded(Context context) { }
}
