/*
 * History entry for a PNA row. getItem digs an _id out of the PNA's nested JSON, runs an
 * event-provider query keyed by that _id and closes it, then builds the item from the row itself.
 */
package de.belmeza.yellowfleetapp.history.ui;

import android.content.Context;
import android.database.Cursor;

import de.belmeza.yellowfleetapp.app.YellowFleetApp;
import de.belmeza.yellowfleetapp.database.PnaTable;
import de.belmeza.yellowfleetapp.event.provider.EventsProvider;
import de.belmeza.yellowfleetapp.messagequeue.ParsePNA;

import org.json.JSONObject;

public class HistoryDriverLicenseCheckItem extends HistoryItem {

    private final long mTimestamp;
    private final String mDriverName;

    /**
     * Status, PNA text and insert time go to the base item. Insert time and driver name are also
     * kept locally.
     */
    public HistoryDriverLicenseCheckItem(PnaTable dbTable)
    {
        super(dbTable.Status, dbTable.Pna, dbTable.InsertTime, dbTable);
        this.mTimestamp = dbTable.InsertTime;
        this.mDriverName = dbTable.DriverName;
    }

    public static HistoryDriverLicenseCheckItem getItem(Cursor cursor) throws Exception {
        PnaTable pnaTable = PnaTable.getItem(cursor);

        JSONObject pnaJSON = ParsePNA.execute(pnaTable.Pna, null);
        // The outer "data" value is itself a JSON string, so it is parsed a second time before the
        // inner "data" object is read. Any missing key throws a JSONException to the caller.
        JSONObject tempJSON = new JSONObject(pnaJSON.getString("data"));
        JSONObject dataJSON = tempJSON.getJSONObject("data");
        long id = dataJSON.getLong("_id");

        Context context = YellowFleetApp.getAppContext();

        Cursor historicEventCursor = context.getContentResolver().query(
                EventsProvider.getUri(EventsProvider.GET_EVENT_KEYS),
                null,
                "_id = ?",
                new String[] { String.valueOf(id) },
                null);
        // The query may return null. The cursor is closed without being read, so the returned item
        // depends only on pnaTable.
        if (historicEventCursor != null)
            historicEventCursor.close();

        return new HistoryDriverLicenseCheckItem(pnaTable);
    }
}
