/*
 * Applies a 621 message that cancels one destination together with its open shipments. The tour is
 * checked to exist with status below 50, and the destination is then looked up the same way.
 * Shipments whose reference equals the destination portal id are collected. All of these rows get
 * status 50, a canceled text, read 0 and a new update time in one batch. Success refreshes
 * buttons, sends 657, reloads tours and shows a notification. A missing tour or destination is
 * answered with 658 and the matching error kind.
 */
package de.belmeza.yellowfleetapp.messagequeue.Events;

import android.content.ContentProviderOperation;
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
import de.belmeza.yellowfleetapp.database.DestinationTable;
import de.belmeza.yellowfleetapp.database.ShipmentTable;
import de.belmeza.yellowfleetapp.logger.Logger;
import de.belmeza.yellowfleetapp.messagequeue.PNAProcessor;
import de.belmeza.yellowfleetapp.provider.OrderProvider;
import de.belmeza.yellowfleetapp.workflows.Distribution;

import java.util.ArrayList;
import java.util.Locale;

public class PNA_621_CancelDestination extends IEventHandler<Void>
{
	private static final String		TAG = "PNA_621_CancelDestination";

	@Override
	public Void onEventProcessing(Graph.Completer<?> completer, String id, Object data) throws Throwable
	{
		Logger.get().d(TAG, "onEventProcessing()");

		try
		{
			final String[] values = Helper.getValues(data);
			Helper.testValueCount(TAG, 621, values, 8);

			TourFragmentManager.cleanup();

			// Value 5 is the tour portal id and value 6 is the destination portal id.
			cancelDestination(Long.parseLong(values[5]), Long.parseLong(values[6]));
		}
		catch (Throwable t)
		{
			// Parse errors and batch failures are logged at error level and swallowed, so no 658
			// is sent for them.
			Logger.get().e(TAG, "onEventProcessing", t);
		}

		return null;
	}

	private static void cancelDestination(long tourId, long destinationId) throws Throwable
	{
		Cursor cursor = null;

		try
		{
			// detect tour by id
			cursor = YellowFleetApp.getAppContext().getContentResolver().query(OrderProvider.getUri(OrderProvider.CONTENT_TOUR),
					null, "portalid = ? AND status < ? ", new String[]{ String.valueOf(tourId), String.valueOf(50) }, null);

			// Rows at status 50 or above are already canceled or closed and are treated as
			// missing.
			if (!cursor.moveToFirst())
			{
				Logger.get().i(TAG, "cancelDestination() Tour not found.");
				PNAProcessor.number(658).addValues(PNAProcessor.TourType.DESTINATION.toPna(), destinationId, PNAProcessor.TourTypeError.TOUR_ERR.toPna()).handle();

				return;
			}

			// detect destination by id
			cursor = YellowFleetApp.getAppContext().getContentResolver().query(OrderProvider.getUri(OrderProvider.CONTENT_DESTINATION),
					null, "portalid = ? AND status < ? ", new String[]{ String.valueOf(destinationId), String.valueOf(50) }, null);

			// get destination object for related shipments
			if (cursor.moveToFirst())
			{
				DestinationTable destination = DestinationTable.getItem(cursor);
				ArrayList<ShipmentTable> shipments = new ArrayList<>();

				// query related shipments
				cursor = YellowFleetApp.getAppContext().getContentResolver().query(OrderProvider.getUri(OrderProvider.CONTENT_SHIPMENT),
						null, "reference = ? AND status < ? ", new String[]{ String.valueOf(destination.PortalId), String.valueOf(50) }, null);
				if (cursor.moveToFirst())
				{
					do
					{
						shipments.add(ShipmentTable.getItem(cursor));
					}
					while (cursor.moveToNext());
				}

				// One ContentValues is shared by the destination operation and every shipment
				// operation, so all rows get identical values.
				ContentValues updateValues = new ContentValues();
				updateValues.put("updatetime", System.currentTimeMillis());
				updateValues.put("status", 50);
				// The canceled text always comes from the German resource, whatever the device
				// language.
				updateValues.put("statustext", Language.getLocaleStringResource(Locale.GERMAN, R.string.canceled, YellowFleetApp.getAppContext()));
				updateValues.put("read", 0);

				ArrayList<ContentProviderOperation> operations = new ArrayList<>();

				// destination operation
				final ContentProviderOperation builderDestination = ContentProviderOperation.newUpdate(OrderProvider.getUri(OrderProvider.CONTENT_DESTINATION))
						.withValues(updateValues)
						.withSelection("_id = ? ", new String[]{ String.valueOf(destination.Id) })
						.build();
				operations.add(builderDestination);

				// shipment operations
				for (ShipmentTable shipment : shipments)
				{
					final ContentProviderOperation builderShipment = ContentProviderOperation.newUpdate(OrderProvider.getUri(OrderProvider.CONTENT_SHIPMENT))
							.withValues(updateValues)
							.withSelection("_id = ? ", new String[]{ String.valueOf(shipment.Id) })
							.build();
					operations.add(builderShipment);
				}

				// execute batch transaction on order provider
				YellowFleetApp.getAppContext().getContentResolver().applyBatch("de.belmeza.yellowfleetapp.provider.order", operations);

				// Navigation buttons
				Navigator.get().refreshButtons();

				// pna's
				PNAProcessor.number(657).addValues(PNAProcessor.TourType.DESTINATION.toPna(), destination.PortalId).requireGps().handle();

				// gui
				Flow.instance().publish(Distribution.RELOAD_TOURS, null);

				// show notification
				EventNotifications.showNotification(ModuleManager.EModule.ORDER.mask(),
						R.string.notification_order_cancel_title,
						String.format(YellowFleetApp.getAppContext().getString(R.string.notification_order_cancel_title), destination.Number),
						"", 0, null, null, null);
			}
			else
			{
				Logger.get().i(TAG, "cancelDestination() Destination not found.");
				// The reply carries the destination id with DESTINATION_ERR, and nothing is
				// written.
				PNAProcessor.number(658).addValues(PNAProcessor.TourType.DESTINATION.toPna(), destinationId, PNAProcessor.TourTypeError.DESTINATION_ERR.toPna()).handle();
			}
		}
		finally
		{
			// Only the last cursor assigned is closed here; a failure while closing is ignored.
			if (cursor != null)
			{
				try
				{
					cursor.close();
				}
				catch (Exception ignore)
				{
				}
			}
		}
	}
}
