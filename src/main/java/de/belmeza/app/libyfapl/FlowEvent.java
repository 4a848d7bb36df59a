/*
 * Fixed set of application-wide events for Flow. Each event string is the constant name appended
 * to a shared prefix, for example POWER_STATE becomes "Global.Flow.EventPOWER_STATE", so subscribe
 * and publish calls that use the same constant meet under one key.
 */
package de.belmeza.app.libyfapl;

public enum FlowEvent implements Flow.Occurrence {
    GLOBAL_MESSAGE_ADDED,
    GLOBAL_MESSAGE_SERIAL_ADD,
    COMMUNICATION_SERVICE_TEARDOWN,
    POWER_STATE,
    GLOBAL_HIDE_KEYBOARD,
    MOBILE_NETWORK_STATE,
    POWER_SAVE_MODE_STATE,
    MESSAGE_MODEL_CHANGED,
    STEP_ESTABLISH_TCP_CONNECTION,
    UNREAD_MESSAGE_COUNT,
    FORM_CLOSE_REQUIRED,
    MAIN_UI_CHILD_REQUIRE_BAR,
    DATA_SAVER_MODE_CHANGED,
    IGNITION_CHANGED,
    REBOOT_SERVICE_RELOAD_CONFIG,
    REBOOT_SERVICE_TOGGLED,
    BEACONSCANNER_DISABLE,
    DRIVER_LOGIN_CHANGED;

    @Override
    public String event() {
        return "Global.Flow.Event" + name();
    }
}
