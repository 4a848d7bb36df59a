/*
 * Parses one queue row into a logbook item, taking its title and Reason from the "title" and
 * "reason" fields of the payload JSON.
 */
package de.belmeza.yellowfleetapp.history.ui;

import android.database.Cursor;

import de.belmeza.yellowfleetapp.database.PBaseTable;
import de.belmeza.yellowfleetapp.database.PnaTable;
import de.belmeza.yellowfleetapp.messagequeue.MSG_STATE;
import de.belmeza.yellowfleetapp.messagequeue.ParsePNA;

import org.json.JSONObject;

public class HistoryLogbookItem extends HistoryItem
{
    /**
     * Null until getItem fills it from the payload.
     */
    public String Reason;

    public HistoryLogbookItem(MSG_STATE msgStatus, String title, long timestamp, PBaseTable queueTable)
    {
        super(msgStatus, title, timestamp, queueTable);
    }

    /**
     * Throws a JSONException when "title" or "reason" is missing from the parsed payload.
     */
    public static HistoryLogbookItem getItem(Cursor data) throws Exception
    {
        final PnaTable pna = PnaTable.getItem(data);
        final JSONObject jsonData = ParsePNA.execute(pna.Pna, null);

        final String rawStatus = jsonData.getString("reason");

        final HistoryLogbookItem item = new HistoryLogbookItem(pna.Status, "", pna.InsertTime, pna);

        item.setTitle(jsonData.getString("title"));
        item.Reason = rawStatus;

        return item;
    }
}
