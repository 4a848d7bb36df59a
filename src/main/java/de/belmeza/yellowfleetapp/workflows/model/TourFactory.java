/*
 * Builds the in-memory tour hierarchy from the order content provider through a lazily created
 * single instance. getAllTours creates a DataFromDB, which queries the tour, destination and
 * shipment tables and groups each table's rows by their Reference value. It then attaches
 * destinations to tours and shipments to destinations by matching Reference against the parent
 * PortalId. Mapping converts each cursor row into a Tour, Destination or Shipment and copies the
 * common and type-specific columns.
 */
package de.belmeza.yellowfleetapp.workflows.model;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import de.belmeza.yellowfleetapp.app.YellowFleetApp;
import de.belmeza.yellowfleetapp.database.DestinationTable;
import de.belmeza.yellowfleetapp.database.OrderTable;
import de.belmeza.yellowfleetapp.database.ShipmentTable;
import de.belmeza.yellowfleetapp.database.TourTable;
import de.belmeza.yellowfleetapp.logger.Logger;
import de.belmeza.yellowfleetapp.provider.OrderProvider;
import de.belmeza.yellowfleetapp.workflows.database.Destination;
import de.belmeza.yellowfleetapp.workflows.database.Order;
import de.belmeza.yellowfleetapp.workflows.database.Shipment;
import de.belmeza.yellowfleetapp.workflows.database.Tour;
import de.belmeza.yellowfleetapp.workflows.helper.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;

public class TourFactory {

	private static final String TAG = "TourFactory";

	private static TourFactory sInstance = null;

	/**
	 * Creates the instance on the first call and returns that same object on every later call.
	 */
	public static TourFactory getInstance()
	{
		if(sInstance == null)
			sInstance = new TourFactory( );

		return sInstance;
	}

	private static Context ctx() { return YellowFleetApp.getAppContext(); }

	// Konstruktor für die Instanziierung (private Konstruktor für reine Aufrufe über die statische Methode)
	private TourFactory()
	{

	}

	/**
	 * Reads all three tables again on each call and returns tours keyed by PortalId, with their
	 * destinations and shipments filled in.
	 */
	public Map<Long, Tour> getAllTours() {

		HashMap<Long, Tour> tours = new HashMap<>();
		DataFromDB data = new DataFromDB();

		// When there are no tour rows, or the tour query failed and its map was cleared, an empty
		// map is returned.
		if (data.tours.isEmpty()) {
			return tours;
		}

		// Mapping copies no Reference for tour rows, so tours are grouped under whatever value a
		// new Tour carries; only the tours in the first group are returned.
		Map.Entry<Long, List<Order>> first = data.tours.entrySet().iterator().next();

		for (Order t : first.getValue()) {

			// A tour with no matching destinations is still added, just without entries in
			// DestinationsMap.
			if (data.destinations.containsKey(t.PortalId))
				for (Order d : data.destinations.get(t.PortalId)) {

					((Tour) t).DestinationsMap.put(d.PortalId, (Destination) d);

					if (data.shipments.containsKey(d.PortalId))
						for (Order s : data.shipments.get(d.PortalId)) {
							((Destination) d).ShipmentsMap.put(s.PortalId, (Shipment) s);
						}
				}

			// Tours with the same PortalId overwrite one another, so the last one wins.
			tours.put(t.PortalId, (Tour) t);
		}

		return tours;
	}

	/**
	 * Null or empty input gives an empty list. Otherwise the text is parsed as a JSON array, for
	 * example ["a.jpg","b.jpg"] becomes [a.jpg, b.jpg]. Malformed text throws, and gather then
	 * drops every row of that table.
	 */
	private static ArrayList<String> filesStringToArrayList(String filesString) throws JSONException {
		if(filesString == null || filesString.isEmpty()) {
			return new ArrayList<String>();
		}

		JSONArray filesArray = new JSONArray(filesString);
		ArrayList<String> result = new ArrayList<String>();

		for (int i = 0; i < filesArray.length(); ++i) {
			result.add(filesArray.getString(i));
		}

		return result;
	}


	/**
	 * Loads all three tables as soon as it is constructed; each map goes from a Reference value to
	 * the rows that carry it.
	 */
	private static class DataFromDB {
		public final Map<Long, List<Order>> tours = new HashMap<>();
		public Map<Long, List<Order>> destinations = new HashMap<>();
		public Map<Long, List<Order>> shipments = new HashMap<>();

		private DataFromDB() {
			gather(tours, OrderProvider.CONTENT_TOUR);
			gather(destinations, OrderProvider.CONTENT_DESTINATION);
			gather(shipments, OrderProvider.CONTENT_SHIPMENT);
		}

		/**
		 * The cursor is closed by try-with-resources. Any failure while mapping, even on a single
		 * row, clears the whole map for that table.
		 */
		private void gather(Map<Long, List<Order>> map, int type) {
			Uri uri = OrderProvider.getUri(type);
			try (Cursor c = ctx().getContentResolver().query(uri,null,null,null,null)) {
				if(c!=null && c.moveToFirst()) {
					do {
						Order it = Mapping(c, type);
						// Appends the row to the list that Utils.getEntryFromMap returns for the
						// row's Reference.
						Utils.getEntryFromMap(map, it.Reference).add(it);
					} while(c.moveToNext());
				}
			} catch (Exception e) {
				Logger.get().e(TAG, "gather()", e);
				map.clear();
			}
		}

		/**
		 * The table type decides both which row reader is used and which model class is created;
		 * an unknown type throws "no table".
		 */
		private Order Mapping(Cursor c, int type) throws Exception {
			Order t = null;
			OrderTable row = null;

			switch (type) {
				case OrderProvider.CONTENT_TOUR:
					row = TourTable.getItem(c);
					t = new Tour();
					break;
				case OrderProvider.CONTENT_DESTINATION:
					row = DestinationTable.getItem(c);
					t = new Destination();
					break;
				case OrderProvider.CONTENT_SHIPMENT:
					row = ShipmentTable.getItem(c);
					t = new Shipment();
					break;
			}

			if(row == null) {
				throw new Exception("no table");
			}

			// Properties of 'OrderTable'
			t.PortalId = row.PortalId;
			t.State = row.Status;
			t.ReceivedAt = row.ReceivedOn;
			t.StateText = row.StatusText;
			t.Read = row.Read;
			t.Dialogs = row.Dialogs;
			t.Inventories = row.Inventories;
			t.States = row.States;
			t.WorkFlow = row.WorkFlow;
			t.WorkFlowStep = row.WorkFlowStep;
			t.WorkFlowLastStep = row.WorkFlowLastStep;
			t.Files = filesStringToArrayList(row.Files);


			// Properties of 'TourTable'
			if(row instanceof TourTable) {
				TourTable rowSpecific = (TourTable) row;
				t.Number = rowSpecific.Number;
				t.Description = rowSpecific.Description;
			}

			// Properties of 'DestinationTable'
			else if(row instanceof DestinationTable) {
				DestinationTable rowSpecific = (DestinationTable) row;
				t.Number = rowSpecific.Number;
				t.Description = rowSpecific.Description;
				t.Reference = rowSpecific.Reference;
				// The float sort order is rounded to the nearest whole number, for example 1.5
				// becomes 2 and 1.4 becomes 1.
				t.SortOrder = Math.round(rowSpecific.SortOrder);
				((Destination) t).Lat = rowSpecific.Lat;
				((Destination) t).Lon = rowSpecific.Lon;
				((Destination) t).Trailers = rowSpecific.Trailers;
				((Destination) t).TrailerCheckState = rowSpecific.TrailerCheckState;
			}

			// Properties of 'ShipmentTable'
			else {
				// Any row that is neither a TourTable nor a DestinationTable is handled as a
				// shipment.
				ShipmentTable rowSpecific = (ShipmentTable) row;
				t.Number = rowSpecific.Number;
				t.Description = rowSpecific.Description;
				t.Reference = rowSpecific.Reference;
				((Shipment) t).ShipmentReference = rowSpecific.Reference;
				t.SortOrder = Math.round(rowSpecific.SortOrder);
				((Shipment) t).ShipmentDescription = rowSpecific.Description;
				((Shipment) t).ShipmentNumber = rowSpecific.Number;
				((Shipment) t).ShipmentAction = rowSpecific.Action;
				((Shipment) t).ShipmentActionText = rowSpecific.ActionText;
				((Shipment) t).ShipmentPackageCount = rowSpecific.PackageCount;
				((Shipment) t).ShipmentUnit = rowSpecific.Unit;
				((Shipment) t).ShipmentName1 = rowSpecific.Name1;
				((Shipment) t).ShipmentName2 = rowSpecific.Name2;
				((Shipment) t).ShipmentContact = rowSpecific.Contact;
				((Shipment) t).ShipmentContactPhone = rowSpecific.ContactPhone;
				((Shipment) t).ShipmentContactEmail = rowSpecific.ContactEmail;
				((Shipment) t).ShipmentStreet = rowSpecific.Street;
				((Shipment) t).ShipmentHouseNumber = rowSpecific.HouseNumber;
				((Shipment) t).ShipmentZipCode = rowSpecific.ZipCode;
				((Shipment) t).ShipmentCity = rowSpecific.City;
				((Shipment) t).ShipmentCountry = rowSpecific.Country;
				((Shipment) t).ShipmentDeliveryDateFrom = rowSpecific.DeliveryDateFrom;
				((Shipment) t).ShipmentDeliveryDateTo = rowSpecific.DeliveryDateTo;
			}
			return t;
		}

	}

}
