/*
 * View model for one tour stop: construction builds a ShipmentModel for every shipment of the
 * destination, and getViewData turns the stop into ViewData titled by the first shipment's city,
 * with an HTML description, shipment previews, coordinates, trailer text and sort order.
 */
package de.belmeza.yellowfleetapp.workflows.model;

import android.content.Context;

import de.belmeza.yellowfleetapp.utils.StringTemplate;
import de.belmeza.yellowfleetapp.workflows.database.Destination;
import de.belmeza.yellowfleetapp.workflows.database.Order;
import de.belmeza.yellowfleetapp.workflows.database.Shipment;
import de.belmeza.yellowfleetapp.workflows.uidata.ViewData;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class DestinationModel extends OrderModel
{
	private static final String TAG = "TourModel";

	private final long mTourPortalId;

	public DestinationModel(Context context, Order order, long tourPortalId) throws Exception
	{
		super(context, order);
		// Must be assigned before load(), because load passes the tour portal id to each
		// ShipmentModel.
		mTourPortalId = tourPortalId;
		load();
	}

	@Override
	protected void load() throws Exception
	{
		super.load();

		Destination etDestination = (Destination)mOrder;

		// Shipments are visited in ascending key order; mOrders is keyed by each shipment's own
		// portal id, so a second shipment with the same id replaces the first.
		for (Map.Entry<Long, Shipment> entry : etDestination.ShipmentsMap.entrySet())
		{
			Shipment tnShipment = entry.getValue();
			ShipmentModel shipment = new ShipmentModel(mContext, tnShipment, mTourPortalId, etDestination.PortalId);
			mOrders.put(shipment.mPortalId, shipment);
		}
	}
	
	@Override
	public ViewData getViewData(VIEW_TYPE viewType, boolean loadDialog,
						boolean onlyFirst, long childId, Level.WHERE parentWhere, Level.WHERE where, boolean withChildren) throws Exception
	{
		ViewData data = super.getViewData(viewType, loadDialog, onlyFirst, childId, parentWhere, where, withChildren);

		if (!mOrders.isEmpty())
		{
			// The title comes from the first entry of mOrders, so the key order there decides
			// whose city is shown.
			data.Title = ((ShipmentModel)mOrders.firstEntry().getValue()).getCity();
		}
		else
		{
			data.Title = "";
		}
		// Line breaks become HTML before splitting: "a\r\nb" turns into "a<br/>b".
		data.DescriptionWithHtml = ToursModel.splitDescription(StringTemplate.format("${order.Description}", "order", mOrder).replace("\n", "<br/>").replace("\r", ""), true);

		// Without shipments, previews keeps whatever the superclass set.
		if (!mOrders.isEmpty())
		{
			data.previews = getShipmentPreviews();
		}
		Destination etDestination = (Destination)mOrder;
		data.Lat = etDestination.Lat;
		data.Lon = etDestination.Lon;
		data.Trailers = etDestination.Trailers;
		data.SortOrder = etDestination.SortOrder;

		return data;
	}
	
	@SuppressWarnings("MismatchedQueryAndUpdateOfCollection")
	private List<ViewData.ShipmentPreview> getShipmentPreviews()
	{
		List<ViewData.ShipmentPreview> shipments = new ArrayList<>();

		// Each entry is cast to ShipmentModel, as load adds them; any other model type in mOrders
		// would throw ClassCastException.
		for (Map.Entry<Long, OrderModel> shipment : mOrders.entrySet())
		{
			ShipmentModel shipmentModel = (ShipmentModel) shipment.getValue();
			shipments.add(shipmentModel.getPreview());
		}
		return shipments;  
	}

}
