package de.belmeza.yellowfleetapp.async;

/**
 * Internal high-level flow events to be processed wherever needed.
 * Each value creates unique event-string by a call to method {@link #event()}.
 */
public enum FlowEvent implements Flow.Occurrence
{
    /**
     * Triggered when a message has been created and ready in global storage.
     */
    GLOBAL_MESSAGE_ADDED,
    /**
     * Triggered when a main message has been added to serial table.
     */
    GLOBAL_MESSAGE_SERIAL_ADD,
    /**
     * Triggered by communication service, when it is going to tear down.
     */
    COMMUNICATION_SERVICE_TEARDOWN,
    /**
     * Triggered when power state changes.
     */
    POWER_STATE,
    /**
     * Triggered when a new view was selected, so pending input views have to hide the keyboard.
     */
    GLOBAL_HIDE_KEYBOARD,
    /**
     * Triggered when state of the mobile network changes.
     */
    MOBILE_NETWORK_STATE,
    /**
     * Triggered when power mode saver changes.
     */
    POWER_SAVE_MODE_STATE,
    /**
     * Triggered when message entries changes.
     */
    MESSAGE_MODEL_CHANGED,
    /**
     * Triggered (propagated) after a TCP connection was established within app self.
     */
    STEP_ESTABLISH_TCP_CONNECTION,
    /**
     * Triggered when count of new messages ('new' as unread) changes.
     */
    UNREAD_MESSAGE_COUNT,
    /**
     * Triggered when an open form (an input view) has to be closed. Mostly goes with a warning dialog to keep input data safe by making the backup copy.
     */
    FORM_CLOSE_REQUIRED,
    /**
     * Triggered when a child view of the main UI requires the bar.
     */
    MAIN_UI_CHILD_REQUIRE_BAR,
    /**
     * Triggered when the User's permission for data-saver change.
     */
    DATA_SAVER_MODE_CHANGED,
    /**
     * Triggered when the ignition state has changed.
     */
    IGNITION_CHANGED,
    /**
     * Triggered when the reboot receiver has to be reloaded configuration.
     */
    REBOOT_SERVICE_RELOAD_CONFIG,
    /**
     * Triggered when the reboot receiver can be enabled/disabled its completely processing.
     */
    REBOOT_SERVICE_TOGGLED,
    /**
     * Triggered when the current driver id has to be sent to the box (CDT) again.
     */
    CDT_SEND_SET_DRIVER_ID,
    /**
     * Triggers when beacon scanner has to be disabled.
     */
    BEACONSCANNER_DISABLE;

    /**
     * Renaming a constant changes its event string, so every listener keyed on the old string
     * stops matching. Constants in one enum cannot share a name, so each constant's string is
     * distinct.
     */
    @Override
    public String event()
    {
        // There is no separator between prefix and name, so POWER_STATE yields
        // "Global.Flow.EventPOWER_STATE".
        return "Global.Flow.Event" + this;
    }
}
