/*
 * Presents a tour as an OrderModel whose child orders are one DestinationModel for each
 * destination in the tour. getViewData builds a title from the city of the first shipment of the
 * first sorted destination and the city of the last shipment of the last sorted destination. It
 * also builds an HTML description that counts the destinations between the first and the last.
 */
package de.belmeza.yellowfleetapp.workflows.model;

import android.content.Context;

import de.belmeza.yellowfleetapp.activities.R;
import de.belmeza.yellowfleetapp.workflows.database.Destination;
import de.belmeza.yellowfleetapp.workflows.database.Order;
import de.belmeza.yellowfleetapp.workflows.database.Tour;
import de.belmeza.yellowfleetapp.workflows.uidata.ViewData;

import java.util.Map;
import java.util.NavigableMap;

public class TourModel extends OrderModel {

	private static final String TAG = "TourModel";

	public TourModel(Context context, Order order) throws Exception
	{
		super(context, order);

		// Runs after the superclass constructor, so mOrder and mContext are already set when load
		// reads them.
		load();
	}

	@Override
	protected void load() throws Exception
	{
		super.load();

		Tour tour = (Tour) mOrder;
		for (Map.Entry<Long, Destination> destination : tour.DestinationsMap.entrySet())
		{
			Destination d = destination.getValue();
			// Passes the tour's PortalId as the parent of each destination model, which is stored
			// in mOrders under its own mPortalId.
			DestinationModel dm = new DestinationModel(mContext, d, tour.PortalId);
			mOrders.put(dm.mPortalId, dm);
		}

	}

	@Override
	public ViewData getViewData(VIEW_TYPE viewType, boolean showAlt, boolean showDetailView, long duration, Level.WHERE preSelection, Level.WHERE preSelectionOvr, boolean isDriving) throws Exception
	{
		ViewData vd = super.getViewData(viewType, showAlt, showDetailView, duration, preSelection, preSelectionOvr, isDriving);

		String start = getStartPlace();
		String end = getEndPlace();
		// With start A and end B the title is "A - B"; when end is empty or equal to start, the
		// title is start alone.
		if(!end.equals("") && !start.equals(end)) {
			vd.Title = String.format("%s - %s", start, end);
		} else {
			vd.Title = start;
		}

		StringBuilder descriptionWithHtml = new StringBuilder();

		// Subtracting 2 leaves out the first and last destinations, so 5 destinations show "3",
		// and 2 or fewer add no count line.
		int remainingDestinations = mOrders.size() - 2;

		if (remainingDestinations > 0)
		{
			descriptionWithHtml.append(String.format("<b>%d %s</b>", remainingDestinations, mContext.getResources().getQuantityString(R.plurals.tours_destination, remainingDestinations)));
			descriptionWithHtml.append("<br/><br/>");
		}

		descriptionWithHtml.append(ToursModel.splitDescription(mDescription, true));

		// Turns line breaks into HTML breaks and removes carriage returns.
		vd.DescriptionWithHtml = descriptionWithHtml.toString().replace("\n", "<br/>").replace("\r", "");
		return vd;
	}

	private String getStartPlace()
	{
		// Assumes at least one destination, because firstEntry on an empty map returns null.
		NavigableMap<Long, OrderModel> orders = getSortedOrders();
		DestinationModel d = (DestinationModel) orders.firstEntry().getValue();
		NavigableMap<Long, OrderModel> shipments = d.getSortedOrders();
		if(!shipments.isEmpty()) {
			return ((ShipmentModel)shipments.firstEntry().getValue()).getCity();
		}
		return "";
	}

	private String getEndPlace()
	{
		NavigableMap<Long, OrderModel> orders = getSortedOrders();
		DestinationModel d = (DestinationModel) orders.lastEntry().getValue();
		NavigableMap<Long, OrderModel> shipments = d.getSortedOrders();
		if(!shipments.isEmpty()) {
			return ((ShipmentModel)shipments.lastEntry().getValue()).getCity();
		}
		return "";
	}

}
