package de.belmeza.yellowfleetapp.history.ui;

import android.database.Cursor;

import de.belmeza.yellowfleetapp.database.PBaseTable;
import de.belmeza.yellowfleetapp.messagequeue.MSG_STATE;

/**
 * Worktime history entry with public fields for the person key, name, cost center and activity.
 * Its factory always throws IllegalStateException, so HistoryWorktimeV3.insertFromDb fails for any
 * row.
 */
class HistoryWorktimeV3Item extends HistoryItem
{
    public String Key;
    public String Person;
    public String CostCenter;
    public String Activity;

    private HistoryWorktimeV3Item(final MSG_STATE status, final String pna, final long insertTime, final PBaseTable dbTable)
    {
        super(status, pna, insertTime, dbTable);
    }

    public static HistoryWorktimeV3Item getItem(Cursor cursor) throws Exception
    {
        throw  new IllegalStateException("Wrong flavor for this class.");
    }

}
