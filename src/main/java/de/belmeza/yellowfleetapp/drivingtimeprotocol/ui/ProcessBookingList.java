/*
 * Turns an ordered list of bookings into display rows in items: a BookingEntry per booking,
 * followed by its history rows when history is shown, plus car Section headers and possibly a
 * closing Finish row. The constructor walks the list with a sliding window held in fields. The
 * window holds the previous start time, the current booking, the next one (End) and the one after
 * (AfterEnd). createBookingEntry emits the current booking, and moveDays shifts the window by one.
 * mHasChanges first receives false, then, in the finally block, whether any emitted booking had
 * history.
 */
package de.belmeza.yellowfleetapp.drivingtimeprotocol.ui;

import de.belmeza.lib.common.virtual.fun.Consumer;
import de.belmeza.yellowfleetapp.drivingtimeprotocol.database.BookingHistoryTable;
import de.belmeza.yellowfleetapp.drivingtimeprotocol.database.BookingTable;
import de.belmeza.yellowfleetapp.drivingtimeprotocol.model.BookingListItem;
import de.belmeza.yellowfleetapp.drivingtimeprotocol.ui.DrivingTime.BookingEntry;
import de.belmeza.yellowfleetapp.drivingtimeprotocol.ui.DrivingTime.DrivingTimeBase;
import de.belmeza.yellowfleetapp.drivingtimeprotocol.ui.DrivingTime.Finish;
import de.belmeza.yellowfleetapp.drivingtimeprotocol.ui.DrivingTime.HistoryEntry;
import de.belmeza.yellowfleetapp.drivingtimeprotocol.ui.DrivingTime.Section;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

public class ProcessBookingList
{
  private final BookingListFragment.VIEW_MODE mViewMode;
  private final boolean mShowHistory;
  private final Consumer<Boolean> mHasChanges;

  ArrayList<DrivingTimeBase> items = new ArrayList<>();

  /**
   * Both maps are keyed by the local booking id; mHistory holds only non-empty lists, so a null
   * lookup means no history.
   */
  private final Map<Integer, List<BookingHistoryTable>> mHistory = new HashMap<>();
  private final Map<Integer, BookingTable> mBooking = new HashMap<>();

  /**
   * A timestamp of 0 marks an empty window slot.
   */
  String hexkey = "";
  long tsBeforeStart = 0, tsStart = 0;
  int rnId = 0, rnIdPortal = 0, rnAction = 0;
  long rnCurrentOdometer = 0;
  String carIdent = "";
  long tsEnd = 0;
  int rnIdEnd = 0, rnIdPortalEnd = 0, rnActionEnd = 0;
  long rnCurrentOdometerEnd = 0;
  String carIdentEnd = "";
  long tsAfterEnd = 0;
  int rnIdAfterEnd = 0, rnIdPortalAfterEnd = 0, rnActionAfterEnd;
  long rnCurrentOdometerAfterEnd = 0;
  String carIdentAfterEnd = "";

  private boolean mChanges;

  public ProcessBookingList(List<BookingListItem> list, boolean isToday, BookingListFragment.VIEW_MODE viewMode, boolean shouldShowHistory, Consumer<Boolean> hasChanges) throws Throwable
  {
    mViewMode = viewMode;
    mShowHistory = shouldShowHistory;
    mHasChanges = hasChanges;
    mChanges = false;
    // Reports false up front; the finally block sends the final value, so the consumer is called
    // twice.
    mHasChanges.consume(false);

    try
    {
      for (BookingListItem item : list)
      {
        BookingTable book = item.bookingTable;

        // Keyed by the local row id (rnId), unique per booking; portal ids are 0 until synced.
        mBooking.put(book.id, book);

        if (item.bookingHistory.size() != 0)
          mHistory.put(book.id, item.bookingHistory);

        // Matches the first booking only, because after any moveDays tsBeforeStart holds that
        // booking's entry date.
        if (tsBeforeStart == 0 && tsStart == 0)
        {
          hexkey = book.driverHexKey;
          tsStart = book.entryDate;
          rnId = book.id;
          rnIdPortal = book.portalId;
          rnAction = book.action;
          rnCurrentOdometer = book.odometer;
          carIdent = book.carIdent;

          createSection(true);
        }
        else if (tsEnd == 0)
        {
          tsEnd = book.entryDate;
          rnIdEnd = book.id;
          rnIdPortalEnd = book.portalId;
          rnActionEnd = book.action;
          rnCurrentOdometerEnd = book.odometer;
          carIdentEnd = book.carIdent;
        }
        else if (tsAfterEnd == 0)
        {
          tsAfterEnd = book.entryDate;
          rnIdAfterEnd = book.id;
          rnIdPortalAfterEnd = book.portalId;
          rnActionAfterEnd = book.action;
          rnCurrentOdometerAfterEnd = book.odometer;
          carIdentAfterEnd = book.carIdent;
        }
        else
        {
          // Window full: emit the current booking, then shift so this item fills afterEnd. With
          // four bookings, the fourth emits booking 1 and leaves the window at 2, 3, 4.
          createBookingEntry();
          createSection(false);
          moveDays(book);
        }
      }

      // Vorgang abschließen
      if (tsStart != 0)
      {
        // Drains the window. With three bookings: emit 1; shift to start 2, end 3; emit 2; shift
        // to start 3, end cleared; tsStart is set, so emit 3. With two, the second shift leaves
        // tsStart 0.
        createBookingEntry();
        createSection(false);
        if (tsEnd != 0)
        {
          moveDays(null); // Verschiebe nochmals
          createBookingEntry();
          createSection(false);
          moveDays(null); // Verschiebe nochmals
          if (tsStart != 0)
            createBookingEntry();
        }
      }
    }
    finally
    {
      // Runs even if building stops part-way, so the Finish check and the change report still
      // happen.
      checkEndOfDay(isToday);
      mHasChanges.consume(mChanges);
    }
  }

  /**
   * Steps backwards past history, section and finish rows; null when no booking row exists yet.
   */
  private BookingEntry getLastBookingEntry()
  {
    for (int ii = items.size() - 1; ii >= 0; ii--)
    {
      DrivingTimeBase tmp = items.get(ii);

      if (tmp instanceof BookingEntry)
        return (BookingEntry) tmp;
    }

    return null;
  }

  private void checkEndOfDay(boolean isToday)
  {
    BookingEntry entry = getLastBookingEntry();

    if (entry != null)
    {
      // Today at 00:00:01 in the default zone; milliseconds keep the current clock's value.
      Calendar midnight = new GregorianCalendar();
      midnight.setTimeZone(TimeZone.getDefault());
      midnight.set(Calendar.HOUR_OF_DAY, 0);
      midnight.set(Calendar.MINUTE, 0);
      midnight.set(Calendar.SECOND, 1);

      long midnightTime = midnight.getTime().getTime();

      // Adds a Finish row when the list is for today, its last booking is not action 7 and began
      // before today's midnight.
      if (entry.Action != 7 && isToday && entry.TSStart < midnightTime)
        items.add(new Finish(mViewMode, entry.TSStart, entry.IDStart, entry.CarIdent, entry.Odometer, entry.Hexkey));
    }
  }

  private void createBookingEntry() throws Throwable
  {
    // Car details show for the first booking, for action 7, or when the next booking's car
    // differs, but not when the odometer is -1.
    boolean car = (tsBeforeStart == 0 || !carIdent.equals(carIdentEnd) || rnAction == 7) && rnCurrentOdometer != -1;
    BookingTable book = mBooking.get(rnId);
    items.add(new BookingEntry(mViewMode, rnIdPortal, tsBeforeStart, tsStart, rnId, tsEnd, rnIdEnd, tsAfterEnd, rnIdPortalEnd, rnAction, carIdent, rnCurrentOdometer, hexkey, car, book.remarks));
    createHistoryEntries(mHistory.get(rnId));
  }

  private void createHistoryEntries(List<BookingHistoryTable> allJobs) throws Throwable
  {
    // Marks a change whenever an emitted booking has history, even if mShowHistory hides its rows.
    mChanges |= (allJobs != null && allJobs.size() > 0);

    if (allJobs != null && mShowHistory)
      for (BookingHistoryTable row : allJobs)
        items.add(new HistoryEntry(mViewMode, row.Action, row.Odometer, row.EditDate, row.GpsDate, row.Remarks));
  }

  /**
   * Passed true only for the first booking, whose car gets a header; later calls add one only
   * after a booking with action 7, titled with the next car. An empty title adds nothing.
   */
  private void createSection(boolean isToday)
  {
    String carSection = "";

    if (isToday)
      carSection = carIdent;

    if (items.size() > 0)
    {
      BookingEntry lastBookingEntry = getLastBookingEntry();

      if (lastBookingEntry != null && lastBookingEntry.Action == 7)
        carSection = carIdentEnd;
    }

    if (!carSection.equals(""))
      items.add(new Section(mViewMode, carSection));
  }

  /**
   * Start takes the end slot and end takes afterEnd, which loads book. With book null and afterEnd
   * empty, end's timestamp becomes 0, so the caller sees the window running out.
   */
  private void moveDays(BookingTable book)
  {
    tsBeforeStart = tsStart;
    tsStart = tsEnd;
    rnId = rnIdEnd;
    rnIdPortal = rnIdPortalEnd;
    rnAction = rnActionEnd;
    rnCurrentOdometer = rnCurrentOdometerEnd;
    carIdent = carIdentEnd;

    if (book == null && tsAfterEnd == 0)
    {
      tsEnd = 0;
      rnIdEnd = 0;
      rnActionEnd = 0;
      rnCurrentOdometerEnd = 0;
      carIdentEnd = "";
    }
    else
    {
      tsEnd = tsAfterEnd;
      rnIdEnd = rnIdAfterEnd;
      rnIdPortalEnd = rnIdPortalAfterEnd;
      rnActionEnd = rnActionAfterEnd;
      rnCurrentOdometerEnd = rnCurrentOdometerAfterEnd;
      carIdentEnd = carIdentAfterEnd;

      if (book != null)
      {
        tsAfterEnd = book.entryDate;
        rnIdAfterEnd = book.id;
        rnIdPortalAfterEnd = book.portalId;
        rnActionAfterEnd = book.action;
        rnCurrentOdometerAfterEnd = book.odometer;
        carIdentAfterEnd = book.carIdent;
      }
      else
      {
        tsAfterEnd = 0;
        rnIdAfterEnd = 0;
        rnActionAfterEnd = 0;
        rnCurrentOdometerAfterEnd = 0;
        carIdentAfterEnd = "";
      }
    }
  }
}
