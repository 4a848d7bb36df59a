package de.belmeza.yellowfleetapp.history.ui;

import android.database.Cursor;

import de.belmeza.yellowfleetapp.app.YellowFleetApp;
import de.belmeza.yellowfleetapp.database.InventoryTable;
import de.belmeza.yellowfleetapp.provider.SettingsProvider;

class InventoryUtils {


    /**
     * Ermittelt den Inventory-Eintrag anhand der übergebenen UUID.
     * @param   uuid    Die InventoryUUID aus der History.
     * @return  Das gefundene InventoryTable.
     */
    static InventoryTable getInventuryTableByUUID(String uuid) throws Exception {
        // Only the first row matching the uuid is used; when no row matches, control falls through
        // to the exception below instead of returning null.
        try (Cursor cursor = YellowFleetApp.getAppContext().getContentResolver().query(SettingsProvider.getUri(90), null, "uuid = ? ", new String[]{uuid}, null)) {
            if (cursor.moveToFirst()){
                return InventoryTable.getItem(cursor, true);
            }
        }

        throw new Exception("getInventuryTableByUUID() - table not found");
    }

}
