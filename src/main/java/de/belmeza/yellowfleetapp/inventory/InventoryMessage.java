/*
 * Wraps one stored message row and reads its inventory uuid and database version from the parsed
 * payload at construction. It throws when parsing fails or either key is absent.
 */
package de.belmeza.yellowfleetapp.inventory;

import de.belmeza.yellowfleetapp.database.PnaTable;
import de.belmeza.yellowfleetapp.messagequeue.ParsePNA;

import org.json.JSONObject;

public class InventoryMessage
{
    public String Uuid;
    public long   DbVersion;
    public PnaTable Table;

    public InventoryMessage(PnaTable table) throws Exception
    {
        Table = table;
        JSONObject result = ParsePNA.execute(table.Pna, null);
        Uuid = result.getString("uuid");
        DbVersion = result.getLong("dbVersion");
    }
}
