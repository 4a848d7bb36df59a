/*
 * Holds one inbox entry (a tour or message with id, entry time, single-line content, optional info
 * and start time) plus the constants shared with the inbox screen. Sort constants come in
 * ascending/descending pairs where descending equals ascending plus one, which the fragment's sort
 * toggle and icon choice depend on; SORT_NONE marks columns that cannot be sorted.
 */
package de.belmeza.yellowfleetapp.core.inbox;

import android.content.Context;

import de.belmeza.yellowfleetapp.activities.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class InboxItem
{
    public  static final int    SORT_NONE           = -1;
    public  static final int    SORT_DATE_ASC       = 0;
    public  static final int    SORT_DATE_DESC      = 1;
    public  static final int    SORT_START_DATE_ASC = 2;
    public  static final int    SORT_START_DATE_DESC= 3;
    public  static final int    SORT_TYPE_ASC       = 4;
    public  static final int    SORT_TYPE_DESC      = 5;

    public  static final int    SORT_DATE           = SORT_DATE_ASC;
    public  static final int    SORT_START_DATE     = SORT_START_DATE_ASC;
    public  static final int    SORT_TYPE           = SORT_TYPE_ASC;

    public static final int     TYPE_UNKNOWN        = 0;
    public static final int     TYPE_TOUR           = 1;
    public static final int     TYPE_MESSAGE        = 3;

    /**
     * One more than the highest type value, TYPE_MESSAGE = 3.
     */
    public static final int     TYPE_COUNT          = 4;

    private int                 mType;
    private long                mId;
    private long                mDate;
    private String              mContent;
    private String              mInfo;
    private long                mStartDate;

    /**
     * content must not be null; CR characters are dropped and LF becomes a space, so a CR LF pair
     * between two words turns into one space for the single-line cell.
     */
    public InboxItem(int type, long id, long date, String content, String info, long startDate)
    {
        mType = type;
        mId   = id;
        mDate = date;

        mContent   = content.replace("\r", "").replace("\n", " ");
        mInfo      = info;
        mStartDate = startDate;
    }

    public int getType()
    {
        return mType;
    }

    public long getId()
    {
        return mId;
    }

    public long getDate()
    {
        return mDate;
    }

    /**
     * Stores the text as given, without the constructor's line-break flattening.
     */
    public void setContent(String content)
    {
        mContent = content;
    }

    public String getContent()
    {
        return mContent;
    }

    public String getInfo()
    {
        return mInfo;
    }

    public long getStartDate()
    {
        return mStartDate;
    }


    /**
     * ctx is not used; the format is fixed.
     */
    public String getDateAsString(Context ctx)
    {
        return toDateString(mDate);
    }

    /**
     * Types other than tour and message map to the unknown string.
     */
    public String getTypeAsString(Context ctx)
    {
        switch (mType)
        {
            case TYPE_TOUR:     return ctx.getString(R.string.tour);
            case TYPE_MESSAGE:  return ctx.getString(R.string.message);
        }

        return ctx.getString(R.string.unknown);
    }

    public String getStartDateAsString(Context ctx)
    {
        return toDateString(mStartDate);
    }


    /**
     * Positive milliseconds are shown as day.month. hour:minute without year, in the default time
     * zone and locale; zero or negative means no time and yields a dashed placeholder of the same
     * shape.
     */
    private String toDateString(long timeInMillis)
    {
        if (timeInMillis > 0)
        {
            Calendar cal = Calendar.getInstance();
            cal.setTimeInMillis(timeInMillis);
            return new SimpleDateFormat("dd.MM. HH:mm").format(cal.getTime());
        }

        return "--.--. --:--";
    }
}
