/*
 * Handles portal message 857, which reports the stored messages of one module. onEventProcessing
 * reads the module id from value 5 (empty means 0) and an optional SQL condition from value 6.
 * queueOverview then queries the matching content provider and turns each row into a PBaseTable,
 * stored as its string form in a JSON array under "data". The result is sent as PNA 857,
 * gzip-compressed and Base64-encoded when that form is shorter. Failures reply with status 2 and
 * the error text.
 */
package de.belmeza.yellowfleetapp.messagequeue.Events;

import android.database.Cursor;
import android.net.Uri;

import de.belmeza.app.libyfapl.graph.Graph;
import de.belmeza.app.libyfapl.graph.IEventHandler;
import de.belmeza.yellowfleetapp.app.YellowFleetApp;
import de.belmeza.yellowfleetapp.database.PBaseTable;
import de.belmeza.yellowfleetapp.history.HISTORY_MODULE;
import de.belmeza.yellowfleetapp.logger.Logger;
import de.belmeza.yellowfleetapp.messagequeue.PNAProcessor;
import de.belmeza.yellowfleetapp.messagequeue.PortalMsgIn;
import de.belmeza.yellowfleetapp.provider.PnaProvider;
import de.belmeza.yellowfleetapp.provider.PnfProvider;
import de.belmeza.yellowfleetapp.utils.Base64YF;
import de.belmeza.yellowfleetapp.utils.GzipUtils;

import org.json.JSONArray;
import org.json.JSONObject;

public class PNA_857_QueueOverview extends IEventHandler<Void> implements PortalMsgIn.PnaErrorHandler
{
    private static final String TAG = "PNA_857_QueueOverview";

    @Override
    public Void onEventProcessing(Graph.Completer<?> gc, String eventData, Object event) throws Throwable
    {
        Logger.get().d(TAG, "onEventProcessing()");
        String[] message = Helper.getValues(event);

        Helper.testValueCount(TAG, 857, message, 8);

        // An empty condition becomes null, which leaves the custom-dialog query unfiltered.
        String condition = message[6].equals("") ? null : message[6];

        HISTORY_MODULE mod = HISTORY_MODULE.get(message[5].equals("") ? 0 : Integer.parseInt(message[5]));

        queueOverview(mod, condition);

        return null;
    }

    @Override
    public boolean onPnaError(int i, Throwable throwable) throws Throwable
    {
        Logger.get().a(TAG, "processPna_QueueOverview()", throwable);
        PNAProcessor.number(857).addValues(2, throwable.getMessage()).handle();
        return true;
    }

    private static void queueOverview(HISTORY_MODULE module, String condition) throws Exception
    {
        Logger.get().d(TAG, "queueOverview()");
        int compressed = 0;

        JSONArray baseItemArray = new JSONArray();


        Uri uri;
        String where;

        // Custom dialogs come from PnfProvider and use the condition as the whole where clause.
        // Every other module reads PnaProvider restricted to its PNA numbers.
        if(module == HISTORY_MODULE.CUSTOM_DIALOGS)
        {
            uri = PnfProvider.URI;
            where = condition;
        }
        else
        {
            uri = PnaProvider.URI;
            where = String.format(YellowFleetApp.PortalMassageLocale, "%s IN ( %s )", "pna_number", module.getPnas());

            if(condition != null)
                where = String.format("%s and %s", where, condition);
        }

        // try-with-resources closes the cursor. A null or empty cursor leaves the array empty.
        try(Cursor cursor = YellowFleetApp.getAppContext().getContentResolver()
                .query(uri, null, where, null, null))
        {
            if(cursor != null && cursor.moveToFirst())
            {

                do
                {
                    PBaseTable pBaseTable = new PBaseTable();

                    PBaseTable.getBaseItem(pBaseTable, cursor);

                    baseItemArray.put(pBaseTable.toString());

                } while(cursor.moveToNext());
            }

            JSONObject baseItemJSONObject = new JSONObject();

            // An empty result is sent as the text "queue is empty" instead of an empty array.
            if(baseItemArray.length() == 0)
                baseItemJSONObject.put("data", "queue is empty");
            else
                baseItemJSONObject.put("data", baseItemArray);

            String message = Base64YF.encode(GzipUtils.compress(baseItemJSONObject.toString().getBytes()));

            // The first reply value is a flag. It is 1 when the Base64 of the gzip data is shorter
            // than the plain JSON and is sent instead, and 0 when the plain JSON is sent. Small
            // payloads can stay uncompressed because gzip headers and Base64 expansion add length.
            if(message.length() < baseItemJSONObject.toString().length())
                compressed = 1;

            PNAProcessor.number(857).addValues(compressed, compressed == 0 ?
                    baseItemJSONObject.toString() : message). handle();
        }
    }
}
