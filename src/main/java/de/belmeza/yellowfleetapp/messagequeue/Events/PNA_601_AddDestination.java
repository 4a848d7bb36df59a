/*
 * Builds one destination of an order from a PNA 601 message and buffers it until the order's set
 * of destinations is complete. Fields are parsed into a DestinationTable. An optional custom
 * dialog is loaded by id from the settings provider, and optional workflow JSON adds tour states,
 * a workflow record and file references. The row goes to TourFragmentManager, and once
 * isDestinationUpdateComplete returns rows they are written with Utils.addDestination. Every error
 * is caught and only logged, and no reply is sent.
 */
package de.belmeza.yellowfleetapp.messagequeue.Events;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import de.belmeza.yellowfleetapp.app.YellowFleetApp;
import de.belmeza.app.libyfapl.graph.Graph;
import de.belmeza.app.libyfapl.graph.IEventHandler;
import de.belmeza.yellowfleetapp.core.files.FilesHelper;
import de.belmeza.yellowfleetapp.database.CustomDialogTable;
import de.belmeza.yellowfleetapp.database.DestinationTable;
import de.belmeza.yellowfleetapp.database.OrderTable;
import de.belmeza.yellowfleetapp.logger.Logger;
import de.belmeza.yellowfleetapp.messagequeue.Events.workflow.ParseForms;
import de.belmeza.yellowfleetapp.provider.OrderProvider;
import de.belmeza.yellowfleetapp.provider.SettingsProvider;

import org.json.JSONObject;

public class PNA_601_AddDestination extends IEventHandler<Void>
{
    private final static String TAG = "PNA_601_AddDestination";

    // //////////////////////////////////////////////////////////////////////////////////////////////////
    // #Constructor
    // //////////////////////////////////////////////////////////////////////////////////////////////////
    // region #Constructor

    /**
     * DO NOT REMOVE. Only default constructor is allowed.
     */
    @Keep
    public PNA_601_AddDestination()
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

        // Declared outside the try so the finally block can close it on every path, including
        // failures.
        Cursor cursor = null;

        try
        {
            // PNA from Portal -> Terminal
            String[] values = Helper.getValues(message);
            // Runs before any validation, so it also runs for messages that are rejected
            // afterwards.
            TourFragmentManager.cleanup();

            // 16 fields when there is no workflow data, 17 when field 15 carries the workflow
            // JSON.
            if (values.length != 16 && values.length != 17)
                throw new Exception("Incorrect length of PNA 601 message.");

            // Header layout: field 5 is the reference, 6 the message id, 7 the counter and 8 the
            // order's portal id.
            long reference = Long.parseLong(values[5]);
            long orderPortalId = Long.parseLong(values[8]);
            int msgId = Integer.parseInt(values[6]);
            int counter = Integer.parseInt(values[7]);

            DestinationTable table = new DestinationTable();
            table.Reference = reference;
            table.PortalId = orderPortalId;

            table.CreatedOn = System.currentTimeMillis();
            table.SortOrder = Float.parseFloat(values[9]);
            table.Number = values[12];
            table.Description = values[13];
            // An empty coordinate becomes 0.0 instead of failing to parse. A non-numeric one
            // throws, and the whole destination is dropped.
            table.Lat = Double.parseDouble(values[10].equals("") ? "0" : values[10]);
            table.Lon = Double.parseDouble(values[11].equals("") ? "0" : values[11]);
            // These defaults give a destination without dialog or file data an empty JSON array
            // and an empty dialog array, never null.
            table.Files = "[]";
            table.Dialogs = new CustomDialogTable[0];

            int id;
            ContentResolver resolver;

            // Field 14 is the dialog id. Empty means none, and a value of 0 or below also skips
            // the lookup.
            if (values[14].equals("")) id = 0;
            else id = Integer.parseInt(values[14]);

            if (id > 0)
            {
                resolver = YellowFleetApp.getAppContext().getContentResolver();
                Uri uri = Uri.parse(SettingsProvider.CONTENT_URI + "/70");
                // Selects the row with that _id from the provider path ending in /70.
                cursor = resolver.query(uri, null, "_id = ? ", new String[]{String.valueOf(id)}, null);

                // If no row matches, Dialogs stays the empty array and only a warning is logged.
                if (cursor.moveToFirst())
                {
                    CustomDialogTable dialog = CustomDialogTable.getItem(cursor);
                    table.Dialogs = new CustomDialogTable[]{dialog};
                }
                else Logger.get().w(TAG, "processPna_AddDestination() Dialog " + id + " doesn't exists");
            }

            // Accepts message id 1 with any counter, or any message id with a counter above 1. For
            // example, 1/1 and 3/2 pass, but 2/1 throws.
            if (msgId == 1 || counter > 1)
            {
                if (values.length == 17)
                {
                    String workflowString = values[15];
                    // The JSON must contain a "forms" array, because getJSONArray throws without
                    // it and the destination is dropped. The "workflow" and "files" keys are
                    // optional.
                    JSONObject workflow = new JSONObject(workflowString);

                    // read tour status
                    table.States.addAll(
                            Utils.getTourStatusItems(
                                    workflow,
                                    (short) 30,
                                    table.PortalId,
                                    ParseForms.get(workflow.getJSONArray("forms"))));

                    // read work flow data
                    if (workflow.has("workflow"))
                        table.WorkFlow = Utils.updateWorkFlow(workflowString, orderPortalId, OrderProvider.CONTENT_DESTINATION).Id;

                    // read file hashs and process file downloads
                    if (workflow.has("files"))
                    {
                        table.Files = FilesHelper.processFileHashs(workflow.getJSONArray("files"));
                        FilesHelper.processFiles(workflow.getJSONArray("files"));
                    }
                }

                // add destination
                TourFragmentManager.addDestination(counter, table);

                // destination list is complete -> insert ready destinations to database
                OrderTable[] destinations = TourFragmentManager.isDestinationUpdateComplete(reference, orderPortalId);
                // A null or empty result means the set is not complete yet, so nothing is written
                // for this message.
                if (destinations != null && destinations.length != 0) Utils.addDestination(destinations);
            }
            else throw new Exception("Invalid message id / counter: " + msgId + " / " + counter);
        }
        catch (Throwable exception)
        {
            // The failure is logged only when the logger is enabled; otherwise the message is
            // dropped without a trace.
            if (Logger.get().isEnabled())
                Logger.get().a(TAG, "processPna_AddDestination", exception);
        }
        finally
        {
            // close cursor
            if (cursor != null)
            {
                // A failure while closing is logged at debug level and not rethrown.
                try
                { cursor.close(); }
                catch (Exception exception)
                { Logger.get().d(TAG, exception.getMessage()); }
            }
        }

        return null;
    }

    // endregion
}
