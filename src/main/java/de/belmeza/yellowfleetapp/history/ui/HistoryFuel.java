/*
 * Fuel history list. Each cursor row is parsed into a HistoryFuelItem, and a one-line title is
 * built from its costs, volumes, mileage and card. Only rows whose pna_number is among the fuel
 * module's numbers are selected.
 */
package de.belmeza.yellowfleetapp.history.ui;

import android.database.Cursor;

import de.belmeza.yellowfleetapp.app.YellowFleetApp;
import de.belmeza.yellowfleetapp.history.HISTORY_MODULE;
import de.belmeza.yellowfleetapp.logger.Logger;

import java.text.NumberFormat;
import java.util.List;
import java.util.Locale;

public class HistoryFuel extends HistoryGeneral {

    public HistoryFuel() {
        super(HISTORY_MODULE.FUEL);
    }

    @Override
    protected String getDbSelect() {
        // If getPnas() yields "3, 4", the selection is "pna_number IN ( 3, 4 )".
        return String.format(
                YellowFleetApp.PortalMassageLocale,
                "%s IN ( %s )",
                "pna_number",
                HISTORY_MODULE.FUEL.getPnas()
        );
    }

    @Override
    protected void insertFromDb(List<HistoryItem> listDb, Cursor cursor) throws Exception {
        Logger.get().d(HistoryFragmentBase.TAG, "insertFromDb()");

        HistoryFuelItem hi = HistoryFuelItem.getItem(cursor);

        String curr;

        // Swiss German, French and Italian locales get CHF; all others get the euro sign.
        switch(getResources().getConfiguration().locale.toString().toLowerCase()) {
            case "de_ch":
            case "fr_ch":
            case "it_ch":
                curr = "CHF";
                break;

            default:
                curr = "\u20AC";
                break;
        }

        NumberFormat nff = NumberFormat.getNumberInstance(Locale.getDefault());

        // Costs always use two decimals with German formatting, while volumes and mileage use the
        // device locale. For example, Summary 45.5 gives "K: 45,50". The mileage part is left out
        // when it is 0, and the card part when the card string is empty.
        String title =
                "K: " + String.format(Locale.GERMANY, "%.02f", hi.Summary) + " " + curr + " - " + nff.format(hi.Amount) + " l" +
                        " - A: " + String.format(Locale.GERMANY, "%.02f", hi.SummaryAdBlue) + " " + curr + " - " + nff.format(hi.AmountAdBlue) + " l " + //AdBlue
                        (hi.Mileage != 0.0 ? " - " + nff.format(hi.Mileage) + " km" : "") +
                        (!hi.Card.equals("") ? " - " + hi.Card : "");

        hi.setTitle(title);

        listDb.add(hi);
    }
}
