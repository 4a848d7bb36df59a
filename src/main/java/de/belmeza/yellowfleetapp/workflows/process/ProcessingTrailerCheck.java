/*
 * Handles a trailer check result for a workflow item. It loads the item's row by portal id and the
 * workflow model named by that row. From the links of the row's current step, it finds the node
 * whose condition is a trailer check. It then stores GOOD or BAD via TrailerCheck and starts that
 * node's success or fail condition actions with the workflow forms, position and portal id. The
 * fields are filled at the start of onEventProcessing and read by findNodeForTrailerCheck, so that
 * method depends on them being set first. Every path returns null.
 */
package de.belmeza.yellowfleetapp.workflows.process;

import android.content.ContentValues;
import android.database.Cursor;

import de.belmeza.yellowfleetapp.app.YellowFleetApp;
import de.belmeza.yellowfleetapp.async.graph.Graph;
import de.belmeza.yellowfleetapp.async.graph.IEventHandler;
import de.belmeza.yellowfleetapp.database.DestinationTable;
import de.belmeza.yellowfleetapp.logger.Logger;
import de.belmeza.yellowfleetapp.provider.OrderProvider;
import de.belmeza.yellowfleetapp.workflows.database.WorkFlows;
import de.belmeza.yellowfleetapp.workflows.model.Level;
import de.belmeza.yellowfleetapp.workflows.model.Node;
import de.belmeza.yellowfleetapp.workflows.model.NodeModel;
import de.belmeza.yellowfleetapp.workflows.model.PResponse;
import de.belmeza.yellowfleetapp.workflows.model.PerformConditionTrailerCheckActions;
import de.belmeza.yellowfleetapp.workflows.model.TrailerCheck;
import de.belmeza.yellowfleetapp.workflows.model.WorkFlowModel;

import java.util.Objects;

public class ProcessingTrailerCheck extends IEventHandler<PResponse> {
    private static final String TAG = "ProcessingTrailerCheck";

    public static final String IDENT = "yf.workflows.process.trailercheck";

    /**
     * Per-event state, overwritten on each event and shared with findNodeForTrailerCheck.
     */
    private DestinationTable mDestinationTable;
    private WorkFlowModel mWorkFlowModel;

    @Override
    public PResponse onEventProcessing(Graph.Completer<?> outgoing, String key, Object data) throws Throwable {
        Logger.get().d(TAG, "onEventProcessing() - data: " + data);
        // data must be a TrailerCheckResult, otherwise the cast throws ClassCastException, which
        // escapes through the declared Throwable.
        TrailerCheckResult checkResult = (TrailerCheckResult) data;

        // Where must map to a URI, or requireNonNull throws. The row is looked up by the portal
        // id of the checked item.
        try (Cursor cursor = YellowFleetApp.getAppContext().getContentResolver().query(Objects.requireNonNull(
                checkResult.info.Where.getUri()),
                null,
                " portalid = ? ",
                new String[]{String.valueOf(checkResult.info.ID)}, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                mDestinationTable = DestinationTable.getItem(cursor);
                // Only rows that have a workflow (not -1) found in the store and a status other
                // than 50 or 60 go on. Any other row ends the event with no state written.
                if (mDestinationTable.WorkFlow != -1
                        && (mDestinationTable.Status != 60 && mDestinationTable.Status != 50)) {
                    mWorkFlowModel = WorkFlows.get(mDestinationTable.WorkFlow);
                    if (mWorkFlowModel == null) return null;
                } else {
                    return null;
                }
            } else {
                return null;
            }
        }

        // -1 means the current step links to no trailer check node, so no state is written and no
        // actions run.
        int nodeId = findNodeForTrailerCheck();
        if (nodeId == -1) return null;
        NodeModel nodeModel = mWorkFlowModel.getStateModel(nodeId);


        // The check state is written before the actions start, in both branches.
        if (checkResult.correctTrailer) {
            TrailerCheck.updateDbWithState(checkResult.info, DestinationTable.TRAILER_CHECK_STATE.GOOD);
            // The success actions get the node's success list; the else branch passes the fail
            // list with the same other arguments.
            new PerformConditionTrailerCheckActions(nodeModel.getConditionActionsSuccess(),
                    mWorkFlowModel.Forms,
                    mDestinationTable.Lat,
                    mDestinationTable.Lon,
                    mDestinationTable.PortalId);

        } else {
            TrailerCheck.updateDbWithState(checkResult.info, DestinationTable.TRAILER_CHECK_STATE.BAD);
            new PerformConditionTrailerCheckActions(nodeModel.getConditionActionsFail(),
                    mWorkFlowModel.Forms,
                    mDestinationTable.Lat,
                    mDestinationTable.Lon,
                    mDestinationTable.PortalId);
        }

        return null;
    }

    /**
     * Scans the DEFAULT link lists of the current step and returns the id of the first node with a
     * TRAILER_CHECK condition. It stops scanning at the first entry that has no DEFAULT list and
     * then returns -1.
     */
    private int findNodeForTrailerCheck() {
        var links = mWorkFlowModel.getLinks(mDestinationTable.WorkFlowStep);

        for (var nodeModelList : links.values()) {
            var defaultList = nodeModelList.get(WorkFlowModel.LINK_TYPE.DEFAULT);
            if (defaultList == null) {
                break;
            }
            for (var node : defaultList) {
                if (node.getConditionType() == Node.CONDITION_TYPE.TRAILER_CHECK) {
                    Logger.get().d(TAG, "found trailer check - node id: " + node.getId());
                    return node.getId();
                }
            }
        }

        return -1;
    }

    /**
     * Writes the given node as the destination's workflow step and keeps the previous step in
     * workflowlaststep, matching the row by portal id.
     */
    private void updateDbWithNewWorkflowStep(int nodeId) {
        ContentValues values = new ContentValues();
        values.put("updatetime", System.currentTimeMillis());
        values.put("workflowstep", nodeId);
        values.put("workflowlaststep", mDestinationTable.WorkFlowStep);

        YellowFleetApp.getAppContext().getContentResolver().update(OrderProvider.getUri(OrderProvider.CONTENT_DESTINATION),
                values,
                "portalid = ? ",
                new String[]{String.valueOf(mDestinationTable.PortalId)});
    }

    /**
     * info gives the level and portal id of the checked item, and correctTrailer selects the GOOD
     * or BAD path.
     */
    public record TrailerCheckResult(Level.Info info, boolean correctTrailer) {
    }
}
