/*
 * Applies a 612 message that changes one field of a shipment. The message is split into values and
 * its count is checked. Tour fragments are cleared, and then the tour, the destination and the
 * shipment are each looked up by portal id among rows with status below 50. The numeric data id
 * picks which shipment column gets the new value; every accepted change also stamps updatetime and
 * is written in one update. A failed lookup or an unknown data id is answered with a 653 message
 * naming the error kind. Success sends 652, starts the shipment-level state workflow, refreshes
 * navigation buttons and shows a notification.
 */
package de.belmeza.yellowfleetapp.messagequeue.Events;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import de.belmeza.yellowfleetapp.activities.R;
import de.belmeza.yellowfleetapp.app.YellowFleetApp;
import de.belmeza.yellowfleetapp.async.Flow;
import de.belmeza.app.libyfapl.graph.Graph;
import de.belmeza.app.libyfapl.graph.IEventHandler;
import de.belmeza.yellowfleetapp.core.files.FilesHelper;
import de.belmeza.yellowfleetapp.core.module.ModuleManager;
import de.belmeza.yellowfleetapp.core.navigator.Navigator;
import de.belmeza.yellowfleetapp.database.CustomDialogTable;
import de.belmeza.yellowfleetapp.database.OrderStatusTable;
import de.belmeza.yellowfleetapp.database.ShipmentTable;
import de.belmeza.yellowfleetapp.logger.Logger;
import de.belmeza.yellowfleetapp.messagequeue.Events.workflow.ParseForms;
import de.belmeza.yellowfleetapp.messagequeue.PNAProcessor;
import de.belmeza.yellowfleetapp.provider.OrderProvider;
import de.belmeza.yellowfleetapp.provider.SettingsProvider;
import de.belmeza.yellowfleetapp.utils.DateTimeUtils;
import de.belmeza.yellowfleetapp.workflows.Distribution;
import de.belmeza.yellowfleetapp.workflows.model.Level;
import de.belmeza.yellowfleetapp.workflows.model.PResponse;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class PNA_612_UpdateShipment extends IEventHandler<Void>
{
	private static final String		TAG = "PNA_612_UpdateShipment";

	@Override
	public Void onEventProcessing(Graph.Completer<?> completer, String id, Object data) throws Throwable
	{
		Logger.get().d(TAG, "onEventProcessing()");

		try
		{
			// Values used :
			// 5 : tour id
			// 6 : destination id
			// 7 : shipment id
			// 8 : data id
			// 9 : new data

			final String[] values = Helper.getValues((String) data);
			// The expected count of 11 is handed to the helper before any index is read; values 5
			// through 9 are used below.
			Helper.testValueCount(TAG, 612, values, 11);

			TourFragmentManager.cleanup();

			// A value that is not a number throws here and lands in the catch below, so no 653
			// reply is sent for malformed input.
			updateShipment(Long.parseLong(values[5]), Long.parseLong(values[6]),
					Long.parseLong(values[7]), Integer.parseInt(values[8]), values[9]);
		}
		catch (Throwable t)
		{
			// Every Throwable, including parse and JSON errors from updateShipment, is logged and
			// swallowed; the handler returns null either way.
			Logger.get().a(TAG, "onEventProcessing", t);
		}

		return null;
	}

	/**
	 * All ids are portal ids. The tour and destination are only checked for existence; only
	 * shipment rows are written. Each early return happens after a 653 reply, and in that case
	 * nothing is updated.
	 */
	private static void updateShipment(long tourId, long destinationId, long shipmentId, int dataId, String newData) throws Throwable
	{
		// Each query below reassigns this variable, and the finally block closes whatever it holds
		// last.
		Cursor cursor = null;

		try
		{
			// detect tour by id
			cursor = YellowFleetApp.getAppContext().getContentResolver().query(OrderProvider.getUri(OrderProvider.CONTENT_TOUR),
					null, "portalid = ? AND status < ? ", new String[]{ String.valueOf(tourId), String.valueOf(50) }, null);

			// Status 50 is what the cancel handler writes, so a canceled row at 50 or above counts
			// as not found. query can return null, which would throw here and be caught by the
			// caller's catch.
			if (!cursor.moveToFirst())
			{
				Logger.get().i(TAG, "updateShipment() Tour not found.");
				// The reply carries the shipment id, not the tour id, together with the error kind
				// that tells which lookup failed.
				PNAProcessor.number(653).addValues(PNAProcessor.TourType.SHIPMENT.toPna(), shipmentId, PNAProcessor.TourTypeError.TOUR_ERR.toPna()).handle();
				return;
			}

			// detect destination by id
			cursor = YellowFleetApp.getAppContext().getContentResolver().query(OrderProvider.getUri(OrderProvider.CONTENT_DESTINATION),
					null, "portalid = ? AND status < ? ", new String[]{ String.valueOf(destinationId), String.valueOf(50) }, null);

			if (!cursor.moveToFirst())
			{
				Logger.get().i(TAG, "updateShipment() Destination not found.");
				PNAProcessor.number(653).addValues(PNAProcessor.TourType.SHIPMENT.toPna(), shipmentId, PNAProcessor.TourTypeError.DESTINATION_ERR.toPna()).handle();
				return;
			}

			// detect shipment by id
			cursor = YellowFleetApp.getAppContext().getContentResolver().query(OrderProvider.getUri(OrderProvider.CONTENT_SHIPMENT),
					null, "portalid = ? AND status < ? ", new String[]{ String.valueOf(shipmentId), String.valueOf(50) }, null);

			if (!cursor.moveToFirst())
			{
				Logger.get().i(TAG, "updateShipment() Shipment not found.");
				PNAProcessor.number(653).addValues(PNAProcessor.TourType.SHIPMENT.toPna(), shipmentId, PNAProcessor.TourTypeError.SHIPMENT_ERR.toPna()).handle();
				return;
			}

			// get shipment object
			ShipmentTable shipment = ShipmentTable.getItem(cursor);

			// update shipment data
			ContentValues updateValues = new ContentValues();
			// updatetime is set for every data id that reaches the update, even 20 and 22, where
			// it may be the only column written.
			updateValues.put("updatetime", System.currentTimeMillis());

			// Only case 20 fills this list; its items are inserted after the shipment row is
			// updated.
			ArrayList<OrderStatusTable> orderStates = new ArrayList<>();
			// Cases 3 to 16 and 0 to 2 write a single column. Cases 20 to 22 parse JSON payloads,
			// and any other id is rejected.
			switch (dataId)
			{
				case 3: // update unit
				{
					if (Logger.get().isEnabled())
						Logger.get().d(TAG, "updateShipment() Update unit to " + newData);

					updateValues.put("unit", newData);
					break;
				}

				case 4: // update description
				{
					if (Logger.get().isEnabled())
						Logger.get().d(TAG, "updateShipment() Update description to " + newData);

					updateValues.put("description", newData);
					break;
				}

				case 5: // update name 1
				{
					if (Logger.get().isEnabled())
						Logger.get().d(TAG, "updateShipment() Update name 1 to " + newData);

					updateValues.put("name1", newData);
					break;
				}

				case 6: // update name 2
				{
					if (Logger.get().isEnabled())
						Logger.get().d(TAG, "updateShipment() Update name 2 to " + newData);

					updateValues.put("name2", newData);
					break;
				}

				case 7: // update contact
				{
					if (Logger.get().isEnabled())
						Logger.get().d(TAG, "updateShipment() Update contact to " + newData);

					updateValues.put("contact", newData);
					break;
				}

				case 8: // update  street
				{
					if (Logger.get().isEnabled())
						Logger.get().d(TAG, "updateShipment() Update street to " + newData);

					updateValues.put("street", newData);
					break;
				}

				case 9: // update house number
				{
					if (Logger.get().isEnabled())
						Logger.get().d(TAG, "updateShipment() Update house number to " + newData);

					updateValues.put("housenumber", newData);
					break;
				}

				case 10: // update zip code
				{
					if (Logger.get().isEnabled())
						Logger.get().d(TAG, "updateShipment() Update zip code to " + newData);

					updateValues.put("zipcode", newData);
					break;
				}

				case 11: // update city
				{
					if (Logger.get().isEnabled())
						Logger.get().d(TAG, "updateShipment() Update city to " + newData);

					updateValues.put("city", newData);
					break;
				}

				case 12: // update country
				{
					if (Logger.get().isEnabled())
						Logger.get().d(TAG, "updateShipment() Update country to " + newData);

					updateValues.put("country", newData);
					break;
				}

				case 13: // update deliverydate from
				{
					// The portal sends seconds and the column holds milliseconds, so for example
					// "90" becomes 90000. Non-numeric text throws NumberFormatException.
					final long currentTime = Long.parseLong(newData) * 1000;

					if (Logger.get().isEnabled())
						Logger.get().d(TAG, "updateShipment() Update delivery date from to " + DateTimeUtils.toLogString(currentTime));

					updateValues.put("deliverydatefrom", currentTime);
					break;
				}

				case 14: // update deliverydate to
				{
					final long currentTime = Long.parseLong(newData) * 1000;

					if (Logger.get().isEnabled())
						Logger.get().d(TAG, "updateShipment() Update delivery date from to " + DateTimeUtils.toLogString(currentTime));

					updateValues.put("deliverydateto", currentTime);
					break;
				}
				case 15: // update dialog
				{
					// Empty data selects id -1, which ends in the "[]" branch unless a settings
					// row has that id.
					int dialogId = -1;
					if (!newData.isEmpty())
						dialogId = Integer.parseInt(newData);

					if (Logger.get().isEnabled())
						Logger.get().d(TAG, "updateShipment() Update dialog to " + dialogId);

					cursor = YellowFleetApp.getAppContext().getContentResolver().query(Uri.parse(SettingsProvider.CONTENT_URI + "/70"),
							null, "_id = ? ", new String[]{ String.valueOf(dialogId) }, null);

					if (cursor != null && cursor.moveToFirst())
					{
						CustomDialogTable customDialog = CustomDialogTable.getItem(cursor);

						JSONArray dialogArray = new JSONArray();
						// The single dialog is wrapped in a one-element JSON array, matching the
						// empty "[]" stored when no dialog is found.
						dialogArray.put(customDialog.toJsonObject());

						updateValues.put("dialog", dialogArray.toString());
					}
					else
					{
						if (Logger.get().isEnabled())
							Logger.get().d(TAG, "updateShipment() Dialog with id " + dialogId + " could not found.");

						updateValues.put("dialog", "[]");
					}

					break;
				}

				case 16: // update number
				{
					if (Logger.get().isEnabled())
						Logger.get().d(TAG, "updateShipment() Update number to " + newData);

					updateValues.put("number", newData);
					break;
				}

				case 0: // update sortorder
				{
					final float sortOrder = Float.parseFloat(newData);

					if (Logger.get().isEnabled())
						Logger.get().d(TAG, "updateShipment() Update sort order to " + sortOrder);

					updateValues.put("sortorder", sortOrder);
					break;
				}

				case 1: // update action
				{
					final short action = Short.parseShort(newData);

					if (Logger.get().isEnabled())
						Logger.get().d(TAG, "updateShipment() Update action to " + action);

					// portal action values map to different local action values
					switch (action)
					{
						// Portal action codes are remapped: 0 becomes 20, 1 becomes 10, and any
						// other parsed value (for example 5) becomes 0. Text that is not a short
						// throws.
						case 0:
						{
							updateValues.put("action", (short) 20);
							break;
						}

						case 1:
						{
							updateValues.put("action", (short) 10);
							break;
						}

						default:
						{
							updateValues.put("action", (short) 0);
							break;
						}
					}

					break;
				}

				case 2: // update package count
				{
					final float packageCount = Float.parseFloat(newData);

					if (Logger.get().isEnabled())
						Logger.get().d(TAG, "updateShipment() Update description to " + packageCount);

					updateValues.put("packagecount", packageCount);

					break;
				}

				case 20: // shipment state
				{
					// parse and update order states
					JSONObject stateValues = new JSONObject(newData);

					// prepare state items
					orderStates.addAll(Utils.getTourStatusItems(stateValues, (short) 40,
							shipment.PortalId, ParseForms.get(stateValues.getJSONArray("forms"))));
					break;
				}

				case 21: // shipment workflow
				{
					// update data
					updateValues.put("workflow", Utils.updateWorkFlow(newData, shipmentId, OrderProvider.CONTENT_SHIPMENT).Id); // work flow id
					break;
				}

				case 22: // shipment files
				{
					JSONObject files = new JSONObject(newData);

					// Without a "files" key, only updatetime is written. When the key is present,
					// the hash list goes on the shipment and the file entries are processed
					// separately.
					if (files.has("files"))
					{
						// update shipment data
						updateValues.put("files", FilesHelper.processFileHashs(files.getJSONArray("files")));

						// parse and insert or update files with data
						FilesHelper.processFiles(files.getJSONArray("files"));
					}

					break;
				}

				// invalid number for data
				default:
				{
					// Returns before the update, so an unknown id changes nothing and sends no
					// 652.
					PNAProcessor.number(653).addValues(PNAProcessor.TourType.SHIPMENT.toPna(), shipmentId, PNAProcessor.TourTypeError.ID_UNKNOWN_ERR.toPna()).handle();
					return;
				}
			}

			// This update matches on portal id alone, without the status filter used in the
			// lookups.
			YellowFleetApp.getAppContext().getContentResolver().update(OrderProvider.getUri(OrderProvider.CONTENT_SHIPMENT),
					updateValues, "portalid = ? ", new String[]{ String.valueOf(shipmentId) });

			// Related order states are deleted before the new ones are inserted, so the stored
			// states are replaced rather than added to.
			if (dataId == 20)
			{
				Utils.deletedRelatedOrderStates(orderStates, shipmentId);
				for (OrderStatusTable orderState : orderStates)
				{
					YellowFleetApp.getAppContext().getContentResolver().insert(Uri.parse(SettingsProvider.CONTENT_URI + "/60"),
							orderState.prepareItem());
				}
			}

			Navigator.get().refreshButtons();

			// workflows
			PNAProcessor.number(652).addValues(PNAProcessor.TourType.SHIPMENT.toPna(), shipmentId).requireGps().handle();

			// The workflow runs for the shipment level, and its response is published on Flow as
			// WHAT_STATE once it arrives.
			de.belmeza.yellowfleetapp.async.graph.Graph.instance().start(PResponse.class, "yf.workflows.process.state.receive", new Level.Info(Level.WHERE.LEVEL_SHIPMENT, shipmentId))
					.thenAcceptUI(response -> Flow.instance().publish(Distribution.WHAT_STATE, response));

			// show notification
			EventNotifications.showNotification(ModuleManager.EModule.ORDER.mask(), R.string.notification_order_update_title, String.format(YellowFleetApp.getAppContext().getString
					(R.string.notification_order_update_title), shipment.Number), "", 0, null, null, null);
		}
		finally
		{
			// Errors while closing are ignored so they cannot mask an exception from the try
			// block.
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
