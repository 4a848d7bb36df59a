/*
 * Holds the display state of one order record and builds the view data for it, including the list
 * of states a user may choose next. load() copies the fields of the wrapped Order into member
 * fields, so it must run before getViewData or any other reader. Child models sit in mOrders and
 * are read by the start and end time, shipment and open-child checks. When mWorkFlow is -1 the
 * choices come from the status table, filtered by level and relation. Otherwise they come from the
 * workflow graph at the current step, where condition nodes are resolved by a trailer check or by
 * the state of the children.
 */
package de.belmeza.yellowfleetapp.workflows.model;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import de.belmeza.yellowfleetapp.activities.R;
import de.belmeza.yellowfleetapp.app.YellowFleetApp;
import de.belmeza.yellowfleetapp.database.CustomDialogTable;
import de.belmeza.yellowfleetapp.database.DestinationTable;
import de.belmeza.yellowfleetapp.database.OrderStatusTable;
import de.belmeza.yellowfleetapp.database.OrderTable;
import de.belmeza.yellowfleetapp.logger.Logger;
import de.belmeza.yellowfleetapp.provider.OrderProvider;
import de.belmeza.yellowfleetapp.workflows.database.Destination;
import de.belmeza.yellowfleetapp.workflows.database.Order;
import de.belmeza.yellowfleetapp.workflows.database.Shipment;
import de.belmeza.yellowfleetapp.workflows.database.WorkFlows;
import de.belmeza.yellowfleetapp.workflows.helper.Utils;
import de.belmeza.yellowfleetapp.workflows.uidata.State;
import de.belmeza.yellowfleetapp.workflows.uidata.ViewData;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.Objects;
import java.util.TreeMap;

import org.json.JSONException;

public abstract class OrderModel
{
    private static final String TAG = "OrderModel";

    /**
     * Type codes for status entries; the rest of this class does not read them.
     */
    public static final short STATUS_TYPE_STATUS     = 10;
    public static final short STATUS_TYPE_NAVIGATION = 20;
    public static final short STATUS_TYPE_UPDATE     = 30;
    public static final short STATUS_TYPE_FINAL      = 40;

    /**
     * Set from the order by load(); the empty array keeps length checks working before then.
     */
    protected OrderTable.InventoryLink[] mInventories = new OrderTable.InventoryLink[0];
    protected ArrayList<String> mFiles;
    protected CustomDialogTable[] mDialogs = new CustomDialogTable[0];

    /**
     * Direct child models, ordered by key; start and end times, shipments and open-child checks
     * read them.
     */
    protected NavigableMap<Long, OrderModel> mOrders = new TreeMap<>();

    protected long mReference;
    protected long mWorkFlow;
    protected long mPortalId;
    protected int mWorkFlowStep;
    /**
     * Previous workflow step, or -1 if there is none; canOpenChildStates falls back to it when the
     * current step's node has no open-children action.
     */
    private int mWorkFlowLastStep;

    private int mSortOrder;

    protected String mNumber;
    protected String mDescription;
    protected String mStatusText;

    /**
     * Set by load() from the stored integer code, and replaced later by applyStateChanges.
     */
    private OrderModel.ORDER_STATE mOrderState;

    protected Context mContext;
    /**
     * Source record; subclasses cast it to Shipment or Destination to read type-specific fields.
     */
    protected final Order mOrder;

    public enum VIEW_TYPE
    {
        ORDER, TOUR
    }

    /**
     * Each constant carries the integer code stored in the database; fromDB and toDB convert
     * between the two.
     */
    public enum ORDER_STATE
    {
        STATUS_CREATED(5),
        STATUS_NEW(10),
        STATUS_READ(20),
        STATUS_CUSTOM(30),
        STATUS_ACTIVE(40),
        STATUS_CANCELED(50),
        STATUS_COMPLETED(60);

        private final int item;
        ORDER_STATE(int item)
        {
            this.item = item;
        }

        /**
         * Searches the constants one by one, so fromDB(40) returns STATUS_ACTIVE. A code with no
         * matching constant throws IllegalArgumentException, which load() passes on to its caller.
         */
        public static ORDER_STATE fromDB(int s)
        {
            for (ORDER_STATE st : ORDER_STATE.values())
                if (st.item == s)
                    return st;

            throw new IllegalArgumentException("there is not such a state in enum - ORDER_STATE");
        }

        public int toDB()
        {
            return this.item;
        }
    }


    public OrderModel(Context context, Order order)
    {
        this.mContext = context;
        this.mOrder = order;
    }

    /**
     * Fills a new ViewData from the fields set by load(). States are computed only when
     * activeItemUniqueId equals this portal id; otherwise the list stays empty. The workflow's
     * system read actions are added in every case. With onlyDeletable set, the close button is
     * hidden and only states that have a delete action are offered.
     */
    public ViewData getViewData(VIEW_TYPE detailType,
                                boolean hasChilds,
                                boolean hasNavigationChilds,
                                long activeItemUniqueId,
                                Level.WHERE transitionLevel,
                                Level.WHERE mapLevel,
                                boolean onlyDeletable) throws Exception
    {
        ViewData template = new ViewData();
        template.PortalId = mPortalId;
        template.Number = mNumber;
        template.StatesText = mStatusText;
        template.OrderState = mOrderState;
        template.ViewType = detailType;
        template.ShipmentDetails = false;
        template.ViewLevel = transitionLevel;
        template.ProcessLevel = mapLevel;
        template.HasInventories = mInventories.length > 0;
        template.Inventories = mOrder.Inventories;
        template.HasAttachments = mFiles.size() > 0;
        template.Attachments = mFiles;
        template.ShowStatesCloseButton = !onlyDeletable;
        template.ShowStatePanel = activeItemUniqueId == mPortalId;
        // IsCompleted is simply the inverse of the caller's hasNavigationChilds flag.
        template.IsCompleted = !hasNavigationChilds;
        template.HasChilds = hasChilds;
        template.StartTime = getStartTime();
        template.EndTime = getEndTime();

        template.States = new ArrayList<>();
        if (template.ShowStatePanel)
        {
            template.States = getStates(detailType, onlyDeletable);
        }
        template.SysReadActions = getSysStateRead();

        return template;
    }

    /**
     * Looks only at direct children: one child that is neither canceled nor completed makes this
     * true, and an empty mOrders gives false.
     */
    public boolean hasOpenChilds()
    {
        for (Map.Entry<Long, OrderModel> entryChild: mOrders.entrySet())
        {
            ORDER_STATE orderState = entryChild.getValue().getOrderState();
            if (orderState != ORDER_STATE.STATUS_CANCELED && orderState != ORDER_STATE.STATUS_COMPLETED)
            {
                return true;
            }
        }
        return false;
    }

    public long getPortalId()
    {
        return mPortalId;
    }

    public OrderModel.ORDER_STATE getStatus()
    {
        return mOrderState;
    }

    public void applyStateChanges(final ORDER_STATE state, String text)
    {
        this.mOrderState = state;
        this.mStatusText = text;
    }

    /**
     * An empty text keeps the current status text, so a step change need not replace the label.
     */
    public void applyWorkFlowChanges(final int workflowStep, final int workflowLastStep, final String text)
    {
        this.mWorkFlowStep = workflowStep;
        this.mWorkFlowLastStep = workflowLastStep;
        if (!text.equals("")) this.mStatusText = text;
    }

    public boolean isActive()
    {
        return mOrderState != OrderModel.ORDER_STATE.STATUS_CANCELED && mOrderState != OrderModel.ORDER_STATE.STATUS_COMPLETED;
    }

    /**
     * Decides which child items may have their state set. No workflow, an unknown workflow id or
     * FREE mode gives ALL. Without a current step, a non-FREE workflow gives NONE. If the node of
     * the current step has an open-children action the result is ONLY_FIRST. Failing that, the
     * last step's node is checked the same way, and NONE remains.
     */
    public ToursModel.CHILD_SET_STATE canOpenChildStates() throws JSONException
    {
        if (mWorkFlow == -1) return ToursModel.CHILD_SET_STATE.ALL;

        WorkFlowModel workFlowModel = WorkFlows.get(mWorkFlow);
        if (workFlowModel == null) return ToursModel.CHILD_SET_STATE.ALL;

        if (mWorkFlowStep == -1)
        {
            return workFlowModel.getMode() == WorkFlowModel.WOKFLOW_MODE.FREE ? ToursModel.CHILD_SET_STATE.ALL : ToursModel.CHILD_SET_STATE.NONE;
        }

        if (workFlowModel.getMode() == WorkFlowModel.WOKFLOW_MODE.FREE) return ToursModel.CHILD_SET_STATE.ALL;

        NodeModel node = workFlowModel.getStateModel(mWorkFlowStep);
        if (node.hasOpenChildsAction()) return ToursModel.CHILD_SET_STATE.ONLY_FIRST;
        if (mWorkFlowLastStep == -1) return ToursModel.CHILD_SET_STATE.NONE;
        node = workFlowModel.getStateModel(mWorkFlowLastStep);
        if (node.hasOpenChildsAction()) return ToursModel.CHILD_SET_STATE.ONLY_FIRST;

        return ToursModel.CHILD_SET_STATE.NONE;
    }

    /**
     * A shipment returns its own delivery-from time. Any other model takes the earliest non-zero
     * delivery-from time of its active shipments from getShipments, or 0 if there is none; for
     * times 300, 0 and 100, the result is 100.
     */
    public long getStartTime()
    {
        if (this instanceof ShipmentModel) return ((Shipment) this.mOrder).ShipmentDeliveryDateFrom;

        Map<Long, OrderModel> shipments = getShipments();
        List<Long> times = new ArrayList<>();
        for (OrderModel orderModel : shipments.values())
        {
            ShipmentModel shipmentModel = (ShipmentModel) orderModel;
            Shipment shipment = (Shipment) shipmentModel.mOrder;
            if (shipment.ShipmentDeliveryDateFrom == 0) continue;
            if (!shipmentModel.isActive()) continue;
            times.add(shipment.ShipmentDeliveryDateFrom);
        }
        if (times.size() == 0) return 0;

        Collections.sort(times);
        return times.get(0);
    }

    /**
     * Mirrors getStartTime but takes the latest non-zero delivery-to time: the list is sorted,
     * reversed, and its first entry is read. For times 300, 0 and 100, the result is 300.
     */
    public long getEndTime()
    {
        if (this instanceof ShipmentModel) return ((Shipment) this.mOrder).ShipmentDeliveryDateTo;

        Map<Long, OrderModel> shipments = getShipments();
        List<Long> times = new ArrayList<>();
        for (OrderModel orderModel : shipments.values())
        {
            ShipmentModel shipmentModel = (ShipmentModel) orderModel;
            Shipment shipment = (Shipment) shipmentModel.mOrder;
            if (shipment.ShipmentDeliveryDateTo == 0) continue;
            if (!shipmentModel.isActive()) continue;
            times.add(shipment.ShipmentDeliveryDateTo);
        }
        if (times.size() == 0) return 0;

        Collections.sort(times);
        Collections.reverse(times);
        return times.get(0);
    }

    /**
     * A tour collects its grandchildren keyed by their portal id, so a portal id that appears
     * twice is kept once. A destination returns its own mOrders map rather than a copy, and any
     * other type gets an empty map. The callers cast every value to ShipmentModel.
     */
    public Map<Long, OrderModel> getShipments()
    {
        Map<Long, OrderModel> orderModels = new TreeMap<>();

        if (this instanceof TourModel)
        {
            for (OrderModel destinationModel : mOrders.values())
            {
                for (OrderModel shipmentModel : destinationModel.mOrders.values())
                {
                    orderModels.put(shipmentModel.mPortalId, shipmentModel);
                }
            }
        }
        else if (this instanceof DestinationModel)
        {
            orderModels = mOrders;
        }
        return orderModels;
    }

    /**
     * Re-keys the children by their mSortOrder field so that iteration follows that order.
     */
    protected NavigableMap<Long, OrderModel> getSortedOrders()
    {
        NavigableMap<Long, OrderModel> sortedOrders = new TreeMap<>();
        for (OrderModel orderModel : mOrders.values())
        {
            sortedOrders.put((long) orderModel.mSortOrder, orderModel);
        }
        // duplicate sort orders would drop entries, so fall back to the unsorted map
        return sortedOrders.size() != mOrders.size() ? mOrders : sortedOrders;
    }

    protected OrderModel.ORDER_STATE getOrderState()
    {
        return mOrderState;
    }

    /**
     * Copies the record fields into the model. A state text that is empty or the literal "null" is
     * shown as the unread string resource. An unknown state code throws from ORDER_STATE.fromDB.
     */
    protected void load() throws Exception
    {
        mNumber = mOrder.Number;
        mPortalId = mOrder.PortalId;
        mDescription = mOrder.Description;
        mOrderState = ORDER_STATE.fromDB(mOrder.State);
        mStatusText = (mOrder.StateText.equals("null") || mOrder.StateText.isEmpty())
                ? mContext.getString(R.string.unread)
                : mOrder.StateText;
        mInventories = mOrder.Inventories;
        mFiles = mOrder.Files;
        mReference = mOrder.Reference;
        mWorkFlow = mOrder.WorkFlow;
        mWorkFlowStep = mOrder.WorkFlowStep;
        mWorkFlowLastStep = mOrder.WorkFlowLastStep;
        mSortOrder = mOrder.SortOrder;
        mDialogs = mOrder.Dialogs;
    }

    /**
     * Returns the actions of the workflow's SYS_READ system node, or null when the workflow or
     * that node is missing.
     */
    private Map<Node.ACTION, List<Node.ActionContainer>> getSysStateRead() throws JSONException
    {
        WorkFlowModel workFlowModel = WorkFlows.get(mWorkFlow);
        if (workFlowModel == null) return null;

        NodeModel node = workFlowModel.getSysStateForType(Node.TYPE.SYS_READ);
        if (node == null) return null;
        return node.getActions();
    }

    /**
     * Without a workflow, the node level is taken from the concrete subclass (SIMPLE for any other
     * type) and the status table is read. With a workflow, the graph is followed from the current
     * step.
     */
    private List<State> getStates(VIEW_TYPE viewType, boolean onlyDeletable) throws Exception
    {
        if (mWorkFlow == -1)
        {
            Node.LEVEL level = Node.LEVEL.SIMPLE;
            if (this instanceof TourModel)
                level = Node.LEVEL.TOUR;
            else if (this instanceof DestinationModel)
                level = Node.LEVEL.DESTINATION;
            else if (this instanceof ShipmentModel)
                level = Node.LEVEL.SHIPMENT;

            return getStateData(viewType, level, onlyDeletable);
        }
        else
        {
            return getWorkFlowStates();
        }
    }


    /**
     * Queries the destination table row whose portalid equals this model's portal id. It copies
     * the current and last workflow step and the trailer check state, so conditions are judged on
     * stored values. An exception is logged and not passed on.
     */
    private void refreshWorkflowProcessData()
    {
        try (Cursor cursor = YellowFleetApp.getAppContext().getContentResolver().query(Objects.requireNonNull(Level.WHERE.LEVEL_DESTINATION.getUri()),
                null,
                " portalid = ? ",
                new String[]{String.valueOf(mPortalId)}, null))
        {
            if (cursor != null && cursor.moveToFirst())
            {
                DestinationTable destinationTable = DestinationTable.getItem(cursor);
                mWorkFlowStep = destinationTable.WorkFlowStep;
                mWorkFlowLastStep = destinationTable.WorkFlowLastStep;
                ((Destination) this.mOrder).TrailerCheckState = destinationTable.TrailerCheckState;
            }
        }
        catch (Exception e)
        {
            Logger.get().e(TAG, "refreshWorkflowProcessData()", e);
        }
    }

    /**
     * For each link group of the current step, only DEFAULT-linked nodes are used, and a group
     * without DEFAULT links cuts the result to a single delete state. Plain nodes are filed under
     * their group key. Condition nodes are replaced by what executeCondition selects for their own
     * outgoing links, filed under those sub-keys. All lists are then joined in ascending key
     * order.
     */
    private List<State> getWorkFlowStates() throws Exception
    {
        // reload workflow steps and trailer check state from the database
        refreshWorkflowProcessData();

        List<NodeModel> workflowStepNodes = new ArrayList<>();
        WorkFlowModel workFlowModel = WorkFlows.get(mWorkFlow);

        if (workFlowModel == null) return createStates(workflowStepNodes);

        Map<Integer, Map<WorkFlowModel.LINK_TYPE, List<NodeModel>>> links = workFlowModel.getStatesFromStep(mWorkFlowStep);
        // An unknown workflow or a step with no links gives only the delete state, through
        // createStates on an empty list.
        if (links == null || links.size() <= 0) return createStates(workflowStepNodes);

        // The TreeMap orders the keys, so for keys 2 and 1 the nodes of key 1 come first in the
        // output.
        NavigableMap<Integer, List<NodeModel>> sortedLinks = new TreeMap<>();

        for (Map.Entry<Integer, Map<WorkFlowModel.LINK_TYPE, List<NodeModel>>> mapEntry : links.entrySet())
        {
            Integer key = mapEntry.getKey();
            Map<WorkFlowModel.LINK_TYPE, List<NodeModel>> entry = mapEntry.getValue();

            List<NodeModel> nodeModels = entry.get(WorkFlowModel.LINK_TYPE.DEFAULT);
            if (nodeModels == null)
                return createStates(new ArrayList<>());

            for (NodeModel nodeModel : nodeModels)
            {
                if (nodeModel == null)
                {
                    Logger.get().d(TAG, "getWorkFlowStates() - stateModel is null - workflow: " + mWorkFlow + " portalId: " + mPortalId);
                    continue;
                }

                if (nodeModel.getStateType() == Node.TYPE.CONDITION)
                {
                    Map<Integer, Map<WorkFlowModel.LINK_TYPE, List<NodeModel>>> nodes = workFlowModel.getStatesFromStep(nodeModel.getId());

                    Map<Integer, List<NodeModel>> result = executeCondition(nodes, nodeModel.getConditionType());

                    for (Map.Entry<Integer, List<NodeModel>> pairs : result.entrySet())
                    {
                        Integer subKey = pairs.getKey();
                        List<NodeModel> value = pairs.getValue();
                        Utils.getEntryFromMap(sortedLinks, subKey).addAll(value);
                    }
                }
                else
                {
                    List<NodeModel> subList = Utils.getEntryFromMap(sortedLinks, key);
                    subList.add(nodeModel);
                }
            }
        }

        for (List<NodeModel> tmpLinks : sortedLinks.values())
        {
            workflowStepNodes.addAll(tmpLinks);
        }
        return createStates(workflowStepNodes);
    }

    /**
     * Evaluates the condition once and then, for each outgoing group, keeps the nodes linked by
     * the matching link type. NONE keeps both POSITIVE and NEGATIVE links. A PENDING result
     * usually matches nothing, so the group gets a CONDITION_MESSAGE node instead.
     */
    private Map<Integer, List<NodeModel>> executeCondition(Map<Integer, Map<WorkFlowModel.LINK_TYPE, List<NodeModel>>> inputNodes, Node.CONDITION_TYPE condition)
    {
        Map<Integer, List<NodeModel>> result = new HashMap<>();
        WorkFlowModel.LINK_TYPE conditionResult;

        switch (condition)
        {
            case TRAILER_CHECK:
                conditionResult = startTrailerCheck();
                break;
            case ALL_CHILDREN_DONE:
                conditionResult = getStateConditionAllChildrenAreClosed();
                break;
            case NONE:
                conditionResult = WorkFlowModel.LINK_TYPE.NONE;
                break;
            // Any condition type not listed above throws, instead of being treated as no
            // selection.
            default: throw new IncompatibleClassChangeError();
        }

        for (Map.Entry<Integer, Map<WorkFlowModel.LINK_TYPE, List<NodeModel>>> mapEntry : inputNodes.entrySet())
        {
            Integer ID = mapEntry.getKey();
            Map<WorkFlowModel.LINK_TYPE, List<NodeModel>> entry = mapEntry.getValue();
            List<NodeModel> resultNodes = Utils.getEntryFromMap(result, ID);

            if (conditionResult == WorkFlowModel.LINK_TYPE.NONE)
            {
                if (entry.containsKey(WorkFlowModel.LINK_TYPE.POSITIVE)) resultNodes.addAll(Objects.requireNonNull(entry.get(WorkFlowModel.LINK_TYPE.POSITIVE)));
                if (entry.containsKey(WorkFlowModel.LINK_TYPE.NEGATIVE)) resultNodes.addAll(Objects.requireNonNull(entry.get(WorkFlowModel.LINK_TYPE.NEGATIVE)));
            }
            else if (entry.containsKey(conditionResult))
            {
                resultNodes.addAll(Objects.requireNonNull(entry.get(conditionResult)));
            }

            // For a trailer check on a model that is not a destination, break leaves the loop over
            // groups, so later groups get no entry at all.
            if (resultNodes.isEmpty())
            {
                if (condition == Node.CONDITION_TYPE.TRAILER_CHECK && !(this instanceof DestinationModel))
                {
                    break;
                }

                String message = "";
                switch (condition)
                {
                    case TRAILER_CHECK:
                        // The message text is only filled while the trailer check is running;
                        // otherwise the message node carries an empty string.
                        if (((Destination) this.mOrder).TrailerCheckState == DestinationTable.TRAILER_CHECK_STATE.RUNNING)
                            message = "Bitte warten, die Trailerüberprüfung ist derzeit aktiv ...";
                        break;
                }
                resultNodes.add(new NodeModel(Node.TYPE.CONDITION_MESSAGE, message));
            }
        }

        return result;
    }

    /**
     * POSITIVE when no direct child is still open, NEGATIVE when one is.
     */
    private WorkFlowModel.LINK_TYPE getStateConditionAllChildrenAreClosed()
    {
        return hasOpenChilds() ? WorkFlowModel.LINK_TYPE.NEGATIVE : WorkFlowModel.LINK_TYPE.POSITIVE;
    }

    /**
     * Maps the destination's stored trailer check state to a link type. GOOD gives POSITIVE and
     * BAD gives NEGATIVE. RUNNING and any other state give PENDING. IDLE also starts a check for
     * the destination's trailers, so building the state list can start a check.
     */
    private WorkFlowModel.LINK_TYPE startTrailerCheck()
    {
        Logger.get().d(TAG, "startTrailerCheck()");
        if (!(this instanceof DestinationModel))
        {
            Logger.get().e(TAG, "startTrailerCheck() - can not be started, it is not a destination");
            return WorkFlowModel.LINK_TYPE.NONE;
        }

        DestinationTable.TRAILER_CHECK_STATE trailerCheckState = ((Destination) this.mOrder).TrailerCheckState;

        if (trailerCheckState == DestinationTable.TRAILER_CHECK_STATE.RUNNING)
        {
            return WorkFlowModel.LINK_TYPE.PENDING;
        }
        else if (trailerCheckState == DestinationTable.TRAILER_CHECK_STATE.IDLE)
        {
            Level.Info startingPoint = new Level.Info(Level.WHERE.LEVEL_DESTINATION, mPortalId);
            TrailerCheck.start(((Destination) this.mOrder).Trailers, startingPoint);
            return WorkFlowModel.LINK_TYPE.PENDING;
        }
        else if (trailerCheckState == DestinationTable.TRAILER_CHECK_STATE.GOOD)
            return WorkFlowModel.LINK_TYPE.POSITIVE;
        else if (trailerCheckState == DestinationTable.TRAILER_CHECK_STATE.BAD)
            return WorkFlowModel.LINK_TYPE.NEGATIVE;

        return WorkFlowModel.LINK_TYPE.PENDING;
    }

    /**
     * Reads every status row and sorts it into one bucket. A row whose relation id equals this
     * portal id goes into the link bucket; a row with relation id 0 goes into the bucket for its
     * level. Rows with another relation id are dropped. Every node gets the first custom dialog,
     * if there is one.
     */
    private List<State> getStateData(VIEW_TYPE detailsType, Node.LEVEL detailLevel, boolean onlyDeletable)
    {
        List<NodeModel> shipmentNodes = new ArrayList<>();
        List<NodeModel> tourNodes = new ArrayList<>();
        List<NodeModel> destinationNodes = new ArrayList<>();
        List<NodeModel> globalNodes = new ArrayList<>();
        List<NodeModel> linkNodes = new ArrayList<>();

        Uri uri = OrderProvider.getUri(OrderProvider.CONTENT_STATUS);

        try (Cursor cursor = mContext.getContentResolver().query(uri, null, null, null, null))
        {
            if (cursor.moveToFirst())
            {
                do
                {
                    OrderStatusTable orderState = OrderStatusTable.getItem(cursor);
                    NodeModel node = new NodeModel(orderState, mDialogs.length > 0 ? mDialogs[0] : null);

                    if (onlyDeletable)
                    {
                        if (!node.hasDeleteAction()) continue;
                    }

                    if (node.getRelationId() == mPortalId)
                        linkNodes.add(node);
                    else if (node.getStateLevel() == Node.LEVEL.SIMPLE && node.getRelationId() == 0)
                        globalNodes.add(node);
                    else if (node.getStateLevel() == Node.LEVEL.TOUR && node.getRelationId() == 0)
                        tourNodes.add(node);
                    else if (node.getStateLevel() == Node.LEVEL.DESTINATION && node.getRelationId() == 0)
                        destinationNodes.add(node);
                    else if (node.getStateLevel() == Node.LEVEL.SHIPMENT && node.getRelationId() == 0)
                        shipmentNodes.add(node);
                }
                while (cursor.moveToNext());
            }
        }

        // In ORDER view, global nodes take priority. For a shipment without them, the shipment,
        // destination and tour nodes are offered together, in that order.
        if (detailsType == VIEW_TYPE.ORDER && globalNodes.size() > 0)
        {
            return createStates(globalNodes);
        }
        else if (detailsType == VIEW_TYPE.ORDER && detailLevel == Node.LEVEL.SHIPMENT)
        {
            List<NodeModel> resultNodes = new ArrayList<>();
            resultNodes.addAll(shipmentNodes);
            resultNodes.addAll(destinationNodes);
            resultNodes.addAll(tourNodes);
            return createStates(resultNodes);
        }
        else
        {
            // Otherwise the first non-empty choice wins: link nodes in TOUR view, then the bucket
            // for this level, then global nodes. If all are empty, a single delete state remains.
            List<State> states = new ArrayList<>();
            if (detailsType == VIEW_TYPE.TOUR && linkNodes.size() > 0)
                states = createStates(linkNodes);
            else if ((detailLevel == Node.LEVEL.SHIPMENT) && shipmentNodes.size() > 0)
                states = createStates(shipmentNodes);
            else if (detailLevel == Node.LEVEL.DESTINATION && destinationNodes.size() > 0)
                states = createStates(destinationNodes);
            else if (detailLevel == Node.LEVEL.TOUR && tourNodes.size() > 0)
                states = createStates(tourNodes);
            else if (globalNodes.size() > 0)
                states = createStates(globalNodes);

            if (states.size() == 0) states.add(NodeModel.createDeleteState());
            return states;
        }
    }

    /**
     * Turns nodes into State objects with each node's type, actions, id, title and active flag. A
     * null or empty list, or one holding just a null, gives a single delete state instead, so
     * callers always get at least one entry for those inputs. Null entries in longer lists are
     * skipped.
     */
    public List<State> createStates(final List<NodeModel> nodes)
    {
        List<State> states = new ArrayList<>();
        if (nodes == null || nodes.size() == 0)
        {
            states.add(NodeModel.createDeleteState());
            return states;
        }
        if (nodes.size() == 1 && nodes.get(0) == null)
        {
            states.add(NodeModel.createDeleteState());
            return states;
        }

        for (NodeModel node : nodes)
        {
            if (node == null) continue;
            State state = new State.Builder(node.getStateType(), node.getActions())
                    .setId(node.getId())
                    .setTitle(node.getTitle())
                    .setActive(node.getIsActive())
                    .create();
            states.add(state);
        }
        return states;
    }
}
