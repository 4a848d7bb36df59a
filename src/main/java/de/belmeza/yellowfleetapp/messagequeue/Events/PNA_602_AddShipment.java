/*
 * Builds one shipment of an order from a PNA 602 message and stores it either at once or after
 * buffering. Fields become a ShipmentTable with address, delivery window, package count and an
 * action code. An optional custom dialog is fetched by id from the settings provider, and optional
 * workflow JSON adds tour states, a workflow record and file references. The pair msgId 1, counter
 * 1 is stored directly via Utils.addShipment. Any other pair is buffered in TourFragmentManager
 * and written with Utils.addDestination once the set is complete. Errors are caught and logged.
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
import de.belmeza.yellowfleetapp.database.OrderTable;
import de.belmeza.yellowfleetapp.database.ShipmentTable;
import de.belmeza.yellowfleetapp.logger.Logger;
import de.belmeza.yellowfleetapp.messagequeue.Events.workflow.ParseForms;
import de.belmeza.yellowfleetapp.provider.OrderProvider;
import de.belmeza.yellowfleetapp.provider.SettingsProvider;

import org.json.JSONObject;

/**
 * Event handler for
 *      PNA 602 : Datenuebertragung Extra-Versandpositionen
 * Adds a shipment to a destination of an order.
 */

public class PNA_602_AddShipment extends IEventHandler<Void>
{
    private final static String TAG = "PNA_602_AddShipment";

    // //////////////////////////////////////////////////////////////////////////////////////////////////
    // #Constructor
    // //////////////////////////////////////////////////////////////////////////////////////////////////
    // region #Constructor

    /**
     * DO NOT REMOVE. Only default constructor is allowed.
     */
    @Keep
    public PNA_602_AddShipment()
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

        String values[];
        // Declared outside the try so the finally block can close it whichever way the method
        // exits.
        Cursor cursor = null;

        try
        {
            // The cast assumes a String payload. Any other type throws ClassCastException, which
            // the catch below logs.
            values = Helper.getValues((String)message);

            // Runs before the length check, so it also runs for messages that are rejected.
            TourFragmentManager.cleanup();

            // 28 fields when there is no workflow data, 29 when field 27 carries the workflow
            // JSON.
            if (values.length != 28 && values.length != 29)
                throw new Exception("Incorrect length of PNA 602 message.");

            // Same header layout as PNA 601: field 5 is the reference, 6 the message id, 7 the
            // counter and 8 the order's portal id.
            long reference = Long.parseLong(values[5]);
            long orderPortalId = Long.parseLong(values[8]);
            int msgId = Integer.parseInt(values[6]);
            int counter = Integer.parseInt(values[7]);

            ShipmentTable table = new ShipmentTable();
            // The shipment's Reference is the order's portal id from field 8, not field 5. The
            // shipment's own portal id comes from field 9.
            table.Reference = orderPortalId;
            table.PortalId = Long.parseLong(values[9]);
            table.CreatedOn = System.currentTimeMillis();
            table.SortOrder = Float.parseFloat(values[10]);
            table.Number = values[12];
            table.Description = values[15];
            table.ActionText = "";
            // An empty package count becomes 0. Any other non-numeric text throws and drops the
            // shipment.
            table.PackageCount = Float.parseFloat(values[13].equals("") ? "0" : values[13]);
            table.Unit = values[14];

            table.Name1 = values[16];
            table.Name2 = values[17];
            table.Contact = values[18];
            table.Street = values[19];
            table.HouseNumber = values[20];
            table.ZipCode = values[21];
            table.City = values[22];
            table.Country = values[23];
            // The portal sends seconds, and multiplying by 1000 gives milliseconds, so 90 becomes
            // 90000. An empty field yields 0.
            table.DeliveryDateFrom = values[24].equals("") ? 0 : Long.parseLong(values[24]) * 1000L;
            table.DeliveryDateTo = values[25].equals("") ? 0 : Long.parseLong(values[25]) * 1000L;
            table.Files = "[]";
            table.Dialogs = new CustomDialogTable[0];

            // Field 11 maps 0 to action 20 and 1 to action 10. Any other number keeps the 0 set
            // here, and a non-numeric value throws.
            table.Action = 0;
            switch (Integer.parseInt(values[11]))
            {
                case 0: table.Action = 20; break;
                case 1: table.Action = 10; break;
            }

            int id;
            ContentResolver resolver;

            // Field 26 is the dialog id. An empty or non-positive value skips the provider lookup.
            if (values[26].equals("")) id = 0;
            else id = Integer.parseInt(values[26]);

            if (id > 0)
            {
                resolver = YellowFleetApp.getAppContext().getContentResolver();
                Uri uri = Uri.parse(SettingsProvider.CONTENT_URI + "/70");
                cursor = resolver.query(uri, null, "_id = ? ", new String[]{String.valueOf(id)}, null);

                // If no dialog matches, Dialogs stays the empty array and a warning is logged only
                // when the logger is enabled.
                if (!cursor.moveToFirst())
                {
                    if (Logger.get().isEnabled())
                        Logger.get().w(TAG, "processPna_AddShipment() Dialog " + id + " doesn't exists");
                }
                else
                {
                    CustomDialogTable dialog = CustomDialogTable.getItem(cursor);
                    table.Dialogs = new CustomDialogTable[]{dialog};
                }
            }

            if (values.length == 29)
            {
                String workDescriptionStr = values[27];

                // The JSON needs a "forms" array, or getJSONArray throws and the shipment is
                // dropped. Tour states get type 40 here, where destinations use 30.
                JSONObject workflow = new JSONObject(workDescriptionStr);

                // get and add tour status
                table.States.addAll(Utils.getTourStatusItems(workflow, (short) 40, table.PortalId, ParseForms.get(workflow.getJSONArray("forms"))));

                // get and add work flow desciption
                if (workflow.has("workflow"))
                    table.WorkFlow = Utils.updateWorkFlow(workDescriptionStr, orderPortalId, OrderProvider.CONTENT_SHIPMENT).Id;

                if (workflow.has("files"))
                {
                    table.Files = FilesHelper.processFileHashs(workflow.getJSONArray("files"));
                    FilesHelper.processFiles(workflow.getJSONArray("files"));
                }
            }

            // For example, 1/1 is stored at once, while 1/2 or 2/1 is buffered. Unlike PNA 601, no
            // pair of message id and counter is rejected.
            if (msgId == 1 && counter == 1) Utils.addShipment(reference, orderPortalId, table);
            else
            {
                // add shipment
                TourFragmentManager.addShipment(reference, orderPortalId, msgId, counter, table);

                // shipment list is complete -> insert ready shipments to database
                OrderTable[] shipments = TourFragmentManager.isDestinationUpdateComplete(reference, orderPortalId);
                // Uses the same completeness check and insert call as the PNA 601 handler, keyed
                // by reference and order portal id.
                if (shipments != null && shipments.length != 0) Utils.addDestination(shipments);
            }
        }
        catch (Throwable exception)
        { Logger.get().e(TAG, "onEventProcessing", exception); }
        finally
        {
            // close cursor
            if (cursor != null)
            {
                // Errors while closing are ignored, so they cannot hide the outcome of the
                // processing above.
                try
                { cursor.close(); }
                catch (Exception ignored) {}
            }
        }

        // Returns null on every path, because all errors are caught above and no reply is sent.
        return null;
    }

    // endregion
}
