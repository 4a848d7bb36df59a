/*
 * Pairs one booking row with its history rows: the history list starts empty and is final and
 * filled by callers, while the booking reference can be replaced.
 */
package de.belmeza.yellowfleetapp.drivingtimeprotocol.model;

import de.belmeza.yellowfleetapp.drivingtimeprotocol.database.BookingHistoryTable;
import de.belmeza.yellowfleetapp.drivingtimeprotocol.database.BookingTable;

import java.util.ArrayList;
import java.util.List;

public class BookingListItem
{
    private static final String TAG = "BookingListData";

    public BookingTable bookingTable;
    public final List<BookingHistoryTable> bookingHistory = new ArrayList<>();

    public BookingListItem(BookingTable table)
    {
        bookingTable = table;
    }

}
