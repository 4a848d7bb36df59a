/*
 * Builds event history entries from a PnaTable cursor row. It parses the message, reads the nested
 * event object, looks up the event key's color through the events content provider, and takes the
 * subject as the title. The entry keeps the row's status and insert time and exposes the color for
 * the row's accent.
 */
package de.belmeza.yellowfleetapp.history.ui;

import android.database.Cursor;
import android.graphics.Color;

import de.belmeza.yellowfleetapp.app.YellowFleetApp;
import de.belmeza.yellowfleetapp.database.PBaseTable;
import de.belmeza.yellowfleetapp.database.PnaTable;
import de.belmeza.yellowfleetapp.event.data.EventKeysTable;
import de.belmeza.yellowfleetapp.event.provider.EventsProvider;
import de.belmeza.yellowfleetapp.messagequeue.MSG_STATE;
import de.belmeza.yellowfleetapp.messagequeue.ParsePNA;

import org.json.JSONObject;

class HistoryEventItem extends HistoryItem
{
    /**
     * Color of the event key, or Color.BLACK when no key row was found.
     */
    private final int mColor;

    public HistoryEventItem(MSG_STATE status, String title, long date, PBaseTable item, int color)
    {
        super(status, title, date, item);

        mColor = color;
    }

    public static HistoryEventItem getItem(Cursor cursor) throws Exception
    {
        PnaTable item = PnaTable.getItem( cursor );

        // The "data" field holds a JSON string that is parsed again, and the event fields sit in
        // its own "data" object. A missing key throws JSONException.
        final JSONObject data = ParsePNA.execute(item.Pna, null);
        final JSONObject eventData = new JSONObject(data.getString("data")).getJSONObject("data");

        // Get event color
        int color = Color.BLACK;
        // Event id that selects the key row in the provider query.
        final long eventId = eventData.getLong("_id");

        // Try-with-resources closes the cursor even when reading the key row throws.
        try (final Cursor cursorKey = YellowFleetApp.getAppContext().getContentResolver().query(EventsProvider.getUri(EventsProvider.GET_EVENT_KEYS), null, "_id = ?", new String [] {String.valueOf(eventId)}, null))
        {
            // Only the first matching key row is read, and with no match the color stays black.
            if (cursorKey.moveToFirst())
            {
                final EventKeysTable keyItem = EventKeysTable.getItem(cursorKey);

                color = keyItem.color;
            }
        }

        // Get the subject
        String title = eventData.getString("ek_subject");

        // Create new history event item
        return new HistoryEventItem( item.Status, title, item.InsertTime, item, color);
    }

    int getColor()
    {
        return mColor;
    }
}
