/*
 * Describes one screen of the tour hierarchy: a breadcrumb path, a header, an initially empty list
 * of ViewData, and the Current and Previous level pointers. TourViewModel uses these pointers for
 * reloads and back navigation. The constructor derives the path text and both pointers from the
 * ActivePath and the level. The view type only affects where back leads from a shipment.
 */
package de.belmeza.yellowfleetapp.workflows.model;

import android.content.Context;

import de.belmeza.yellowfleetapp.activities.R;
import de.belmeza.yellowfleetapp.workflows.uidata.ViewData;

import java.util.ArrayList;
import java.util.List;

public class ToursDataContainer
{   public String Header;
    public String TourPath;
    public Level.Info Current;
    public Level.InfoBack Previous;
    public List<ViewData> ListData = new ArrayList<>();

    public ToursDataContainer( Context context, ToursModel.ActivePath path, Level.WHERE level, String headerTitle, OrderModel.VIEW_TYPE view_type)
    {
        this.TourPath = getTourPath(context, path, level);
        this.Header = headerTitle;
        determineSteps(level, path, view_type);
    }

    /**
     * The tours level, and any level without a case, gets an empty string. Deeper levels join
     * localized labels with order numbers, such as "Tour: 12 - Destination: 3". For those levels
     * the path and the nodes it reads must be non-null.
     */
    private String getTourPath( Context context, ToursModel.ActivePath ActiveData, Level.WHERE level)
    {
        switch(level)
        {
            case LEVEL_TOURS:
                break;
            case LEVEL_TOUR:
            case LEVEL_DESTINATIONS:
                return String.format("%s: %s", context.getString(R.string.tour), ActiveData.Tour.mOrder.Number);
            case LEVEL_DESTINATION:
            case LEVEL_SHIPMENTS:
                return String.format("%s: %s - %s: %s", context.getString(R.string.tour), ActiveData.Tour.mOrder.Number,
                        context.getString(R.string.destination), ActiveData.Destination.mOrder.Number);
            case LEVEL_SHIPMENT:
                return String.format("%s: %s - %s: %s - %s: %s", context.getString(R.string.tour), ActiveData.Tour.mOrder.Number,
                        context.getString(R.string.destination), ActiveData.Destination.mOrder.Number,
                        context.getString(R.string.shipment), ActiveData.Shipment.mOrder.Number);
        }
        return "";
    }

    public void determineSteps(Level.WHERE level, ToursModel.ActivePath ActiveData, OrderModel.VIEW_TYPE view_type)
    {
        // Each ID stays 0 when the path or its node is missing, as in the fallback container built
        // with a null path.
        long tour_id = 0;
        if( ActiveData != null && ActiveData.Tour != null )
            tour_id = ActiveData.Tour.mPortalId;

        long dest_id = 0;
        if( ActiveData != null && ActiveData.Destination != null )
            dest_id = ActiveData.Destination.mPortalId;

        long shipment_id = 0;
        if( ActiveData != null && ActiveData.Shipment != null )
            shipment_id = ActiveData.Shipment.mPortalId;

        // Back from a destinations list leads to the tours list carrying tour_id. Back from
        // shipments leads to destinations carrying tour_id and dest_id. A level without a case
        // leaves Previous and Current unset.
        switch(level)
        {
            case LEVEL_TOURS:
                Previous = new Level.InfoBack(Level.WHERE.LEVEL_HOME, 0, 0);
                Current = new Level.Info(Level.WHERE.LEVEL_TOURS, 0);
                break;
            case LEVEL_TOUR:
                Previous = new Level.InfoBack(Level.WHERE.LEVEL_HOME, 0, 0);
                // The tour and destination levels use the shipment's portal ID as their current
                // ID.
                Current = new Level.Info(Level.WHERE.LEVEL_TOUR, shipment_id);
                break;
            case LEVEL_DESTINATIONS:
                Previous = new Level.InfoBack(Level.WHERE.LEVEL_TOURS, 0, tour_id);
                Current = new Level.Info(Level.WHERE.LEVEL_DESTINATIONS, tour_id);
                break;
            case LEVEL_DESTINATION:
                Previous = new Level.InfoBack(Level.WHERE.LEVEL_HOME, 0, 0);
                Current = new Level.Info(Level.WHERE.LEVEL_DESTINATION, shipment_id);
                break;
            case LEVEL_ORDERS:
                Previous = new Level.InfoBack(Level.WHERE.LEVEL_HOME, 0, shipment_id);
                Current = new Level.Info(Level.WHERE.LEVEL_ORDERS, shipment_id);
                break;
            case LEVEL_SHIPMENTS:
                Previous = new Level.InfoBack(Level.WHERE.LEVEL_DESTINATIONS, tour_id, dest_id);
                Current = new Level.Info(Level.WHERE.LEVEL_SHIPMENTS, dest_id);
                break;
            case LEVEL_SHIPMENT:
                // In order view, back from a shipment skips straight to the tours list; in tour
                // view it returns to the destination's shipment list.
                if( view_type == OrderModel.VIEW_TYPE.ORDER )
                    Previous = new Level.InfoBack(Level.WHERE.LEVEL_TOURS, 0, shipment_id);
                else
                    Previous = new Level.InfoBack(Level.WHERE.LEVEL_SHIPMENTS, dest_id, shipment_id);
                Current = new Level.Info(Level.WHERE.LEVEL_SHIPMENT, shipment_id);
                break;
        }
    }
}
