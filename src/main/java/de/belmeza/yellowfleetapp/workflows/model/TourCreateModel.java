/*
 * Backs the tour-creation screen: the screen's input sits in mData, and a standard custom form is
 * loaded in the background when the model is built and kept in mForm. createOrder runs on a
 * background thread. It builds a tour, one destination and one shipment, linking each child to its
 * parent by setting Reference to the parent's PortalId. It inserts the three rows in one
 * content-provider batch, then serializes the same hierarchy to JSON and hands it to PNAProcessor.
 * The form is attached only if its async load has finished before createOrder reads mForm. On
 * completion the UI thread shows a toast or an error dialog, and the activity is finished either
 * way.
 */
package de.belmeza.yellowfleetapp.workflows.model;

import android.app.Activity;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.database.Cursor;
import android.database.SQLException;
import android.net.Uri;

import androidx.appcompat.app.AlertDialog;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;
import androidx.preference.PreferenceManager;

import de.belmeza.yellowfleetapp.activities.R;
import de.belmeza.yellowfleetapp.app.YellowFleetApp;
import de.belmeza.app.libyfapl.ChainableFuture;
import de.belmeza.yellowfleetapp.configuration.ConfigurationManager;
import de.belmeza.yellowfleetapp.core.navigator.Navigator;
import de.belmeza.yellowfleetapp.core.utils.AppUtils;
import de.belmeza.yellowfleetapp.database.CustomDialogTable;
import de.belmeza.yellowfleetapp.database.DestinationTable;
import de.belmeza.yellowfleetapp.database.ShipmentTable;
import de.belmeza.yellowfleetapp.database.TourTable;
import de.belmeza.yellowfleetapp.logger.Logger;
import de.belmeza.yellowfleetapp.messagequeue.PNAProcessor;
import de.belmeza.yellowfleetapp.provider.OrderProvider;
import de.belmeza.yellowfleetapp.provider.SettingsProvider;
import de.belmeza.yellowfleetapp.utils.Base64YF;
import de.belmeza.yellowfleetapp.utils.GzipUtils;
import de.belmeza.yellowfleetapp.utils.RandomUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class TourCreateModel extends ViewModel {

	private static final String TAG = "TourCreate_Model";

	/**
	 * Set with postValue, so a getValue call right after construction may still return null until
	 * the main thread dispatches the value.
	 */
	private final MutableLiveData<TourCreateData> mData  = new MutableLiveData<>();
	/**
	 * Stays null when no standard form id is configured or when the lookup finds no row;
	 * createOrder then attaches no dialog.
	 */
	private final MutableLiveData<CustomDialogTable> mForm = new MutableLiveData<>();


	public TourCreateModel()
	{
		Logger.get().d(TAG, "TourCreateModel() - create()");
		mData.postValue(new TourCreateData());

		// Starts the async form load; createOrder only sees the form once that load has posted its
		// value.
		getForm();
	}

	public LiveData<TourCreateData> getData() {return mData;}
	public LiveData<CustomDialogTable> getDefaultForm() {return mForm;}

	public void setData(TourCreateData data)
	{
		mData.postValue(data);
	}

	private void getForm()
	{

		// An id of 0 means no standard form is configured, so the query is skipped entirely.
		if (ConfigurationManager.Order.getStandardCustomForm() == 0) return;

		ChainableFuture.produceAsync(() -> {

			// Looks up the settings provider sub-path, using the configured standard form id as
			// the _id selection argument.
			Cursor cursor = YellowFleetApp.getAppContext().getContentResolver().query(Uri.parse(SettingsProvider.CONTENT_URI + "/70"), null, "_id = ? ", new String[] {String.valueOf(ConfigurationManager.Order.getStandardCustomForm())}, null);

			// Only the first matching row is used; when there is no row, null is posted.
			if (cursor.moveToFirst())
				return CustomDialogTable.getItem(cursor);
			else
				return null;

		}).thenAcceptUI(mForm::postValue).whenCompleteUI(Logger.onFailedResult(TAG, "getDefaultForm()"));

	}

	/**
	 * Reads DateFrom and DateTo on the model, so both must be non-null. The copied string fields
	 * are later compared with equals(""), so they must be non-null as well, or the JSON step fails
	 * after the rows have already been inserted.
	 */
	public void createOrder(Activity activity, TourCreateData model)
	{

		ChainableFuture.runAsync(() -> {

			TourTable tour = new TourTable();
			// The id is the text of the current epoch seconds followed by the text of the random
			// number, parsed as a long; for example, seconds 1000 and random 42 give 100042.
			tour.PortalId = Long.parseLong("" + System.currentTimeMillis() / 1000 + RandomUtils.getRandomNumber(4, false));
			tour.CreatedBy = 20;
			tour.CreatedOn = System.currentTimeMillis();
			tour.Status = (short) OrderModel.ORDER_STATE.STATUS_CREATED.toDB();
			tour.Number = model.Number;

			DestinationTable destination = new DestinationTable();
			// Reference holds the parent's PortalId; TourFactory groups destinations under tours
			// by this value.
			destination.Reference = tour.PortalId;
			destination.PortalId = Long.parseLong("" + System.currentTimeMillis() / 1000 + RandomUtils.getRandomNumber(4, false));
			destination.CreatedBy = 20;
			destination.CreatedOn = System.currentTimeMillis();
			destination.Status = (short) OrderModel.ORDER_STATE.STATUS_CREATED.toDB();
			destination.SortOrder = 1.0F;
			destination.Number = tour.Number;

			ShipmentTable shipment = new ShipmentTable();
			// Links the shipment to the destination in the same way the destination is linked to
			// the tour.
			shipment.Reference = destination.PortalId;
			shipment.PortalId = Long.parseLong("" + System.currentTimeMillis() / 1000 + RandomUtils.getRandomNumber(4, false));
			shipment.CreatedBy = 20;
			shipment.CreatedOn = System.currentTimeMillis();
			shipment.Status = (short) OrderModel.ORDER_STATE.STATUS_CREATED.toDB();
			shipment.SortOrder = 1.0F;
			shipment.Number = destination.Number;

			shipment.Description = model.Description;
			shipment.Name1 = model.Name1;
			shipment.Name2 = model.Name2;
			shipment.Contact = model.Contact;
			shipment.Street = model.Street;
			shipment.HouseNumber = model.HouseNumber;
			shipment.ZipCode = model.ZipCode;
			shipment.City = model.City;
			shipment.Country = model.Country;
			shipment.Action = model.Action;
			shipment.PackageCount = model.UnitCount;
			shipment.Unit = model.Unit;
			// Stores epoch milliseconds; the JSON step later divides by 1000 to send seconds.
			shipment.DeliveryDateFrom = model.DateFrom.getTime().getTime();
			shipment.DeliveryDateTo = model.DateTo.getTime().getTime();

			// mForm is read on the worker thread; if the async form load has not posted yet, this
			// is null and Dialogs becomes an empty array.
			CustomDialogTable custom = mForm.getValue();
			shipment.Dialogs = (custom == null ? new CustomDialogTable[0] : new CustomDialogTable[] {custom} );

			ArrayList<ContentProviderOperation> operations = new ArrayList<>();

			// The tour, destination and shipment inserts go into one batch and are applied
			// together through a single applyBatch call.
			operations.add(ContentProviderOperation.newInsert(OrderProvider.getUri(OrderProvider.CONTENT_TOUR)).withValues(tour.prepareItem()).build());
			operations.add(ContentProviderOperation.newInsert(OrderProvider.getUri(OrderProvider.CONTENT_DESTINATION)).withValues(destination.prepareItem()).build());
			operations.add(ContentProviderOperation.newInsert(OrderProvider.getUri(OrderProvider.CONTENT_SHIPMENT)).withValues(shipment.prepareItem()).build());

			// Any exception thrown here fails the future, which leads to the error dialog in
			// whenCompleteUI.
			ContentProviderResult[] result = activity.getContentResolver().applyBatch("de.belmeza.yellowfleetapp.provider.order", operations);

			Navigator.get().refreshButtons();

			// A null result is turned into an SQLException so that it follows the same failure
			// path as a thrown error.
			if(result == null)
			{
				throw new SQLException("Values could not save: Result null");
			}
			else
			{
				// The JSON nests destinations inside the tour and shipments inside the
				// destination; optional fields are left out when they are an empty string or zero.
				JSONObject jtour = new JSONObject();
				jtour.put("id", tour.PortalId);
				jtour.put("createdOn", tour.CreatedOn);
				jtour.put("number", tour.Number);

				if (!tour.Description.equals(""))
					jtour.put("description", tour.Description);

				JSONArray jDestinations = new JSONArray();

				JSONObject jDestination = new JSONObject();
				jDestination.put("id", destination.PortalId);
				jDestination.put("createdOn", destination.CreatedOn);
				jDestination.put("position", destination.SortOrder);
				jDestination.put("number", destination.Number);

				if (!destination.Description.equals(""))
					jDestination.put("description", destination.Description);

				if (destination.Lat != 0)
					jDestination.put("lat", destination.Lat);

				if (destination.Lon != 0)
					jDestination.put("lon", destination.Lon);

				jDestinations.put(jDestination);

				jtour.put("destinations", jDestinations);

				JSONArray jShipments = new JSONArray();

				JSONObject jShipment = new JSONObject();
				jShipment.put("id", shipment.PortalId);
				jShipment.put("createdOn", shipment.CreatedOn);
				jShipment.put("position", shipment.SortOrder);
				jShipment.put("number", shipment.Number);

				// Maps the stored action 10 to 1 and 20 to 0; any other value leaves "action" out
				// of the JSON.
				switch (shipment.Action)
				{
					case 10:
						jShipment.put("action", 1);
						break;
					case 20:
						jShipment.put("action", 0);
						break;
				}

				if (!shipment.Description.equals(""))
					jShipment.put("description", shipment.Description);

				if (!shipment.ActionText.equals(""))
					jShipment.put("actionText", shipment.ActionText);

				if (shipment.PackageCount != 0)
					jShipment.put("packageCount", shipment.PackageCount);

				if (!shipment.Unit.equals(""))
					jShipment.put("unit", shipment.Unit);

				if (!shipment.Name1.equals(""))
					jShipment.put("name1", shipment.Name1);

				if (!shipment.Name2.equals(""))
					jShipment.put("name2", shipment.Name2);

				if (!shipment.Contact.equals(""))
					jShipment.put("contact", shipment.Contact);

				if (!shipment.Street.equals(""))
					jShipment.put("street", shipment.Street);

				if (!shipment.HouseNumber.equals(""))
					jShipment.put("houseNumber", shipment.HouseNumber);

				if (!shipment.ZipCode.equals(""))
					jShipment.put("zipCode", shipment.ZipCode);

				if (!shipment.City.equals(""))
					jShipment.put("city", shipment.City);

				if (!shipment.Country.equals(""))
					jShipment.put("country", shipment.Country);

				// Integer division turns milliseconds into seconds, for example 1500 ms becomes 1.
				if (shipment.DeliveryDateFrom != 0L)
					jShipment.put("deliveryDateFrom", shipment.DeliveryDateFrom / 1000);

				if (shipment.DeliveryDateTo != 0L)
					jShipment.put("deliveryDateTo", shipment.DeliveryDateTo / 1000);

				// Taken from shared preferences with a default of 0, separately from the
				// ConfigurationManager value that getForm uses.
				jShipment.put("standardFormId", PreferenceManager.getDefaultSharedPreferences(YellowFleetApp.getAppContext()).getInt("cfg_order_standardform", 0));

				jShipments.put(jShipment);

				// jDestination already sits inside jDestinations, which jtour holds by reference,
				// so adding shipments now still shows up in the serialized tour.
				jDestination.put("shipments", jShipments);

				// Gzips the UTF bytes of the tour JSON and then encodes them with Base64YF.
				String encoded = Base64YF.encode(GzipUtils.compress(jtour.toString().getBytes()));

				// compared against the number of keys of the JSON object
				boolean compressed = encoded.length() > jtour.length();

				// With compressed set, type 2 is sent with the encoded string, otherwise type 1
				// with the JSONObject. For example, a tour object with 5 keys selects type 2
				// whenever the encoded text is longer than 5 characters.
				PNAProcessor.number(606).addValues(compressed ? 2 : 1, compressed ? encoded : jtour).requireGps().handle();
			}

		}).thenAcceptUI((res) -> AppUtils.toast(R.string.order_created, false)).whenCompleteUI((res, ex) -> {
			// The failure path logs the exception and shows a non-cancelable dialog whose OK
			// button finishes the activity.
			if (ex != null) {
				Logger.get().a(TAG, "send()", ex);
				new AlertDialog.Builder(activity)
						.setTitle(activity.getTitle())
						.setMessage(R.string.order_create_error)
						.setCancelable(false)
						.setPositiveButton(android.R.string.ok, (dialog, which) -> activity.finish())
						.show();
			} else {
				// The activity closes whether creation succeeded or failed; after a failure, once the dialog is confirmed.
				activity.finish();
			}

		});

	}

}
