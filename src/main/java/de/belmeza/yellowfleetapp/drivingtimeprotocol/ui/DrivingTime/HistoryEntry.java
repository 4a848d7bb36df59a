/*
 * Carries one history row of the driving-time list, tagged HISTORY_ENTRY; the constructor only
 * copies the action, odometer, edit and GPS timestamps and remarks into public fields.
 */
package de.belmeza.yellowfleetapp.drivingtimeprotocol.ui.DrivingTime;

import de.belmeza.yellowfleetapp.drivingtimeprotocol.ui.BookingListFragment;

public class HistoryEntry extends DrivingTimeBase {
    public long Odometer;           // Odometer of history entry
    public String Remarks;
    public int Action;
    public long EditDate;
    public long GpsDate;

    public HistoryEntry(BookingListFragment.VIEW_MODE viewmode, int action, long odometer, long editDate, long gpsDate, String remarks) {
        super(TYPE.HISTORY_ENTRY, viewmode);
        Action = action;
        Odometer = odometer;
        EditDate = editDate;
        GpsDate = gpsDate;
        Remarks = remarks;
    }
}
