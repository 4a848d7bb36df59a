/*
 * Holds the fields shared by queued message rows and fills them from a SQLite cursor. getBaseItem
 * copies the columns into an existing instance and converts the stored status number with
 * MSG_STATE.fromDB. It then derives SynchStatus from that status, so Status must be set first.
 * SynchState turns a message state into an icon resource and an animate flag for display.
 */
package de.belmeza.yellowfleetapp.database;

import android.database.Cursor;

import de.belmeza.yellowfleetapp.activities.R;
import de.belmeza.yellowfleetapp.messagequeue.MSG_STATE;
import de.belmeza.yellowfleetapp.utils.DateTimeUtils;

public class PBaseTable {
    /**
     * Filled by getBaseItem from the matching columns; no method shown here writes them back.
     */
    public int Id;
    public int YfCounter;
    public String Imei;

    public long InsertTime;
    public long UpdateTime;
    /**
     * Status is the source for SynchStatus, so after changing Status, SynchState.getSyncStatus has
     * to be called again to keep the two in step.
     */
    public MSG_STATE Status;
    public SynchState SynchStatus;
    public boolean GpsFix;
    public String Gps;
    public int TryCounter;
    public String DriverKey;
    public String DriverName;

    // <editor-fold defaultstate="collapsed" desc="Table Fields">
    public static final String   COLUMN_ID = "_id";
    public static final String   COLUMN_YF_COUNTER = "yfcounter";
    public static final String   COLUMN_IMEI = "imei";
    public static final String   COLUMN_INSERT_TIME = "inserttime";
    public static final String   COLUMN_UPDATE_TIME = "updatetime";
    public static final String   COLUMN_STATUS = "status";
    public static final String   COLUMN_GPS_FIX = "gpsfix";
    public static final String   COLUMN_GPS = "gps";
    public static final String   COLUMN_TRY_COUNTER = "trycounter";
    public static final String   COLUMN_DRIVER_KEY = "driverkey";
    public static final String   COLUMN_DRIVER_NAME  = "drivername";
    // </editor-fold>

    public static void getBaseItem(PBaseTable item, Cursor cursor) {
        // Every listed column must exist in the cursor, or getColumnIndexOrThrow throws
        // IllegalArgumentException.
        item.Id = cursor.getInt(cursor.getColumnIndexOrThrow(COLUMN_ID));
        item.YfCounter = cursor.getInt(cursor.getColumnIndexOrThrow(COLUMN_YF_COUNTER));
        item.Imei = cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_IMEI));
        item.InsertTime = cursor.getLong(cursor.getColumnIndexOrThrow(COLUMN_INSERT_TIME));
        item.UpdateTime = cursor.getLong(cursor.getColumnIndexOrThrow(COLUMN_UPDATE_TIME));
        item.Status = MSG_STATE.fromDB(cursor.getShort(cursor.getColumnIndexOrThrow(COLUMN_STATUS)));
        // Only a stored 1 counts as a GPS fix.
        item.GpsFix = (cursor.getInt(cursor.getColumnIndexOrThrow(COLUMN_GPS_FIX)) == 1);
        item.Gps = cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_GPS));
        item.TryCounter = cursor.getInt(cursor.getColumnIndexOrThrow(COLUMN_TRY_COUNTER));
        item.DriverKey = cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_DRIVER_KEY));
        item.DriverName = cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_DRIVER_NAME));
        // Runs last because it reads the Status converted above.
        item.SynchStatus = SynchState.getSyncStatus(item.Status);
    }

    @Override
    public String toString() {
        return "Id=" + Id
                + ",InsertTime=" + DateTimeUtils.toLogString(InsertTime)
                + ",UpdateTime=" + DateTimeUtils.toLogString(UpdateTime)
                + ",Status=" + Status
                + ",GpsFix=" + GpsFix
                + ",Gps=" + Gps
                + ",TryCounter=" + TryCounter
                + ",DriverKey=" + DriverKey
                + ",DriverName=" + DriverName;
    }

    /**
     * Display hint for a message's sync state: a drawable resource id and whether the icon
     * animates.
     */
    public static class SynchState {
        public int Drawable;
        public boolean Animate;

        /**
         * Returns a new object on each call. Waiting for GPS, ready to send and uploading are
         * animated. Sent and waiting for the portal share the done icon without animation, and
         * complete shows the double check.
         */
        public static SynchState getSyncStatus(MSG_STATE state) {
            SynchState synchState = new SynchState();

            switch (state) {
                case STATUS_WAIT_OF_GPS:
                    synchState.Drawable = R.drawable.ic_location_on;
                    synchState.Animate = true;
                    break;

                case STATUS_READY_TO_SEND:
                    synchState.Drawable = R.drawable.ic_baseline_done_24;
                    synchState.Animate = true;
                    break;

                case STATUS_SENT:
                case STATUS_WAIT_OF_PORTAL_RESPONSE:
                    synchState.Drawable = R.drawable.ic_baseline_done_24;
                    synchState.Animate = false;
                    break;

                case STATUS_WAIT_OF_UPLOAD:
                    synchState.Drawable = R.drawable.ic_upload;
                    synchState.Animate = false;
                    break;

                case STATUS_UPLOAD:
                    synchState.Drawable = R.drawable.ic_upload;
                    synchState.Animate = true;
                    break;

                case STATUS_COMPLETE:
                    synchState.Drawable = R.drawable.ic_baseline_done_all_24;
                    synchState.Animate = false;
                    break;

                case STATUS_ERROR:
                    synchState.Drawable = R.drawable.ic_error;
                    synchState.Animate = false;
                    break;

                // Any state not listed above gets Drawable 0, meaning no resource, and no
                // animation.
                default:
                    synchState.Drawable = 0;
                    synchState.Animate = false;
                    break;
            }

            return synchState;
        }
    }
}
