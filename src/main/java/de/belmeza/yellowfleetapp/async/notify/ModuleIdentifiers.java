/*
 * Enumerates the modules that can own an action queue entry, each tied to a string resource for
 * its display name.
 */
package de.belmeza.yellowfleetapp.async.notify;

import de.belmeza.yellowfleetapp.activities.R;
import de.belmeza.yellowfleetapp.app.YellowFleetApp;

/** Defines the long running modules of the app. */
public enum ModuleIdentifiers {
    /**
     * LaunchActivator.activateFor needs a case for each value here, or launch terminates the
     * process.
     */
    FORM_UPLOAD(R.string.forms),
    UPLOAD_MANAGER(R.string.activities_notify_running_form_attachment),
    DEV_CONTENT_UPLOAD(R.string.activities_notify_running_dev_upload),
    DRIVER_LOG_IN(R.string.action_driver_logon),
    DRIVER_LICENSE_CHECK(R.string.driver_license_check),
    WORK_TIME(R.string.worktime),
    API_QUEUE_GPS(R.string.sync_wait_of_gps),
    VIRTUAL_CAR_CONNECTION(R.string.virtual_car_title),
    UPDATE_DOWNLOADING(R.string.downloading),
    INVENTORY_SYNC(R.string.inventory_management);

    ModuleIdentifiers(int textId) {
        mTextRepresentation = textId;
    }

    /**
     * The name is resolved from the app context on each call rather than captured when the enum
     * loads.
     */
    public String representation() {
        return YellowFleetApp.getAppContext().getString(mTextRepresentation);
    }

    private final int mTextRepresentation;
}
