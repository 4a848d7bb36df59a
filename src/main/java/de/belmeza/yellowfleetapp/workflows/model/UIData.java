/*
 * Builds the row data (ViewData objects in a ToursDataContainer) that the tour and order screens
 * display, either for one selected element or for a whole list of tours. The constructor fixes the
 * level, the active/completed filter, the active path and the forced order view flag for the
 * instance's lifetime. The list path first turns the tours map into UIListItem descriptors, then
 * getListItems turns those into ViewData rows, filters and counts them, sorts them and appends a
 * completed-count summary row. Each builder call replaces the shared mContainer field and returns
 * it, so a container from an earlier call is never updated afterwards.
 */
package de.belmeza.yellowfleetapp.workflows.model;

import android.content.Context;

import de.belmeza.yellowfleetapp.activities.R;
import de.belmeza.yellowfleetapp.app.YellowFleetApp;
import de.belmeza.yellowfleetapp.configuration.ConfigurationManager;
import de.belmeza.yellowfleetapp.logger.Logger;
import de.belmeza.yellowfleetapp.workflows.database.Destination;
import de.belmeza.yellowfleetapp.workflows.helper.WorkFlowSortMode;
import de.belmeza.yellowfleetapp.workflows.uidata.ViewData;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.NavigableMap;
import java.util.Objects;

public class UIData
{
    /**
     * The selected tour, destination and shipment; the shipment-level branches read descriptions,
     * details, position and trailers from it.
     */
    private final ToursModel.ActivePath mActivePath;
    private final boolean mShowActiveElements;
    private final Level.Info mLevelInfo;
    private final boolean mForcedOrderView;
    private final Context mContext;

    /**
     * Replaced by getSingleItem and by getListItems on every call; the public builders return this
     * field.
     */
    private ToursDataContainer mContainer;

    /**
     * The forced order view setting is read once here, so a later configuration change is not seen
     * by an existing instance.
     */
    public UIData(final Context context, final Level.Info levelInfo, final boolean showActiveElements, final ToursModel.ActivePath activePath)
    {
        mContext = context;
        mLevelInfo = levelInfo;
        mShowActiveElements = showActiveElements;
        mActivePath = activePath;
        mForcedOrderView = ConfigurationManager.Order.getForceOrderView();
    }

    /**
     * Wraps one element in a fresh container holding a single row; on shipment level the row is
     * marked completed when completed elements are shown, and its HTML description is replaced.
     */
    public ToursDataContainer getSingleItem(final OrderModel orderModel, final boolean updateTracker)
            throws Exception
    {
        // A tour that isOrder treats as a direct order, or the forced setting, gives the order
        // layout; everything else is shown as a tour.
        final OrderModel.VIEW_TYPE viewType = isOrder(mActivePath.Tour) || mForcedOrderView ?
                OrderModel.VIEW_TYPE.ORDER : OrderModel.VIEW_TYPE.TOUR;

        // Where is passed as both the view level and the process level.
        final ViewData viewData = orderModel.getViewData(viewType, false, mShowActiveElements,
                mLevelInfo.ID, mLevelInfo.Where, mLevelInfo.Where, updateTracker);

        // Hide state panel on shipment level
        viewData.ShowStatePanel = mLevelInfo.Where != Level.WHERE.LEVEL_SHIPMENT;

        // No start date is passed for a single item, unlike the list builders.
        mContainer = new ToursDataContainer(mContext, mActivePath, mLevelInfo.Where,
                "", viewType);

        mContainer.ListData.add(viewData);

        // Wenn wir auf EP-Ebene sind, dann setzen wir ein paar Dinge um
        if (mLevelInfo.Where == Level.WHERE.LEVEL_SHIPMENT)
        {
            if (viewData.ViewType == OrderModel.VIEW_TYPE.TOUR)
            {
                viewData.IsCompleted = !mShowActiveElements;
                viewData.DescriptionWithHtml = mActivePath.Shipment.getDetails();
            }
            else
            {
                viewData.IsCompleted = !mShowActiveElements;

                // Joins tour description, destination description and shipment details; with tour
                // "A" and an empty destination this gives "A" plus the details, with an empty tour
                // and destination "B" it gives "<br/>B<br/>" plus the details.
                final StringBuilder stringBuilder = new StringBuilder();
                if (!mActivePath.Tour.mDescription.isEmpty())
                {
                    stringBuilder.append(mActivePath.Tour.mDescription);
                }

                if (!mActivePath.Destination.mDescription.isEmpty())
                {
                    stringBuilder.append("<br/>")
                            .append(mActivePath.Destination.mDescription)
                            .append("<br/>");
                }

                stringBuilder.append(mActivePath.Shipment.getDetails());

                viewData.DescriptionWithHtml = stringBuilder.toString();
                viewData.ShipmentDetails = true;
            }
        }

        return mContainer;
    }

    /**
     * The forced order view flattens everything to shipments; otherwise one row per tour is built
     * and the childSetState argument is passed on.
     */
    public ToursDataContainer getListWIthItems(final NavigableMap<Long, OrderModel> tours, final long foregroundColor,
                                               final ToursModel.CHILD_SET_STATE childSetState, final String startDate)
            throws Exception
    {
        if (mForcedOrderView)
        {
            return getListWithOrders(tours, foregroundColor, startDate);
        }
        else
        {
            return getListWithToursAndOrders(tours, foregroundColor, childSetState, startDate);
        }
    }

    /**
     * Walks tour, destination and shipment maps in their iteration order and makes one row per
     * shipment, with no children and the destination's coordinates. Each destination's mOrder must
     * be a Destination or the cast fails.
     */
    private ToursDataContainer getListWithOrders(final NavigableMap<Long, OrderModel> tours, final long foregroundColor, final String startDate)
            throws Exception
    {
        final List<UIListItem> listItems = new ArrayList<>();
        for (final OrderModel tour : tours.values())
        {
            final boolean isDirect = isOrder(tour);

            for (final OrderModel dest : tour.mOrders.values())
            {
                for (final OrderModel shipment : dest.mOrders.values())
                {
                    // A direct-order tour navigates straight to the shipment; any other tour
                    // navigates to its destination.
                    final UIListItem listItem = new UIListItem(Level.WHERE.LEVEL_ORDERS, Level.WHERE.LEVEL_SHIPMENT,
                            isDirect ?
                                    Level.WHERE.LEVEL_SHIPMENT : Level.WHERE.LEVEL_DESTINATION,
                            OrderModel.VIEW_TYPE.ORDER, shipment);
                    listItem.HashChilds = false;
                    listItem.Lat = ((Destination) dest.mOrder).Lat;
                    listItem.Lon = ((Destination) dest.mOrder).Lon;
                    listItems.add(listItem);
                }
            }
        }

        // Every row is given the ALL set-state rule in this mode.
        getListItems(listItems, foregroundColor, ToursModel.CHILD_SET_STATE.ALL, startDate);

        return mContainer;
    }

    /**
     * One row per tour; the UIListItem constructor decides whether the tour is shown as a direct
     * order or as a tour.
     */
    private ToursDataContainer getListWithToursAndOrders(final NavigableMap<Long, OrderModel> tours, final long foregroundColor,
                                                         final ToursModel.CHILD_SET_STATE childSetStatus, final String startDate)
            throws Exception
    {
        final List<UIListItem> listItems = new ArrayList<>();
        for (final OrderModel tour : tours.values())
        {
            final UIListItem listItem = new UIListItem(tour, mLevelInfo);
            // Direct orders open no child list, tour rows always do.
            if (listItem.Type == OrderModel.VIEW_TYPE.ORDER)
            {
                listItem.HashChilds = false;
            }
            else if (listItem.Type == OrderModel.VIEW_TYPE.TOUR)
            {
                listItem.HashChilds = true;
            }
            else
            {
                listItem.HashChilds = tour.hasOpenChilds()
                        || (!mShowActiveElements && tour.mOrders.size() > 0);
            }

            if (listItem.Type == OrderModel.VIEW_TYPE.ORDER)
            {
                // A direct order has exactly one destination (see isOrder), so its first entry
                // supplies the row's coordinates.
                final Destination destination = ((Destination) Objects.requireNonNull(tour.mOrders.firstEntry()).getValue().mOrder);
                listItem.Lat = destination.Lat;
                listItem.Lon = destination.Lon;
            }

            listItems.add(listItem);
        }

        getListItems(listItems, foregroundColor, childSetStatus, startDate);

        return mContainer;
    }

    /**
     * Baut die Listendaten für die einzelnen Zeilen auf.
     */
    private void getListItems(final List<UIListItem> listItems, final long foregroundColor,
                              final ToursModel.CHILD_SET_STATE setState, final String startDate)
            throws Exception
    {
        // Starts a fresh container carrying the start date; rows are added to it, sorted, and then
        // the summary row is appended.
        mContainer = new ToursDataContainer(mContext, mActivePath, mLevelInfo.Where,
                startDate,
                mForcedOrderView ? OrderModel.VIEW_TYPE.ORDER : OrderModel.VIEW_TYPE.TOUR);

        // count is the number of rows shown so far, count_done the number of completed elements
        // only counted, and lastProcessLevel the process level of the last counted element, which
        // picks the summary wording.
        boolean makeSorting = false;
        int count = 0;
        int count_done = 0;
        Level.WHERE lastProcessLevel = Level.WHERE.LEVEL_TOUR;
        for (final UIListItem uiListItem : listItems)
        {
            // When active elements are shown, inactive ones get no row of their own and are only
            // counted for the summary row. When they are not shown, only inactive elements get a row
            // and active ones are skipped without counting.
            if (mShowActiveElements && !uiListItem.Model.isActive())
            {
                count_done++;
                lastProcessLevel = uiListItem.LevelProcess;
            }
            else if (mShowActiveElements || !uiListItem.Model.isActive())
            {
                // Overwritten for every shown row, so the last shown row decides: with three rows
                // at LEVEL_ORDERS it is false after the first and true after the second and third,
                // while a single shown row always leaves it false.
                makeSorting = count > 0
                        && (uiListItem.LevelView == Level.WHERE.LEVEL_ORDERS
                        || uiListItem.LevelView == Level.WHERE.LEVEL_TOURS);
                count++;
                final ViewData viewData = uiListItem.Model.getViewData(uiListItem.Type,
                        uiListItem.HashChilds, mShowActiveElements,
                        foregroundColor, uiListItem.LevelView, uiListItem.LevelProcess,
                        false);

                viewData.NavigationLevel = uiListItem.LevelNavigation;
                // Becomes true only when the rule matches (ALL, or ONLY_FIRST on the first shown
                // row, count == 1) and getViewData left the flag false; a flag already true from
                // getViewData ends as false.
                viewData.DisableSetStateButton = (setState == ToursModel.CHILD_SET_STATE.ALL
                        || (setState == ToursModel.CHILD_SET_STATE.ONLY_FIRST && count == 1))
                        && !viewData.DisableSetStateButton;
                viewData.ShowSetStateButton = true;
                viewData.ViewType = uiListItem.Type;

                switch (uiListItem.LevelProcess)
                {
                    case LEVEL_SHIPMENT:
                        // Tour-layout shipment rows copy position and trailers from the active
                        // path's destination, which must be set and hold a Destination.
                        if (viewData.ViewType == OrderModel.VIEW_TYPE.TOUR)
                        {
                            // Wir übernehmen Position und Anhänger des Ziels
                            viewData.Lat = ((Destination) mActivePath.Destination.mOrder).Lat;
                            viewData.Lon = ((Destination) mActivePath.Destination.mOrder).Lon;
                            viewData.Trailers = ((Destination) mActivePath.Destination.mOrder).Trailers;
                        }
                        else
                        {
                            // Order-layout shipment rows take the position stored on the list
                            // item, clear trailers and HTML, and use the shipment's order
                            // description; the model must be a ShipmentModel for the cast, and the
                            // lowercased copy is the description sort key.
                            viewData.StartTime = uiListItem.Model.getStartTime();
                            viewData.Lat = uiListItem.Lat;
                            viewData.Lon = uiListItem.Lon;
                            viewData.Trailers = "";
                            viewData.DescriptionWithHtml = "";
                            viewData.Description = ((ShipmentModel) uiListItem.Model).getOrderDescription();
                            viewData.DescriptionCompare = viewData.Description.toLowerCase();
                        }

                        break;
                    // Tour rows get their description sort key from ToursModel.splitDescription;
                    // rows at other process levels keep the key getViewData set.
                    case LEVEL_TOUR:
                        viewData.DescriptionCompare = ToursModel.splitDescription(viewData.Description, true);
                        break;
                }

                mContainer.ListData.add(viewData);

                // Only reached when completed elements are shown, since count_done stays zero
                // then; the list stops at 51 rows.
                if (!mShowActiveElements && mContainer.ListData.size() > 50)
                {
                    // Denke, dann wird die Liste zu lang und wir sollten Schluss machen.
                    break;
                }
            }
        }

        // Nun sortieren wir die Daten.
        if (makeSorting)
        {
            // Sort mode comes from configuration; a mode not listed in the switch leaves the rows
            // in insertion order.
            final WorkFlowSortMode sortMode = WorkFlowSortMode.fromDB(ConfigurationManager.Order.getWorkFlowSortMode());

            switch (sortMode)
            {
                case DESCRIPTION_ASC:
                    Collections.sort(mContainer.ListData, byDescription(true));
                    break;
                case DESCRIPTION_DESC:
                    Collections.sort(mContainer.ListData, byDescription(false));
                    break;
                case PORTAL_ID_ASC:
                    Collections.sort(mContainer.ListData, byPortalid(true));
                    break;
                case PORTAL_ID_DESC:
                    Collections.sort(mContainer.ListData, byPortalid(false));
                    break;
                case ORDER_DATE_ASC:
                    Collections.sort(mContainer.ListData, byShipmentStartTime(true));
                    break;
                case ORDER_DATE_DESC:
                    Collections.sort(mContainer.ListData, byShipmentStartTime(false));
                    break;
            }
        }
        else
        {
            // Without the sort condition the rows are ordered by their SortOrder value.
            Collections.sort(mContainer.ListData, bySortOrder());
        }

        // Added after sorting so it is always the last row; count_done is only ever raised when
        // active elements are shown.
        if (count_done > 0)
        {
            // Jetzt wollen wir die Anzahl an erledigten Aufträgen anzeigen
            final ViewData viewData = new ViewData();
            viewData.PortalId = -1L;

            // Chosen from the process level of the last counted element; the tour wording covers
            // every level not listed.
            int resId = R.plurals.tours_tour_done;
            switch (lastProcessLevel)
            {
                case LEVEL_DESTINATION:
                    resId = R.plurals.tours_destination_done;
                    break;
                case LEVEL_SHIPMENT:
                    resId = viewData.ViewType == OrderModel.VIEW_TYPE.ORDER ?
                            R.plurals.tours_order_done : R.plurals.tours_shipment_done;
                    break;
            }

            // count_done both picks the plural form and fills the number, e.g. 3 gives the plural
            // text formatted with 3.
            viewData.Description = YellowFleetApp.getAppContext().getResources()
                    .getQuantityString(resId, count_done, count_done);
            mContainer.ListData.add(viewData);
        }
    }

    /**
     * The ascending flag swaps the operands, so false gives the reverse order of the same key; all
     * four comparators work this way.
     */
    public static Comparator<ViewData> byDescription(final boolean ascending)
    {
        return (s1, s2) -> ascending ?
                s1.DescriptionCompare.compareTo(s2.DescriptionCompare)
                : s2.DescriptionCompare.compareTo(s1.DescriptionCompare);
    }

    public static Comparator<ViewData> bySortOrder()
    {
        return (s1, s2) -> s1.SortOrder.compareTo(s2.SortOrder);
    }

    public static Comparator<ViewData> byPortalid(final boolean ascending)
    {
        return (s1, s2) -> ascending ?
                s1.PortalId.compareTo(s2.PortalId)
                : s2.PortalId.compareTo(s1.PortalId);
    }

    public static Comparator<ViewData> byShipmentStartTime(final boolean ascending)
    {
        return (s1, s2) -> ascending ?
                s1.StartTime.compareTo(s2.StartTime)
                : s2.StartTime.compareTo(s1.StartTime);
    }

    /**
     * True only for a TourModel with exactly one destination that has exactly one shipment, where
     * all three numbers match: tour "123", destination "123", shipment "123" is true, shipment
     * "124" is false.
     */
    public static boolean isOrder(final OrderModel orderModel)
    {
        if (orderModel instanceof TourModel &&
                orderModel.mOrders.size() == 1 && Objects.requireNonNull(orderModel.mOrders.firstEntry()).getValue().mOrders.size() == 1)
        {
            final OrderModel dest = Objects.requireNonNull(orderModel.mOrders.firstEntry()).getValue();
            final String orderNumber1 = orderModel.mNumber;
            final String orderNumber2 = dest.mNumber;
            final String orderNumber3 = Objects.requireNonNull(dest.mOrders.firstEntry()).getValue().mNumber;
            return orderNumber1.equals(orderNumber2) && orderNumber1.equals(orderNumber3);
        }

        return false;
    }

    /**
     * Describes one pending row: the model to render, its layout type, the view, process and
     * navigation levels, whether it opens children, and coordinates used by order rows.
     */
    private static class UIListItem
    {
        OrderModel.VIEW_TYPE Type;

        OrderModel Model;

        Level.WHERE LevelNavigation;
        Level.WHERE LevelView;
        Level.WHERE LevelProcess;

        boolean HashChilds;

        double Lat;
        double Lon;

        UIListItem(final Level.WHERE levelView, final Level.WHERE levelProcess,
                   final Level.WHERE levelNavigation, final OrderModel.VIEW_TYPE type,
                   final OrderModel order)
        {
            load(levelView, levelProcess, levelNavigation, type, order);
        }

        /**
         * Direct orders are loaded as their single shipment in order layout; any other tour keeps
         * the current view level, its singular process level and destination navigation.
         */
        UIListItem(final OrderModel order, final Level.Info levelInfo)
                throws Exception
        {
            try
            {
                if (isOrder(order))
                {
                    // Direktauftrag: wir zeigen die einzige Sendung direkt an
                    final OrderModel dest = Objects.requireNonNull(order.mOrders.firstEntry()).getValue();
                    load(Level.WHERE.LEVEL_ORDERS, Level.WHERE.LEVEL_SHIPMENT,
                            Level.WHERE.LEVEL_SHIPMENT, OrderModel.VIEW_TYPE.ORDER,
                            Objects.requireNonNull(dest.mOrders.firstEntry()).getValue());
                }
                else
                {
                    // getSingleLevel throws for a level that is not a plural list level, so
                    // building tour rows on a single-element level fails here.
                    load(levelInfo.Where,
                            getSingleLevel(levelInfo.Where),
                            Level.WHERE.LEVEL_DESTINATION,
                            OrderModel.VIEW_TYPE.TOUR,
                            order);
                }
            }
            catch (final Exception e)
            {
                Logger.get().e("UIListItem", "UIListItem()", e);
                // The error is logged, then rethrown wrapped in a plain Exception, so callers see
                // the original as the cause.
                throw new Exception(e);
            }
        }

        private void load(final Level.WHERE levelView, final Level.WHERE levelProcess,
                          final Level.WHERE levelNavigation, final OrderModel.VIEW_TYPE type,
                          final OrderModel order)
        {
            LevelProcess = levelProcess;
            LevelView = levelView;
            LevelNavigation = levelNavigation;
            Type = type;
            Model = order;
        }

        /**
         * Maps a list level to its single-element level, e.g. LEVEL_DESTINATIONS to
         * LEVEL_DESTINATION; both order and shipment lists map to LEVEL_SHIPMENT.
         */
        private Level.WHERE getSingleLevel(final Level.WHERE level)
                throws Exception
        {
            switch (level)
            {
                case LEVEL_TOURS:
                    return Level.WHERE.LEVEL_TOUR;
                case LEVEL_DESTINATIONS:
                    return Level.WHERE.LEVEL_DESTINATION;
                case LEVEL_ORDERS:
                case LEVEL_SHIPMENTS:
                    return Level.WHERE.LEVEL_SHIPMENT;
                default:
                    throw new Exception("no enum element found");
            }
        }
    }
}
