/*
 * Handles incoming message 622 by cancelling one shipment in the local order database.
 * onEventProcessing reads tour, destination and shipment portal ids from fields 5, 6 and 7 of the
 * message and passes them to cancelShipment. cancelShipment checks the tour, then the destination,
 * then the shipment, each by portal id and a status below 50. The first check that finds no row
 * ends the work and sends message 658 naming the level that failed. When all three pass, the
 * shipment is set to status 50 and message 657, a tour reload and a user notification follow.
 * Every Throwable is only logged, so no error reply is sent.
 */
package de.belmeza.yellowfleetapp.messagequeue.Events;

import android.content.ContentValues;
import android.database.Cursor;

import de.belmeza.yellowfleetapp.activities.R;
import de.belmeza.yellowfleetapp.app.YellowFleetApp;
import de.belmeza.yellowfleetapp.async.Flow;
import de.belmeza.app.libyfapl.graph.Graph;
import de.belmeza.app.libyfapl.graph.IEventHandler;
import de.belmeza.yellowfleetapp.core.module.ModuleManager;
import de.belmeza.yellowfleetapp.core.navigator.Navigator;
import de.belmeza.yellowfleetapp.core.utils.Language;
import de.belmeza.yellowfleetapp.database.ShipmentTable;
import de.belmeza.yellowfleetapp.logger.Logger;
import de.belmeza.yellowfleetapp.messagequeue.PNAProcessor;
import de.belmeza.yellowfleetapp.provider.OrderProvider;
import de.belmeza.yellowfleetapp.workflows.Distribution;

import java.util.Locale;

public class PNA_622_CancelShipment extends IEventHandler<Void>
{
    private static final String TAG = "PNA_622_CancelShipment";

    @Override
    public Void onEventProcessing(Graph.Completer<?> completer, String id, Object data) throws Throwable
    {
        Logger.get().d(TAG, "onEventProcessing()");

        try
        {
            String[] params = Helper.getValues(data);
            Helper.testValueCount(TAG, 622, params, 9);

            // Drops fragment entries that have not been touched for five minutes before the cancel
            // starts.
            TourFragmentManager.cleanup();

            long tourId        = Long.parseLong(params[5]);
            long destinationId = Long.parseLong(params[6]);
            long shipmentId    = Long.parseLong(params[7]);

            cancelShipment(tourId, destinationId, shipmentId);
        }
        catch(Throwable t)
        {
            Logger.get().e(TAG, "onEventProcessing", t);
        }

        return null;
    }

    /**
     * Query and update failures propagate to the caller, which only logs them. A shipment already
     * at status 50 fails the third check, so cancelling it a second time sends 658 with
     * SHIPMENT_ERR.
     */
    private static void cancelShipment(long tourId, long destinationId, long shipmentId) throws Throwable
    {
        Cursor  cursor = null;

        try
        {
            // Check tour
            cursor = YellowFleetApp.getAppContext().getContentResolver().query(OrderProvider.getUri(OrderProvider.CONTENT_TOUR),   null, "portalid = ? AND status < ? ", new String[]{String.valueOf(tourId), String.valueOf(50)}, null);
            // The 658 reply always carries the shipment id, whichever of the three levels is
            // missing.
            if(!cursor.moveToFirst())
            {
                Logger.get().i(TAG, "cancelShipment() Tour not found.");
                PNAProcessor.number(658).addValues(PNAProcessor.TourType.SHIPMENT.toPna(), shipmentId, PNAProcessor.TourTypeError.TOUR_ERR.toPna()).handle();
                return;
            }
            // Closed before the variable is reused, because the finally block only closes the last
            // cursor the variable holds.
            cursor.close();

            // Check destination
            cursor = YellowFleetApp.getAppContext().getContentResolver().query(OrderProvider.getUri(OrderProvider.CONTENT_DESTINATION), null, "portalid = ? AND status < ? ", new String[]{String.valueOf(destinationId), String.valueOf(50)}, null);
            if(!cursor.moveToFirst())
            {
                Logger.get().i(TAG, "cancelShipment() Destination not found.");
                PNAProcessor.number(658).addValues(PNAProcessor.TourType.SHIPMENT.toPna(), shipmentId, PNAProcessor.TourTypeError.DESTINATION_ERR.toPna()).handle();
                return;
            }
            cursor.close();

            // Check shipment
            cursor = YellowFleetApp.getAppContext().getContentResolver().query(OrderProvider.getUri(OrderProvider.CONTENT_SHIPMENT),  null, "portalid = ? AND status < ? ", new String[]{String.valueOf(shipmentId), String.valueOf(50)}, null);
            if(!cursor.moveToFirst())
            {
                Logger.get().i(TAG, "cancelShipment() Shipment not found.");
                PNAProcessor.number(658).addValues(PNAProcessor.TourType.SHIPMENT.toPna(), shipmentId, PNAProcessor.TourTypeError.SHIPMENT_ERR.toPna()).handle();
                return;
            }

            // Cancel shipment
            ShipmentTable shipmentTable = ShipmentTable.getItem(cursor);
            // The status text always comes from the German resource, whatever the device locale
            // is, and read is reset to 0.
            ContentValues changeValues = new ContentValues();
            changeValues.put("updatetime",   System.currentTimeMillis());
            changeValues.put("status",       50);
            changeValues.put("statustext",   Language.getLocaleStringResource(Locale.GERMAN, R.string.canceled, YellowFleetApp.getAppContext()));
            changeValues.put("read",         0);
            // The row is updated by the local _id read from the cursor, not by portal id.
            YellowFleetApp.getAppContext().getContentResolver().update(OrderProvider.getUri(OrderProvider.CONTENT_SHIPMENT), changeValues, "_id = ? ", new String[]{String.valueOf(shipmentTable.Id)});

            Navigator.get().refreshButtons();
            // The reply takes PortalId from the loaded row and requests GPS data with requireGps.
            PNAProcessor.number(657).addValues(PNAProcessor.TourType.SHIPMENT.toPna(), shipmentTable.PortalId).requireGps().handle();
            Flow.instance().publish(Distribution.RELOAD_TOURS, null);
            EventNotifications.showNotification(ModuleManager.EModule.ORDER.mask(), R.string.notification_order_cancel_title, String.format(YellowFleetApp.getAppContext().getString(R.string.notification_order_cancel_title), shipmentTable.Number), "", 0, null, null, null);
        }
        finally
        {
            if (cursor  != null)
            {
                try { cursor.close();  } catch(Exception ignore) {}
            }
        }
    }
}
