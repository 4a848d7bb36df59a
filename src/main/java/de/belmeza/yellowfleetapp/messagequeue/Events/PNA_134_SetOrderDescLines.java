package de.belmeza.yellowfleetapp.messagequeue.Events;

import android.content.SharedPreferences;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.preference.PreferenceManager;

import de.belmeza.yellowfleetapp.app.YellowFleetApp;
import de.belmeza.app.libyfapl.graph.Graph;
import de.belmeza.app.libyfapl.graph.IEventHandler;
import de.belmeza.yellowfleetapp.logger.Logger;
import de.belmeza.yellowfleetapp.messagequeue.PNAProcessor;

/**
 * Event handler for Portal -> Terminal
 *      PNA 134 : Number of rows for order description
 * Set option for displaying order description in the order list
 */

public class PNA_134_SetOrderDescLines extends IEventHandler<Void>
{
    /**
     * Unlike the sort-mode handlers, this class does not implement PortalMsgIn.PnaErrorHandler, so
     * a failure here sends no status reply of its own.
     */
    private final static String TAG = "PNA_134_SetOrderDescLines";

    // //////////////////////////////////////////////////////////////////////////////////////////////////
    // #Constructor
    // //////////////////////////////////////////////////////////////////////////////////////////////////
    // region #Constructor

    /**
     * DO NOT REMOVE. Only default constructor is allowed.
     */
    @Keep
    public PNA_134_SetOrderDescLines()
    {
    }

    // endregion

    // //////////////////////////////////////////////////////////////////////////////////////////////////
    // #Override IEventHandler
    // //////////////////////////////////////////////////////////////////////////////////////////////////
    // region #Override IEventHandler

    @Nullable
    @Override
    public Void onEventProcessing(@NonNull Graph.Completer<?> handler, @NonNull String parent, @Nullable Object message) throws Throwable
    {
        Logger.get().d(TAG, "onEventProcessing()");

        //  PNA from Portal -> Terminal
        String[] values = Helper.getValues(message);
        // The row count is read from index 5 below, so this check has to run before that access.
        Helper.testValueCount(TAG, 134, values, 7);

        /*  Data structure
         *      #   DESCRIPTION
         *      5   number of rows
         */

        /*  Settings => Show complete destination description:
         * -1 == show full text / complete destination description
         *  0 == show only 1 row
         * >1 == show given number of lines
         */

        int numberOfRows = Integer.parseInt(values[5]);

        // Integer.parseInt above throws on an empty or non-numeric field. There is no range check,
        // so any integer, for example -7, is stored as given.
        final SharedPreferences _prefs = PreferenceManager.getDefaultSharedPreferences(YellowFleetApp.getAppContext());

        // persist into user settings.
        SharedPreferences.Editor editor = _prefs.edit();
        // The value is stored as an int, so readers of this key have to use getInt.
        editor.putInt("order_desc_lines_key", numberOfRows);
        // apply() writes asynchronously, so the info message below may be sent before the value
        // reaches disk.
        editor.apply();

        String msg = "";

        // Every value other than -1 and 0 falls to default. For example, 3 gives "... werden jetzt
        // 3 Zeilen ..." and -2 gives "... -2 Zeilen ...".
        switch (numberOfRows) {
            case -1: msg = "In der Auftragsliste wird jetzt die ganze Auftragsbeschreibung angezeigt"; break;
            case  0: msg =  "In der Auftragsliste ist die Auftragsbeschreibung jetzt einzeilig"; break;
            default: msg = "In der Auftragsliste werden jetzt " + numberOfRows + " Zeilen der Auftragsbeschreibung angezeigt"; break;
        }

        // PNA 18 send info string
        PNAProcessor.number(18)
                .addValues(
                        PNAProcessor.PNA18Type.INFO.toPna(),
                        msg )
                .handle();

        return null;
    }

    // endregion
}
