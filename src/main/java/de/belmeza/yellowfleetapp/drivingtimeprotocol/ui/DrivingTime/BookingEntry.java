/*
 * Holds one booked driving-time interval as a list row. The constructor tags it as a BOOKING_ENTRY
 * with the given view mode, copies each argument into its public field and derives Duration from
 * the start and end timestamps.
 */
package de.belmeza.yellowfleetapp.drivingtimeprotocol.ui.DrivingTime;

import de.belmeza.yellowfleetapp.drivingtimeprotocol.ui.BookingListFragment;

/**
 * Booking entry data holder
 */

public class BookingEntry extends DrivingTimeBase {

    public int Action;

    public int  IDStart;

    public long Duration;               // Duration in ms

    public long TSBeforeStart;
    public long TSStart;                // Start timestamp
    public long TSEnd;                  // End timestamp or 0 while still running
    public long TSAfterEnd;

    public int  IDEnd;
    public int  IDPortalStart;
    public int  IDPortalEnd;

    public String CarIdent;              // Vehicle ident
    public long Odometer;             // the current Odometer
    public boolean ShowOdometer;

    public String Hexkey;               // internal key

    public String Remark;

    /**
     * Parameters arrive in timeline order (portal start, before-start, start, start ID, end, end
     * ID, after-end, portal end), not in field order, so callers must keep this sequence. Duration
     * is fixed here: TSStart 1000 and TSEnd 4000 give 3000, while TSEnd 0 gives the time elapsed
     * at construction, which does not grow later.
     */
    public BookingEntry(BookingListFragment.VIEW_MODE viewmode, int _IDPortalStart, long _TSBeforeStart, long _TSStart, int _IDStart, long _TSEnd, int _IDEnd, long _TSAfterEnd, int _IDPortalEnd, int _Action,String _CarIdent, long _Odometer, String _Hexkey, boolean _ShowOdometer, String _Remark) {
        super(TYPE.BOOKING_ENTRY, viewmode);
        Hexkey        = _Hexkey;
        TSBeforeStart  = _TSBeforeStart;
        TSStart       = _TSStart;
        IDStart       = _IDStart;
        IDPortalStart = _IDPortalStart;

        TSEnd         = _TSEnd;
        IDEnd         = _IDEnd;
        IDPortalEnd   = _IDPortalEnd;
        TSAfterEnd     = _TSAfterEnd;

        Action        = _Action;
        CarIdent      = _CarIdent;
        Odometer      = _Odometer;
        ShowOdometer  = _ShowOdometer;
        Remark        = _Remark;
        // An entry without end is still running, so it lasts until now
        if (_TSEnd != 0)
            Duration = _TSEnd - _TSStart;
        else
            Duration = System.currentTimeMillis() - TSStart;
    }

}
