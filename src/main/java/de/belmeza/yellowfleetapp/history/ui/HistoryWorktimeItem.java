/*
 * Parses a worktime queue row. The first seven characters of "message" select a worktime setting,
 * whose title becomes the item title. The rest of the message is the person key, and for PNA 82 it
 * is split on "-" into the person key and optional information. Equality adds the person key and
 * the information to the base check.
 */
package de.belmeza.yellowfleetapp.history.ui;

import android.database.Cursor;

import de.belmeza.yellowfleetapp.app.YellowFleetApp;
import de.belmeza.yellowfleetapp.database.PBaseTable;
import de.belmeza.yellowfleetapp.database.PnaTable;
import de.belmeza.yellowfleetapp.database.WorktimeTable;
import de.belmeza.yellowfleetapp.messagequeue.MSG_STATE;
import de.belmeza.yellowfleetapp.messagequeue.ParsePNA;
import de.belmeza.yellowfleetapp.provider.SettingsProvider;

import org.json.JSONObject;

class HistoryWorktimeItem extends HistoryItem
{
    public String PersonKey;
    public String Information;

    public HistoryWorktimeItem(MSG_STATE msgStatus, String title, long timestamp, PBaseTable queueTable)
    {
        super(msgStatus, title, timestamp, queueTable);

        // Both start empty, so contentCompare and the caller's title building never see null.
        PersonKey = "";
        Information = "";
    }

    /**
     * Returns null when no worktime setting matches the key or a PNA 82 key splits into nothing.
     */
    public static HistoryWorktimeItem getItem(Cursor data) throws Exception
    {
        final PnaTable pna = PnaTable.getItem(data);
        final JSONObject jsonData = ParsePNA.execute(pna.Pna, null);

        final HistoryWorktimeItem item = new HistoryWorktimeItem(pna.Status, "", pna.InsertTime, pna);
        // substring throws when the message is shorter than seven characters; the key is used as
        // the LIKE pattern as it stands.
        final String key = jsonData.getString("message").substring(0, 7);

        String personKey = "";
        try (Cursor curVar = YellowFleetApp.getAppContext().getContentResolver().query(SettingsProvider.getUri(SettingsProvider.CONTENT_WORKTIME), null, "key LIKE ? ", new String[]{key}, null))
        {
            if (curVar == null || !curVar.moveToFirst())
                return null;

            WorktimeTable var = WorktimeTable.getItem(curVar);
            item.setTitle(var.Title);

            // key and special information
            String fullKey = jsonData.getString("message").substring(7);
            // For PNA 82, the rest "AB-note" gives person "AB" and information "note", while "AB"
            // gives person "AB" with empty information. Three parts leave the information empty. A
            // rest of only "-" splits into no parts and returns null.
            if (pna.PnaNumber == 82)
            {
                String[] keyArray = fullKey.split("-");
                if (keyArray.length == 0)
                    return null;

                personKey = keyArray[0];
                if (keyArray.length == 2)
                    item.Information = keyArray[1];
            }
            else
                personKey = fullKey;

            item.PersonKey = personKey;
        }

        return item;
    }

    @Override
    protected boolean contentCompare(HistoryItem item)
    {
        if (!super.contentCompare(item))
            return false;

        // After the base check, the person key and the information must also match.
        HistoryWorktimeItem compareItem = (HistoryWorktimeItem)item;

        return PersonKey    .equals(compareItem.PersonKey    ) &&
               Information  .equals(compareItem.Information  );
    }
}
