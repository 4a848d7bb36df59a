/*
 * Keeps an in-memory tree of tour, destination and shipment models and turns a requested list or
 * detail level into a view container for the UI. loadAllTours fills the three maps together. It
 * runs on a queued executor before every getData call, but only rebuilds the tree after resetModel
 * has emptied it. Callers pass a Level.Info, a level kind plus a portal id. getActivePath resolves
 * it to a tour, destination and shipment, and getNextLevel and the action-specific helpers pick
 * the level shown after a step. Before any list is built, getData lets closeLevel offer an active
 * branch without open children, so that branch is closed formally first.
 */
package de.belmeza.yellowfleetapp.workflows.model;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import de.belmeza.yellowfleetapp.app.YellowFleetApp;
import de.belmeza.yellowfleetapp.async.ChainableFuture;
import de.belmeza.yellowfleetapp.async.QueuedExecutor;
import de.belmeza.yellowfleetapp.configuration.ConfigurationManager;
import de.belmeza.yellowfleetapp.logger.Logger;
import de.belmeza.yellowfleetapp.workflows.database.Tour;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.Objects;
import java.util.TreeMap;

@SuppressWarnings({"unused"})
public class ToursModel implements IToursModel
{
    private static    final String TAG = "ToursModel";
    public static final String ACTION_TOUR_REFRESH = "tour_refresh";
    public static final String ACTION_ORDER_DELETE_DONE = "order_delete_done";
    // Divides the header and body of a description; see splitDescription.
    public static final String TITLE_SEPARATOR = "----~~~~";
    public static final String ORDER_DESC_LINES_KEY = "order_desc_lines_key";

    // Tours by portal id; the TreeMap keeps them in ascending id order, which is the order
    // closeLevel and getActivePath scan them in. Every value is cast to TourModel elsewhere, so
    // only tour models may be put here.
    private final NavigableMap<Long, OrderModel> mTourModels = new TreeMap<>();
    // Destination portal id to owning tour portal id, used by getNextLevel to step back from a
    // destination to its tour's destination list.
    private final Map<Long, Long> mDestinationToTour = new HashMap<>();
    // Shipment portal id to owning destination portal id, used by getNextLevel to step back from a
    // shipment to its destination's shipment list.
    private final Map<Long, Long> mShipmentToDestination = new HashMap<>();
    private final Context mContext;

    // Tour, destination and shipment that getActivePath resolves for one Level.Info; a member
    // stays null when the level does not reach that depth or the id is not found.
    public static class ActivePath
    {
        TourModel Tour = null;
        DestinationModel Destination = null;
        ShipmentModel Shipment = null;
    }

    // Result of a parent's canOpenChildStates, handed to UIData with each child list; lists
    // without a parent always use ALL.
    public enum CHILD_SET_STATE
    {
        ALL, NONE, ONLY_FIRST
    }

    public ToursModel()
    {
        // The application context is handed to every TourModel and UIData this model creates.
        mContext = YellowFleetApp.getAppContext();
    }

    public void loadAllTours() throws Exception
    {
        Logger.get().d(TAG, "loadAllTours()");
        // The tree is loaded once: a non-empty tour map counts as current, so callers must call
        // resetModel to force a reload from TourFactory.
        if (!mTourModels.isEmpty())
            return;

        resetModel();

        // Results are collected in local maps and copied into the fields only after the loop
        // finishes, so an exception from a TourModel leaves the fields empty rather than half
        // filled.
        NavigableMap<Long, OrderModel> tour_map = new TreeMap<>();
        Map<Long, Long> dest2tour_map = new HashMap<>();
        Map<Long, Long> shipm2dest_map = new HashMap<>();

        for (Tour item : TourFactory.getInstance().getAllTours().values())
        {
            // Tours still in the created state and tours without destinations are never shown and
            // get no index entries.
            if (item.State == (OrderModel.ORDER_STATE.STATUS_CREATED.toDB()) || item.DestinationsMap.isEmpty())
                continue;

            TourModel model = new TourModel(mContext, item);

            // Indexes each destination and each of its shipments by portal id, so a step back can
            // find the parent without walking the tree.
            for (OrderModel dest : model.mOrders.values())
            {
                dest2tour_map.put(dest.mPortalId, model.mPortalId);

                for (OrderModel ship : dest.mOrders.values())
                    shipm2dest_map.put(ship.mPortalId, dest.mPortalId);
            }

            tour_map.put(model.getPortalId(), model);
        }

        mDestinationToTour.putAll(dest2tour_map);
        mShipmentToDestination.putAll(shipm2dest_map);
        mTourModels.putAll(tour_map);
    }

    public void applyModelChanges(@NonNull List<PResponse.Data> data_items)
    {
        if (Logger.get().isEnabled())
            Logger.get().d(TAG, "applyModelChanges()");

        for (PResponse.Data item : data_items)
        {
            // Resolves the item's level and id against the loaded tree; an unknown id gives a null
            // model and the item is skipped below, as is any item not flagged ApplyChanges.
            ActivePath active_path = getActivePath(new Level.Info(item.Level, item.ID));
            OrderModel model = getElement(item.Level, active_path);

            if (item.ApplyChanges && model != null)
            {
                switch (item.what)
                {
                    case State:
                        model.applyStateChanges(item.OrderState, item.StateLabel);
                        break;
                    case Workflow:
                        model.applyWorkFlowChanges(item.WorkFlowStep, item.WorkFlowLastStep, item.StateLabel);
                        break;
                    default:
                        break;
                }
            }
        }
    }

    // Updates the model from a server response and picks the level to show next. A delete goes
    // through getLevelAfterDeleteElement, an open-child action through getLevelForOpenChildAction,
    // and everything else through getNextLevel. Any exception while doing so is returned as a
    // failed future instead of being thrown.
    @Override
    public ChainableFuture<ToursDataContainer> getViewContainerAfterProcessing(@NonNull Level.Info what_level, @Nullable PResponse response_data)
    {
        // Update Modelldaten
        if (response_data == null)
        {
            // Without a response the cached tree is discarded, so loadData rebuilds it and shows
            // the same level again with no activator.
            resetModel();
            return loadData(what_level, 0, true);
        }

        Level.Info level;

        try
        {
            // State changes are applied before the level is chosen, because the level helpers read
            // hasOpenChilds from the updated models.
            if (response_data.StateData != null)
                applyModelChanges(response_data.StateData);

            switch (response_data.Action)
            {
                case AC_SET_DELETE:
                    level = getLevelAfterDeleteElement(what_level);
                    break;
                case AC_GO_TO_CHILD:
                    level = getLevelForOpenChildAction(what_level);
                    break;
                default:
                    level = getNextLevel(what_level);
                    break;
            }
        }
        catch (Exception e)
        {
            return ChainableFuture.failedFuture(e);
        }

        return loadData(level, 0, true);
    }

    @Override
    public ChainableFuture<ToursDataContainer> getViewContainerForNextStep(@NonNull Level.Info what_level)
    {
        if (Logger.get().isEnabled())
            Logger.get().d(TAG, "getViewContainer()");

        return loadData(getNextLevel(what_level), 0, true);
    }

    // Reloads the given level itself; activator_id and child_clicked are passed through unchanged
    // to UIData.
    @Override
    public ChainableFuture<ToursDataContainer> getViewContainerForThisStep(@NonNull Level.Info what_level, long activator_id, boolean child_clicked)
    {
        if (Logger.get().isEnabled())
            Logger.get().d(TAG, "getViewContainer()");

        return loadData(what_level, activator_id, child_clicked);
    }

    // Clears all three maps together so the next loadAllTours sees an empty tour map and rebuilds
    // every index.
    public void resetModel()
    {
        mTourModels.clear();
        mDestinationToTour.clear();
        mShipmentToDestination.clear();
    }

    private ChainableFuture<ToursDataContainer> loadData(@NonNull Level.Info level_info, long activator_id, boolean child_clicked)
    {
        // loadAllTours runs on the shared queued executor and getData is chained after it, so the
        // maps are filled before the view is built.
        return ChainableFuture.runAsync(this::loadAllTours, QueuedExecutor.Pool.instance().byName("AG.common"))
                .thenApplyAsync(v -> getData(level_info, activator_id, child_clicked, false));
    }

    // Builds the view container for a level; closing_level is true only when closeLevel calls back
    // here to show a finished branch as a single item.
    private ToursDataContainer getData(@NonNull Level.Info level_info, long activator_id, boolean child_clicked, boolean closing_level) throws Exception
    {
        Logger logger = Logger.get();
        if (logger.isEnabled()) logger.d(TAG, "getData()");

        // Um Model-Änderungen korrekt verarbeiten zu können ist es notwendig die Zweige "formal"
        // korrekt zu schließen !!!
        ToursDataContainer container = null;
        ActivePath active_path = getActivePath(level_info);
        switch (level_info.Where)
        {
            case LEVEL_TOURS:
            case LEVEL_ORDERS:
            case LEVEL_DESTINATIONS:
            case LEVEL_SHIPMENTS:
                // A finished branch takes priority over any list: if an active tour or destination
                // has no open children, its single item is returned instead of the requested list.
                container = closeLevel();
                if (container != null) return container;

                NavigableMap<Long, OrderModel> map = null;
                OrderModel parent = null;

                switch (level_info.Where)
                {
                    case LEVEL_ORDERS:
                    case LEVEL_TOURS:
                        // Tour and order lists both show every loaded tour.
                        map = mTourModels;
                        break;
                    case LEVEL_DESTINATIONS:
                        if (active_path.Tour != null)
                        {
                            map = active_path.Tour.getSortedOrders();
                            parent = active_path.Tour;
                        }
                        break;
                    case LEVEL_SHIPMENTS:
                        if (active_path.Destination != null)
                        {
                            map = active_path.Destination.getSortedOrders();
                            parent = active_path.Destination;
                        }
                        break;
                }

                // A destination or shipment list whose parent id is not in the tree leaves map
                // null and fails here.
                if (map == null)
                    throw new Exception("no models found");

                // Lists without a parent let every child be opened and get an empty header
                // description.
                CHILD_SET_STATE state = (parent != null ? parent.canOpenChildStates() : CHILD_SET_STATE.ALL);

                return new UIData(mContext, level_info, child_clicked, active_path).getListWIthItems(
                        map,
                        activator_id,
                        state,
                        parent == null ? "" : parent.mDescription);

            case LEVEL_TOUR:
            case LEVEL_DESTINATION:
            case LEVEL_SHIPMENT:
                // requireNonNull turns an id that is not in the tree into an exception instead of
                // a null item.
                return new UIData(mContext, level_info, child_clicked, active_path).getSingleItem(
                        Objects.requireNonNull(getElement(level_info.Where, active_path)),
                        closing_level);

            default:
                throw new Exception(" no item for requested level");
        }
    }

    // Maps a level to the one shown after it, keeping the id unless a parent must be looked up.
    // Example: LEVEL_DESTINATION with id 42 whose index entry is tour 7 gives LEVEL_DESTINATIONS
    // with id 7; with no entry the id becomes 0.
    private Level.Info getNextLevel(@NonNull Level.Info current_level)
    {
        switch (current_level.Where)
        {
            case LEVEL_TOURS:
                // Id 0 means no tour is selected, so the tour list is shown again rather than a
                // destination list.
                if (current_level.ID == 0)
                    return new Level.Info(Level.WHERE.LEVEL_TOURS, current_level.ID);
                else
                    return new Level.Info(Level.WHERE.LEVEL_DESTINATIONS, current_level.ID);
            case LEVEL_ORDERS:
                return new Level.Info(Level.WHERE.LEVEL_SHIPMENT, current_level.ID);
            case LEVEL_TOUR:
                return new Level.Info(Level.WHERE.LEVEL_TOURS, current_level.ID);
            case LEVEL_DESTINATIONS:
                return new Level.Info(Level.WHERE.LEVEL_SHIPMENTS, current_level.ID);
            case LEVEL_DESTINATION:
                long tourid = mDestinationToTour.containsKey(current_level.ID) ? mDestinationToTour.get(current_level.ID) : 0;
                return new Level.Info(Level.WHERE.LEVEL_DESTINATIONS, tourid);
            case LEVEL_SHIPMENT:
                TourModel parent = getActivePath(current_level).Tour;
                // In forced order view, or when the parent tour counts as an order, a shipment
                // returns to the tour list instead of its destination's shipments.
                if (UIData.isOrder(parent) || ConfigurationManager.Order.getForceOrderView())
                    return new Level.Info(Level.WHERE.LEVEL_TOURS, current_level.ID);
                else
                {
                    long destid = mShipmentToDestination.containsKey(current_level.ID) ? mShipmentToDestination.get(current_level.ID) : 0;
                    return new Level.Info(Level.WHERE.LEVEL_SHIPMENTS, destid);
                }
            case LEVEL_SHIPMENTS:
                return new Level.Info(Level.WHERE.LEVEL_SHIPMENT, current_level.ID);
            default:
                throw new IllegalArgumentException("there is not such a level");
        }
    }

    // While the model still has open children, a tour opens its destination list and a destination
    // opens its shipment list, each keyed by the model's own id. Otherwise the action behaves like
    // a normal next step. A shipment with open children is rejected with an exception.
    private Level.Info getLevelForOpenChildAction(@NonNull Level.Info current_level) throws Exception
    {
        Level.Info level_for_child_action;
        ActivePath active_path = getActivePath(current_level);
        OrderModel model = getElement(current_level.Where, active_path);

        if (model == null)
            throw new Exception(String.format("no model found - info: %s", current_level.toString()));

        // Wenn es keine offenen Kinder gibt, zur nächsten Ebene wechseln
        if (!model.hasOpenChilds())
            level_for_child_action = getNextLevel(current_level);
        else
        {
            switch (current_level.Where)
            {
                case LEVEL_TOUR:
                    level_for_child_action = new Level.Info(Level.WHERE.LEVEL_DESTINATIONS, current_level.ID);
                    break;
                case LEVEL_DESTINATION:
                    level_for_child_action = new Level.Info(Level.WHERE.LEVEL_SHIPMENTS, current_level.ID);
                    break;
                case LEVEL_SHIPMENT:
                default:
                    throw new Exception("level not implemented");
            }
        }

        return level_for_child_action;
    }

    // Chooses the level after a delete, stepping back to the nearest list that still has open
    // entries. Example in tour view: deleting a shipment whose destination has no open children
    // left goes to its tour's destination list; otherwise the view stays on that destination's
    // shipment list.
    public Level.Info getLevelAfterDeleteElement(@NonNull Level.Info current_level)
    {
        Logger logger = Logger.get();
        if (logger.isEnabled()) logger.d(TAG, "setLevelAfterDeleteElement()");

        Level.Info level_after_delete = new Level.Info();
        ActivePath active_path = getActivePath(current_level);

        switch (current_level.Where)
        {
            case LEVEL_TOUR:
                level_after_delete.Where = Level.WHERE.LEVEL_TOURS;
                level_after_delete.ID = 0; // will not needed here
                break;
            case LEVEL_DESTINATION:
                // Auftragsansicht?
                if (ConfigurationManager.Order.getForceOrderView())
                {
                    level_after_delete.Where = Level.WHERE.LEVEL_TOURS;
                    level_after_delete.ID = 0;
                }
                else // Tourenansicht
                {
                    // offene Kinder aber keine offene Destinationen -> eine Ebene zurück !
                    // hier würde also geschlossene Destination und Tour korrekt genug sein
                    if (active_path.Tour != null && !active_path.Tour.hasOpenChilds())
                    {
                        level_after_delete.Where = Level.WHERE.LEVEL_TOURS;
                        level_after_delete.ID = 0;
                    }
                    else
                    {
                        level_after_delete.Where = Level.WHERE.LEVEL_DESTINATIONS;
                        level_after_delete.ID = active_path.Tour.mPortalId;
                    }
                }

                break;

            case LEVEL_SHIPMENT:
                // Auftragsansicht?
                if (ConfigurationManager.Order.getForceOrderView())
                {
                    level_after_delete.Where = Level.WHERE.LEVEL_TOURS;
                    level_after_delete.ID = 0;
                }
                else // Tourenansicht
                {
                    // offene Kinder aber keine offene Destinationen -> keine Ebene zurück !
                    // hier würde also geschlossene Destination und Tour korrekt genug sein
                    // aber Kind der Destination löschen
                    if (active_path.Destination != null && !active_path.Destination.hasOpenChilds())
                    {
                        level_after_delete.Where = Level.WHERE.LEVEL_DESTINATIONS;
                        level_after_delete.ID = active_path.Tour.mPortalId;
                    }
                    else
                    {
                        level_after_delete.Where = Level.WHERE.LEVEL_SHIPMENTS;
                        level_after_delete.ID = active_path.Destination.mPortalId;
                    }
                }
                break;
            // Any other level returns the Level.Info as created by its no-argument constructor.
            default:
                break;
        }

        return level_after_delete;
    }

    // Resolves a level by searching the loaded tree, not the index maps. For list levels the id is
    // the parent's id: LEVEL_DESTINATIONS carries a tour id and LEVEL_SHIPMENTS a destination id.
    // Destination and shipment lookups walk the tours in ascending id order and stop at the first
    // match.
    public ActivePath getActivePath(@NonNull Level.Info level_info)
    {
        ActivePath active_path = new ActivePath();

        switch (level_info.Where)
        {
            // Unknown levels resolve to an empty path, like the top-level lists.
            default:
            case LEVEL_TOURS:
            case LEVEL_ORDERS:
                break;
            case LEVEL_TOUR:
            case LEVEL_DESTINATIONS:
                active_path.Tour = (TourModel) mTourModels.get(level_info.ID);
                break;
            case LEVEL_DESTINATION:
            case LEVEL_SHIPMENTS:
                for (OrderModel order : mTourModels.values())
                {
                    TourModel tour = (TourModel) order;
                    if (tour.mOrders.containsKey(level_info.ID))
                    {
                        active_path.Tour = tour;
                        active_path.Destination = (DestinationModel) tour.mOrders.get(level_info.ID);
                        break;
                    }
                }
                break;
            case LEVEL_SHIPMENT:
                for (OrderModel order : mTourModels.values())
                {
                    TourModel tour = (TourModel) order;
                    for (OrderModel order_dest : tour.mOrders.values())
                    {
                        DestinationModel dest = (DestinationModel) order_dest;
                        if (dest.mOrders.containsKey(level_info.ID))
                        {
                            active_path.Tour = tour;
                            active_path.Destination = dest;
                            active_path.Shipment = (ShipmentModel) dest.mOrders.get(level_info.ID);
                            return active_path;
                        }
                    }
                }
                break;
        }

        return active_path;
    }

    // Returns the path member for the level's depth; each list level maps to the same member as
    // its single-item level, so the result is null unless getActivePath filled that depth.
    private OrderModel getElement(@NonNull Level.WHERE where, @NonNull ActivePath active_path)
    {
        switch (where)
        {
            case LEVEL_TOUR:
            case LEVEL_ORDERS:
            case LEVEL_TOURS:
                return active_path.Tour;
            case LEVEL_DESTINATION:
            case LEVEL_DESTINATIONS:
                return active_path.Destination;
            case LEVEL_SHIPMENT:
            case LEVEL_SHIPMENTS:
                return active_path.Shipment;
            default:
                return null;
        }
    }

    // Scans active tours in ascending id order. In each, it returns as a closing single item the
    // first active destination that has shipments but no open ones, else the tour itself if it has
    // no open children. It returns null when nothing needs closing. The recursion ends because
    // getData only calls back here for list levels.
    @Nullable
    private ToursDataContainer closeLevel() throws Exception
    {
        for (OrderModel order : mTourModels.values())
        {
            TourModel tour = (TourModel) order;
            if (!tour.isActive())
                continue;

            for (OrderModel order_dest : tour.mOrders.values())
            {
                DestinationModel dest = (DestinationModel) order_dest;
                if (dest.isActive() && !dest.hasOpenChilds() && !dest.mOrders.isEmpty())
                    return getData(new Level.Info(Level.WHERE.LEVEL_DESTINATION, dest.mPortalId), 0, true, true);
            }

            if (!tour.hasOpenChilds())
                return getData(new Level.Info(Level.WHERE.LEVEL_TOUR, tour.mPortalId), 0, true, true);
        }

        return null;
    }

    // Splits a description at the first TITLE_SEPARATOR and returns the trimmed part asked for.
    // Example: "Tour A----~~~~ Stop 3 " gives "Tour A" with header_only and "Stop 3" without. Text
    // without a separator comes back unchanged and untrimmed, and null gives an empty string. The
    // separator is used as a regex but has no special characters.
    public static String splitDescription(String desc, boolean header_only)
    {
        if (desc == null)
            return "";

        String[] tokens = desc.split(TITLE_SEPARATOR, 2);
        if (tokens.length == 1)
            return desc;

        String ret = header_only ? tokens[0] : tokens[1];
        return ret.trim();
    }
}
