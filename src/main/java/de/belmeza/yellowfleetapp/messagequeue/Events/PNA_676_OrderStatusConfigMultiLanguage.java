/*
 * Handles message 676, which replaces the order status rows that have relation 0 with the entries
 * sent in the message. Field 5 is the content type and field 6 the payload: either plain JSON, or
 * GZIP-compressed Base64 text decoded as UTF-8. An empty payload becomes "{}". Each object in the
 * payload's "entries" array becomes an OrderStatusTable. The delete of the old rows and the insert
 * of the new ones run in one database transaction. Success is answered with message 676 carrying
 * 0, while any exception leaves the method and onPnaError answers with 1 and the message text.
 */
package de.belmeza.yellowfleetapp.messagequeue.Events;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import de.belmeza.yellowfleetapp.app.YellowFleetApp;
import de.belmeza.app.libyfapl.graph.Graph;
import de.belmeza.app.libyfapl.graph.IEventHandler;
import de.belmeza.yellowfleetapp.database.DatabaseHelper;
import de.belmeza.yellowfleetapp.database.OrderStatusTable;
import de.belmeza.yellowfleetapp.logger.Logger;
import de.belmeza.yellowfleetapp.messagequeue.PNAProcessor;
import de.belmeza.yellowfleetapp.messagequeue.PortalMsgIn;
import de.belmeza.yellowfleetapp.utils.Base64YF;
import de.belmeza.yellowfleetapp.utils.GzipUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class PNA_676_OrderStatusConfigMultiLanguage extends IEventHandler<Void> implements PortalMsgIn.PnaErrorHandler
{
    private static final String TAG = "PNA_676_OrderStatusConfigMultiLanguage";

    @Override
    public Void onEventProcessing(Graph.Completer<?> completer, String id, Object data) throws Throwable
    {
        int cntValuesMin = 8;
        String[] params = Helper.getValues(data);
        Helper.testValueCount(TAG, 676, params, cntValuesMin);

        // Contenttype
        // 1: Database Data
        // 2: Database Data GZIP Base64. UTF-8 Encoding

        // Decompress content if CT == 2
        String payloadData = "{}";
        if (!params[6].isEmpty())
        {
            // The content type is only parsed when a payload exists, so an empty payload is
            // accepted with any type; a payload with an unknown type throws.
            int contentType = Integer.parseInt(params[5]);
            switch (contentType)
            {
                default:
                    throw new IllegalArgumentException("Unknown content type.");
                case 2:
                    payloadData = new String(GzipUtils.decompress(Base64YF.decode(params[6])), "UTF-8");
                    break;
                case 1:
                    payloadData = params[6];
                    break;
            }
        }

        // With no "entries" array, or an empty one, the else branch below is taken.
        JSONObject jsonPayload = new JSONObject(payloadData);
        JSONArray jsonEntries = jsonPayload.optJSONArray("entries");

        String selection = null;
        String[] selectionArgs = null;
        ContentValues[] valuesArray = null;

        if(jsonEntries != null && jsonEntries.length() > 0)
        {
            Logger.get().d(TAG, "onEventProcessing() with " + jsonEntries.length() + " entries");

            List<OrderStatusTable> items = new ArrayList<>();
            for(int index = 0; index < jsonEntries.length(); index++)
            {
                // Every key is required: getInt, getString and getJSONArray throw when one is
                // missing, which aborts the message before anything is deleted.
                JSONObject actual = jsonEntries.getJSONObject(index);
                int statusId = actual.getInt("id");
                int type = actual.getInt("t");
                String name = actual.getString("ident");
                int actionId = actual.getInt("aid");
                int action = actual.getInt("a");
                JSONArray statusPortalIds = actual.getJSONArray("s");

                items.add(new OrderStatusTable(statusId, type, name, actionId, action, statusPortalIds));
            }

            // The first entry decides which rows are replaced: type 10 deletes only type 10 rows,
            // and any other type deletes all non-10 rows. For example, entries of types 3 and 10
            // delete every non-10 row, so existing type 10 rows stay beside the newly inserted
            // ones.
            if(items.get(0).Type != 10)
            {
                selection = "type <> ? AND relation = 0";
                selectionArgs = new String[]{String.valueOf(10)};
            }
            else
            {
                selection = "type = ? AND relation = 0";
                selectionArgs = new String[]{String.valueOf(10)};
            }

            valuesArray = new ContentValues[items.size()];
            int index = 0;
            for(OrderStatusTable x : items)
            {
                valuesArray[index] = x.prepareItem();
                index++;
            }
        }
        else
        {
            Logger.get().d(TAG, "onEventProcessing() with an empty configuration");
            // An empty configuration deletes every relation 0 row of any type and inserts nothing;
            // selectionArgs stays null.
            selection = "relation = 0";
        }

        // To avoid conflicts insert all data as atomic operation
        SQLiteDatabase database = DatabaseHelper.getInstance(YellowFleetApp.getAppContext()).getWritableDatabase();
        // A failing insertOrThrow skips setTransactionSuccessful, so endTransaction also rolls
        // back the delete and the old rows survive.
        database.beginTransactionNonExclusive();
        try
        {
            // Order states that are relate to an order will be not deleted.
            // This configuration affects only these order state without any order reference,
            // so if tour status is attached this data will be NOT deleted.
            database.delete("orderstatus", selection, selectionArgs);

            if (valuesArray != null)
            {
                for (ContentValues val : valuesArray)
                    database.insertOrThrow("orderstatus", null, val);
            }

            database.setTransactionSuccessful();
        }
        finally
        {
            database.endTransaction();
        }

        PNAProcessor.number(676).addValues(0, "Order Status Configuration Multi Language").handle();
        EventNotifications.processOrderStateConfigMulitLanguage();

        return null;
    }

    @Override
    public boolean onPnaError(int pnaNumber, Throwable t) throws Throwable
    {
        PNAProcessor.number(676).addValues(1, t.getMessage()).handle();
        return true;
    }
}
