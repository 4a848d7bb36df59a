/*
 * Marks a section header in the booking list, tagged SECTION and carrying the vehicle ident of
 * that section.
 */
package de.belmeza.yellowfleetapp.drivingtimeprotocol.ui.DrivingTime;

import de.belmeza.yellowfleetapp.drivingtimeprotocol.ui.BookingListFragment;

/**
 * Section of bookings
 */
public class Section extends DrivingTimeBase {
    public String CarIdent;     // Vehicle ident

    public Section(BookingListFragment.VIEW_MODE viewmode, String carident) {
        super(TYPE.SECTION, viewmode);
        CarIdent = carident;
    }
}
