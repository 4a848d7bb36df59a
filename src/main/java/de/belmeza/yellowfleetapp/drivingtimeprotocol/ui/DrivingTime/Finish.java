package de.belmeza.yellowfleetapp.drivingtimeprotocol.ui.DrivingTime;

import de.belmeza.yellowfleetapp.drivingtimeprotocol.ui.BookingListFragment;

/**
 * EndData for booking
 */
public class Finish extends DrivingTimeBase {

    public String CarIdent;             // Vehicle ident string
    public long TSStart;                 // Timestamp of booking start
    public long TSEnd;                  // Timestamp of booking end
    public int Action;
    public int IDStart;                 // Start-ID of booked driving time
    public long Odometer;                   // the current odometer
    public String Hexkey;               // internal key

    /**
     * Only the start side is filled: the timestamp argument becomes TSStart, while TSEnd and
     * Action stay 0 until a caller sets them.
     */
    public Finish(BookingListFragment.VIEW_MODE viewmode, long timestamp, int _IDStart, String ident, long odometer, String hexkey) {
        super(TYPE.FINISH, viewmode);
        Hexkey = hexkey;
        TSStart = timestamp;
        IDStart = _IDStart;
        CarIdent = ident;
        Odometer = odometer;
    }
}
