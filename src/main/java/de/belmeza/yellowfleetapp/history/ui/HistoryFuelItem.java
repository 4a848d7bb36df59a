/*
 * Fuel history entry: it reads a Pna table row, parses its payload as JSON and copies cost,
 * volume, AdBlue, odometer and card values into public fields. The title is left empty for
 * HistoryFuel to fill in.
 */
package de.belmeza.yellowfleetapp.history.ui;

import android.database.Cursor;

import de.belmeza.yellowfleetapp.database.PBaseTable;
import de.belmeza.yellowfleetapp.database.PnaTable;
import de.belmeza.yellowfleetapp.messagequeue.MSG_STATE;
import de.belmeza.yellowfleetapp.messagequeue.ParsePNA;

import org.json.JSONObject;

class HistoryFuelItem extends HistoryItem {

    public double Summary;
    public double Amount;
    public double SummaryAdBlue;
    public double AmountAdBlue;
    public double Mileage;
    public String Card;

    public HistoryFuelItem(MSG_STATE notificationState, String title, long inserttime, PBaseTable dbTable) {
        super(notificationState, title, inserttime, dbTable);
    }

    /**
     * The JSON getters throw when a key is missing or cannot be converted, so the whole row fails
     * instead of giving partial values.
     */
    public static HistoryFuelItem getItem(Cursor cursor) throws Exception {
        PnaTable dbItem = PnaTable.getItem(cursor);

        JSONObject pna = ParsePNA.execute(dbItem.Pna, null); //parse pna

        HistoryFuelItem historyFuelItem = new HistoryFuelItem(dbItem.Status, "", dbItem.InsertTime, dbItem);

        historyFuelItem.Summary = pna.getDouble("summary");
        historyFuelItem.Amount = pna.getDouble("amount");
        historyFuelItem.SummaryAdBlue = pna.getDouble("adBlueSummary");
        historyFuelItem.AmountAdBlue = pna.getDouble("adBlueAmount");
        historyFuelItem.Mileage = pna.getDouble("odometer");
        historyFuelItem.Card = pna.getString("card");

        return  historyFuelItem;
    }
}
