/*
 * Worktime history view. It selects rows with the worktime module's PNA numbers and parses each
 * into a HistoryWorktimeItem. It adds a plain HistoryItem titled with the setting title, the
 * person key in parentheses and the information text when present.
 */
package de.belmeza.yellowfleetapp.history.ui;

import android.database.Cursor;

import de.belmeza.yellowfleetapp.app.YellowFleetApp;
import de.belmeza.yellowfleetapp.history.HISTORY_MODULE;
import de.belmeza.yellowfleetapp.logger.Logger;

import java.util.List;

/**
 * The History view.
 */
public class HistoryWorktime extends HistoryGeneral
{
    public HistoryWorktime()
    {
        super(HISTORY_MODULE.WORKTIME);
    }

    @Override
    protected String getDbSelect()
    {
        return String.format(YellowFleetApp.PortalMassageLocale, "%s IN ( %s )", "pna_number", HISTORY_MODULE.WORKTIME.getPnas());
    }

    @Override
    protected void insertFromDb(List<HistoryItem> historyList, Cursor data) throws Exception
    {
        Logger.get().d("HistoryF", "insertFromDb()");

        final HistoryWorktimeItem item = HistoryWorktimeItem.getItem(data);
        // A null item means no worktime setting matched or the key could not be split, so the row
        // is skipped.
        if (item == null)
            return;

        // Title "T", person key "K" and empty information give "T (K)"; with information "I" the
        // result is "T (K) - I".
        final String sTitle = item.getTitle() + " (" + item.PersonKey + ")" + (!item.Information.equals("") ? " - "+item.Information : "");
        historyList.add(new HistoryItem(item.dbTable().Status, sTitle, item.dbTable().InsertTime, item.dbTable() ));
    }
}
