/*
 * Base entry of the history list, which is either an ITEM tied to a queue table row or a SECTION
 * header for a date. A section's title is the long date string, and it has no table. equals first
 * compares the type. Items are then compared by contentCompare, which checks row id and status and
 * is extended by subclasses, while sections are compared by their Calendar.
 */
package de.belmeza.yellowfleetapp.history.ui;

import de.belmeza.yellowfleetapp.database.PBaseTable;
import de.belmeza.yellowfleetapp.messagequeue.MSG_STATE;
import de.belmeza.yellowfleetapp.utils.DateTimeUtils;

import java.util.Calendar;

/**
 * The History item.
 */
public class HistoryItem
{
    /**
     * from maps a stored ordinal back to a constant: 0 gives ITEM, 1 gives SECTION, and any other
     * value throws.
     */
    enum Type
    {
        ITEM,
        SECTION;

        static Type from(int v)
        {
            for (Type t : Type.values())
                if (t.ordinal() == v)
                    return t;
            throw new IllegalArgumentException("Wrong item type " + v);
        }
    }
    private final Type mType;
    private final MSG_STATE mStatus;
    private final Calendar mTimestamp;
    private String mTitle;
    protected final PBaseTable mQueueTable;

    public HistoryItem(MSG_STATE msgStatus, String title, long timestamp, PBaseTable queueTable)
    {
        // The epoch milliseconds are wrapped in a Calendar of the default time zone and locale.
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(timestamp);

        mType        = Type.ITEM;
        mStatus      = msgStatus;
        mTitle       = title;
        mTimestamp   = cal;
        mQueueTable  = queueTable;
    }

    /**
     * Section constructor. Its status is a fixed value and its table is null, so contentCompare
     * must never be called on a section; equals only calls it for ITEM.
     */
    HistoryItem(final Calendar date)
    {
        mType = Type.SECTION;
        mTimestamp = date;
        mTitle = DateTimeUtils.toLongDateString(date);
        mStatus = MSG_STATE.STATUS_ERROR;
        mQueueTable = null;
    }

    void setTitle(String title)
    {
        mTitle = title;
    }

    String getTitle()
    {
        return mTitle;
    }

    Type type() { return mType; }

    MSG_STATE getStatus()
    {
        return mStatus;
    }

    Calendar getTimestamp()
    {
        return mTimestamp;
    }

    PBaseTable dbTable()
    {
        return mQueueTable;
    }

    /**
     * Returns the same Calendar as getTimestamp.
     */
    Calendar getSortedTimestamp()
    {
        return mTimestamp;
    }

    /**
     * Items count as equal when they point at the same queue row id with the same status; the
     * title and time are not compared.
     */
    protected boolean contentCompare(HistoryItem item)
    {
        return mQueueTable.Id == item.mQueueTable.Id && mStatus == item.mStatus;
    }

    @Override
    public boolean equals(Object o)
    {
        if (this == o)   // references identical, done
            return true;

        if ( !(o instanceof HistoryItem) )  // different types, not identical
            return false;

        HistoryItem item = (HistoryItem)o;

        if (mType != item.mType)
            return false;

        // Items are compared by content only, never by timestamp.
        if (mType == Type.ITEM)
            return contentCompare(item);

        // type equals, so compare the date
        return mTimestamp.equals(item.mTimestamp);
    }
}
