/*
 * Builds an in-memory workflow graph from one WorkFlowTable row whose Links, Forms and Nodes
 * fields hold JSON arrays. Loading resolves forms first, then nodes, which go into a map of state
 * nodes by id or system nodes by type, then copies system node actions onto state nodes, and last
 * indexes links by source node, sort value and link type. Links refer to nodes by id, so nodes
 * must be loaded before links. Callers then query the node maps and the link index by step or id.
 */
package de.belmeza.yellowfleetapp.workflows.model;

import de.belmeza.yellowfleetapp.database.CustomDialogTable;
import de.belmeza.yellowfleetapp.database.WorkFlowTable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class to load and manage the workflow data
 */
public class WorkFlowModel
{
    private WOKFLOW_MODE mMode;
    private int mId;

    /**
     * State nodes are keyed by id; system nodes by type, so a later system node of the same type
     * replaces an earlier one.
     */
    protected Map<Integer, NodeModel> mStates = new HashMap<>();
    protected Map<Node.TYPE, NodeModel> mSysStates = new HashMap<>();

    public Map<String, CustomDialogTable> Forms = new HashMap<>();

    /**
     * Source node id, then link sort value, then link type, to the list of target nodes.
     */
    private Map<Integer, Map<Integer, Map<LINK_TYPE, List<NodeModel>>>> mLinks = new HashMap<>();

    public WorkFlowModel(final WorkFlowTable workFlowData) throws JSONException
    {
        load(workFlowData);
    }

    /**
     * Same lookup as getLinks; returns null for a step with no outgoing links.
     */
    public Map<Integer, Map<LINK_TYPE, List<NodeModel>>> getStatesFromStep(final int step)
    {
        return mLinks.get(step);
    }

    public NodeModel getStateModel(final int action)
    {
        return mStates.get(action);
    }

    /**
     * Returns null when no system node of that type was loaded.
     */
    public NodeModel getSysStateForType(Node.TYPE nodeType)
    {
        if (mSysStates.containsKey(nodeType))
        {
            return mSysStates.get(nodeType);
        }
        else
        {
            return null;
        }
    }

    public long getId()
    {
        return mId;
    }

    public Map<Integer, Map<LINK_TYPE, List<NodeModel>>> getLinks(final int step)
    {
        return mLinks.get(step);
    }

    public WOKFLOW_MODE getMode()
    {
        return mMode;
    }

    /**
     * Throws JSONException if any of the three fields is not a JSON array or a link lacks an
     * integer sort value.
     */
    private void load(final WorkFlowTable workFlowData) throws JSONException
    {
        final JSONArray jLinks = new JSONArray(workFlowData.Links);
        final JSONArray jTemplateNames = new JSONArray(workFlowData.Forms);
        final JSONArray jStates = new JSONArray(workFlowData.Nodes);

        mId = workFlowData.Id;
        mMode = WOKFLOW_MODE.fromDB(workFlowData.Mode.item);

        for (int i = 0; i < jTemplateNames.length(); i++)
        {
            final CustomDialogTable customDialogTable = CustomDialogTable.getItem(jTemplateNames.getString(i));
            // Forms are keyed by upper-cased title, so titles that differ only in case replace
            // each other.
            Forms.put(customDialogTable.Title.toUpperCase(), customDialogTable);
        }

        for (int i = 0; i < jStates.length(); i++)
        {
            final JSONObject jState = jStates.getJSONObject(i);
            final NodeModel node = new NodeModel(jState, Forms);
            // CONST_STATE, STATE and CONDITION nodes are the ones links can reach; every other
            // type is stored as a system node.
            switch (node.getStateType())
            {
                case CONST_STATE:
                case STATE:
                case CONDITION:
                    mStates.put(node.getId(), node);
                    break;
                default:
                    mSysStates.put(node.getStateType(), node);
                    break;
            }
        }

        // Each state node gets at most one system node's actions, and the deleted node takes
        // priority over the navigation-started node when both apply.
        if (mSysStates.size() > 0)
        {
            for (Map.Entry<Integer, NodeModel> nodedata : mStates.entrySet())
            {
                final NodeModel nodeData = nodedata.getValue();
                if (nodeData.hasDeleteAction() && mSysStates.containsKey(Node.TYPE.SYS_DELETED))
                {
                    nodeData.setSysStateActions(mSysStates.get(Node.TYPE.SYS_DELETED));
                }
                else if (nodeData.hasNavigationAction() && mSysStates.containsKey(Node.TYPE.SYS_NAV_STARTED))
                {
                    nodeData.setSysStateActions(mSysStates.get(Node.TYPE.SYS_NAV_STARTED));
                }
            }
        }

        for (int i = 0; i < jLinks.length(); i++)
        {
            final JSONObject jLink = jLinks.getJSONObject(i);
            final int linkSort = jLink.getInt("sort");
            // A missing type means DEFAULT; an unknown name makes valueOf throw
            // IllegalArgumentException.
            final LINK_TYPE linkType = LINK_TYPE.valueOf(jLink.has("type") ? jLink.getString("type") : "DEFAULT");

            final int linkFrom;
            if (!jLink.isNull("from"))
            {
                linkFrom = jLink.getInt("from");
            }
            else
            {
                // Null ends become -1 for the source and -2 for the target, so a link with both
                // ends null does not count as a self-link.
                linkFrom = -1;
            }

            final int linkTo;
            if (!jLink.isNull("to"))
            {
                linkTo = jLink.getInt("to");
            }
            else
            {
                linkTo = -2;
            }

            // A link from a node to itself marks that node as repeatable.
            if (linkFrom == linkTo)
            {
                mStates.get(linkFrom).setNodeType(Node.TYPE.REPEAT_ABLE);
            }

            if (!mLinks.containsKey(linkFrom))
            {
                mLinks.put(linkFrom, new HashMap<>());
            }

            final Map<Integer, Map<LINK_TYPE, List<NodeModel>>> sortIds = mLinks.get(linkFrom);

            if (!sortIds.containsKey(linkSort))
            {
                sortIds.put(linkSort, new HashMap<>());
            }

            final Map<LINK_TYPE, List<NodeModel>> linkTypeItems = sortIds.get(linkSort);

            if (!linkTypeItems.containsKey(linkType))
            {
                linkTypeItems.put(linkType, new ArrayList<>());
            }

            // Adds whatever mStates holds for the target id, which is null when no state node has
            // that id.
            linkTypeItems.get(linkType).add(mStates.get(linkTo));
        }
    }

    /**
     * item is the numeric code stored in the database, read back with fromDB.
     */
    public enum WOKFLOW_MODE
    {
        FREE(20),
        STRICT(10);

        public final int item;

        WOKFLOW_MODE(int item)
        {
            this.item = item;
        }

        /**
         * The JSON spelling for STRICT is "STRICT_ORDERED", while toString returns "STRICT", so
         * fromJSON does not accept toString's text for that mode.
         */
        public static WOKFLOW_MODE fromJSON(final String mode_json)
        {
            switch (mode_json)
            {
                case "FREE":
                    return WOKFLOW_MODE.FREE;
                case "STRICT_ORDERED":
                    return WOKFLOW_MODE.STRICT;
                default:
                    throw new IllegalArgumentException("there is not such a state in enum - WOKFLOW_MODE");
            }
        }

        /**
         * Linear search over the codes; an unknown code throws IllegalArgumentException, e.g. 10
         * gives STRICT and 15 throws.
         */
        public static WOKFLOW_MODE fromDB(final int mode_db)
        {
            for (WOKFLOW_MODE item : WOKFLOW_MODE.values())
            {
                if (item.item == mode_db)
                {
                    return item;
                }
            }
            throw new IllegalArgumentException("there is not such a state in enum - WOKFLOW_MODE");
        }

        @Override
        public String toString()
        {
            switch (this)
            {
                case FREE:
                    return "FREE";
                case STRICT:
                    return "STRICT";
                default:
                    throw new IllegalArgumentException("there is not such a state in enum - WOKFLOW_MODE");
            }
        }
    }

    /**
     * Link JSON is matched by constant name through valueOf; item holds the same text as the name.
     */
    public enum LINK_TYPE
    {
        DEFAULT("DEFAULT"),
        POSITIVE("POSITIVE"),
        NEGATIVE("NEGATIVE"),
        PENDING("PENDING"),
        NONE("NONE");

        private final String item;

        LINK_TYPE(String item)
        {
            this.item = item;
        }
    }
}
