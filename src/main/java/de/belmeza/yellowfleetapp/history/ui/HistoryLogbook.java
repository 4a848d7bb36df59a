/*
 * Logbook history view. It selects queue rows whose pna_number belongs to the logbook module and
 * parses each row into a HistoryLogbookItem. It then adds a plain HistoryItem titled with the
 * logbook title plus the reason when the reason is present.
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
public class HistoryLogbook extends HistoryGeneral
{
    public HistoryLogbook()
    {
        super(HISTORY_MODULE.LOGBOOK);
    }

    @Override
    protected String getDbSelect()
    {
        // Puts the module's PNA number list into an SQL IN clause on the pna_number column.
        return String.format(YellowFleetApp.PortalMassageLocale, "%s IN ( %s )", "pna_number", HISTORY_MODULE.LOGBOOK.getPnas());
    }

    @Override
    protected void insertFromDb(List<HistoryItem> historyList, Cursor data) throws Exception
    {
        Logger.get().d("HistoryF", "insertFromDb()");

        final HistoryLogbookItem item = HistoryLogbookItem.getItem(data);

        // Title "T" with reason "" stays "T"; with reason "R" it becomes "T - R". A null reason
        // would throw here.
        final String sTitle = item.getTitle() + (!item.Reason.equals("") ? " - "+item.Reason : "");
        // Only status, title, time and row are kept; the parsed logbook item itself is dropped.
        historyList.add(new HistoryItem(item.dbTable().Status, sTitle, item.dbTable().InsertTime, item.dbTable() ));
    }
}
