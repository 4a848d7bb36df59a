/*
 * Handles message 625 by wiping all tour data, then answers with message 18: INFO on success, or
 * ERROR with the exception text. deleteAllTours collects delete operations per content provider
 * authority. The order provider gets all tour, destination, shipment and workflow rows, plus
 * status rows whose relation is not 0. The PNA provider gets completed workflow messages, and the
 * form provider gets tour-sourced form rows after their directories on disk are removed. Each list
 * is applied as a separate batch. Afterwards the buttons are refreshed, a tour reload is published
 * and an "order_delete_done" broadcast is sent.
 */
package de.belmeza.yellowfleetapp.messagequeue.Events;

import android.content.ContentProviderOperation;
import android.content.Intent;
import android.database.Cursor;

import de.belmeza.yellowfleetapp.app.YellowFleetApp;
import de.belmeza.yellowfleetapp.async.Flow;
import de.belmeza.app.libyfapl.graph.Graph;
import de.belmeza.app.libyfapl.graph.IEventHandler;
import de.belmeza.yellowfleetapp.core.navigator.Navigator;
import de.belmeza.yellowfleetapp.database.PnfTable;
import de.belmeza.yellowfleetapp.forms.model.DialogManager;
import de.belmeza.yellowfleetapp.history.HISTORY_MODULE;
import de.belmeza.yellowfleetapp.logger.Logger;
import de.belmeza.yellowfleetapp.messagequeue.MSG_STATE;
import de.belmeza.yellowfleetapp.messagequeue.PNAProcessor;
import de.belmeza.yellowfleetapp.provider.OrderProvider;
import de.belmeza.yellowfleetapp.provider.PnaProvider;
import de.belmeza.yellowfleetapp.provider.PnfProvider;
import de.belmeza.yellowfleetapp.utils.StorageUtils;
import de.belmeza.yellowfleetapp.workflows.Distribution;
import de.belmeza.yellowfleetapp.tours.model.FormSrcType;

import java.io.File;
import java.util.ArrayList;

public class PNA_625_DeleteAllTours extends IEventHandler<Void>
{
    private static final String TAG = "PNA_625_DeleteAllTours";

    @Override
    public Void onEventProcessing(Graph.Completer<?> completer, String id, Object data) throws Throwable
    {
        Logger.get().d(TAG, "onEventProcessing()");

        try
        {
            String[] params = Helper.getValues(data);
            Helper.testValueCount(TAG, 625, params, 6);

            TourFragmentManager.cleanup();

            deleteAllTours();

            PNAProcessor.number(18).addValues(PNAProcessor.PNA18Type.INFO.toPna(), "Alle Touren gelöscht").handle();
        }
        catch(Throwable t)
        {
            Logger.get().e(TAG, "onEventProcessing()", t);
            PNAProcessor.number(18).addValues(PNAProcessor.PNA18Type.ERROR.toPna(), t.getMessage()).handle();
        }

        return null;
    }

    private static void deleteAllTours() throws Throwable
    {
        Cursor cursor = null;

        try
        {
            // One list per authority, because one ContentResolver.applyBatch call runs all of its
            // operations against a single provider.
            ArrayList<ContentProviderOperation> orderDeleteOperations = new ArrayList<>();
            ArrayList<ContentProviderOperation> pnaDeleteOperations   = new ArrayList<>();
            ArrayList<ContentProviderOperation> pnfDeleteOperations   = new ArrayList<>();
            ArrayList<ContentProviderOperation> settingsDeleteOperations = new ArrayList<>();

            // All orders (tours, deliveries,...)
            orderDeleteOperations.add(
                    ContentProviderOperation.newDelete(OrderProvider
                            .getUri(OrderProvider.CONTENT_TOUR)).build());

            orderDeleteOperations.add(
                    ContentProviderOperation.newDelete(OrderProvider
                            .getUri(OrderProvider.CONTENT_DESTINATION)).build());

            orderDeleteOperations.add(
                    ContentProviderOperation.newDelete(OrderProvider
                            .getUri(OrderProvider.CONTENT_SHIPMENT)).build());

            orderDeleteOperations.add(
                    ContentProviderOperation.newDelete(OrderProvider
                            .getUri(OrderProvider.CONTENT_WORKFLOW)).build());

            // All pna info tables
            String pnaNumbers = HISTORY_MODULE.WORKFLOW.getPnas();
            // If getPnas returned "601, 602", this yields "pna_number IN ( 601, 602 )"; the list
            // is pasted in as text, not passed as selection arguments.
            String pna = String.format("%s IN ( %s )",
                    "pna_number", pnaNumbers);

            // Prefixes the status condition, giving "status = <complete> and pna_number IN ( ...
            // )", so only completed messages with those numbers are removed. The %d is formatted
            // with YellowFleetApp.PortalMassageLocale.
            pna = String.format(YellowFleetApp.PortalMassageLocale, "%s = %d and %s",
                    "status", MSG_STATE.STATUS_COMPLETE.toDB(), pna);

            pnaDeleteOperations.add(
                    ContentProviderOperation.newDelete(PnaProvider.URI)
                            .withSelection(pna, null).build());

            // All tour form informations
            cursor =  YellowFleetApp.getAppContext().getContentResolver().query(
                    PnfProvider.URI, null, "sourcetype = ? ", new String[]{String.valueOf(FormSrcType.TOUR.toDB())}, null);

            // Directories are removed while the form rows still exist, because each row's PnfId is
            // needed to locate its directory. Deleting the rows first would lose that link.
            cursor.moveToFirst();
            while(!cursor.isAfterLast())
            {
                PnfTable pnfTable = PnfTable.getItem(cursor);

                File dir = DialogManager.getDirectory(pnfTable.PnfId);
                // A null or missing directory is skipped, so forms without files do not stop the
                // loop.
                if(dir != null && dir.exists())
                    StorageUtils.delete(dir);

                cursor.moveToNext();
            }
            cursor.close();

            // Uses the same sourcetype selection as the query above, so it targets the rows whose
            // directories the loop just handled.
            pnfDeleteOperations.add(ContentProviderOperation.newDelete(PnfProvider.URI).withSelection("sourcetype = ? ", new String[]{String.valueOf(FormSrcType.TOUR.toDB())}).build());

            // Delete tour position settings
            orderDeleteOperations.add(ContentProviderOperation.newDelete(OrderProvider.getUri(OrderProvider.CONTENT_STATUS))
                                            .withSelection("relation != ? ", new String[]{"0"})
                                            .build());

            // The batches run one after another, not as one unit. If the order batch throws, the
            // later batches do not run, the earlier deletions stay in place and the handler
            // replies with ERROR.
            YellowFleetApp.getAppContext().getContentResolver().applyBatch("de.belmeza.yellowfleetapp.provider.order", orderDeleteOperations);
            YellowFleetApp.getAppContext().getContentResolver().applyBatch("de.belmeza.yellowfleetapp.provider.pnatoyf", pnaDeleteOperations);
            YellowFleetApp.getAppContext().getContentResolver().applyBatch("de.belmeza.yellowfleetapp.provider.pnftoyf", pnfDeleteOperations);
            YellowFleetApp.getAppContext().getContentResolver().applyBatch("de.belmeza.yellowfleetapp.provider.settings", settingsDeleteOperations);

            // Buttons, the tour reload and the broadcast are only triggered after every batch call
            // has returned.
            Navigator.get().refreshButtons();
            Flow.instance().publish(Distribution.RELOAD_TOURS, null);
            Intent intent = new Intent();
            intent.setAction("order_delete_done");
            YellowFleetApp.getAppContext().sendBroadcast(intent);
        }
        finally
        {
            if(cursor != null)
                try{ cursor.close();}catch(Exception ignore) {}
        }
    }
}
