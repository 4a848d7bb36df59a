/*
 * Runs the SYS_RECEIVED system state of a row's workflow when that row is reported as received. It
 * reads the row for the Level.Info portal id, looks up its workflow, and takes that workflow's
 * received-state node. The node's actions are then sorted: five plain action kinds are gathered
 * into a map, and an open-form action immediately starts the form UI graph. A non-empty map
 * becomes a State that is propagated to ProcessingState; every earlier exit publishes a tour
 * reload instead.
 */
package de.belmeza.yellowfleetapp.workflows.process;

import android.database.Cursor;

import de.belmeza.yellowfleetapp.app.YellowFleetApp;
import de.belmeza.yellowfleetapp.async.Flow;
import de.belmeza.yellowfleetapp.async.graph.Graph;
import de.belmeza.yellowfleetapp.async.graph.IEventHandler;
import de.belmeza.yellowfleetapp.database.CustomDialogTable;
import de.belmeza.yellowfleetapp.database.PnfTable;
import de.belmeza.yellowfleetapp.ui.event.GraphUiEvent;
import de.belmeza.yellowfleetapp.workflows.Distribution;
import de.belmeza.yellowfleetapp.workflows.database.WorkFlows;
import de.belmeza.yellowfleetapp.workflows.helper.Utils;
import de.belmeza.yellowfleetapp.workflows.model.Level;
import de.belmeza.yellowfleetapp.workflows.model.Node;
import de.belmeza.yellowfleetapp.workflows.model.NodeModel;
import de.belmeza.yellowfleetapp.workflows.model.WorkFlowModel;
import de.belmeza.yellowfleetapp.workflows.uidata.State;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ProcessingReceive extends IEventHandler<Void> {
    /**
     * the ident to process received
     */
    public static final String IDENT = "yf.workflows.process.state.receive";

    @Override
    public Void onEventProcessing(Graph.Completer<?> completer, String eventId, Object data) throws Throwable {
        // 1. get current level container
        final Level.Info information = (Level.Info) data;
        // 2. get the workflow
        try (Cursor cursor = YellowFleetApp.getAppContext().getContentResolver()
                .query(information.Where.getUri(),
                        null,
                        "portalid = ? ",
                        new String[]{String.valueOf(information.ID)},
                        null)) {

            // No row has this portal id, so the tour list is reloaded instead of processing
            // anything.
            if (!cursor.moveToFirst()) {
                Flow.instance().publish(Distribution.RELOAD_TOURS, null);
                return null;
            }
            long id = cursor.getLong(cursor.getColumnIndexOrThrow("workflow"));

            // A workflow column of -1 is handled the same way as a missing workflow.
            if (id == -1) {
                Flow.instance().publish(Distribution.RELOAD_TOURS, null);
                return null;
            }

            final WorkFlowModel workFlow = WorkFlows.get(id);
            if (workFlow == null) {
                Flow.instance().publish(Distribution.RELOAD_TOURS, null);
                return null;
            }

            final NodeModel model = workFlow.getSysStateForType(Node.TYPE.SYS_RECEIVED);
            if (model == null) {
                Flow.instance().publish(Distribution.RELOAD_TOURS, null);
                return null;
            }

            // parse information
            final Map<Node.ACTION, List<Node.ActionContainer>> actions = new HashMap<>();
            for (Map.Entry<Node.ACTION, List<Node.ActionContainer>> item : model.getActions().entrySet()) {
                for (final Node.ActionContainer container : item.getValue()) {
                    // Action kinds not listed in these cases are dropped.
                    switch (container.Action) {
                        case AC_CUSTOM_NOTHING:
                        case AC_SET_DELETE:
                        case AC_DELETE_OPEN_CHILDS:
                        case AC_TRIGGER_STATUS:
                        case AC_SET_ACTIVE:
                             Utils.getEntryFromMap(actions, container.Action).add(container);
                            break;

                        case AC_OPEN_FORM:
                            // Only the first form of the container is shown, and a container with
                            // an empty form list shows nothing.
                            if (container.Forms.size() > 0) {
                                final CustomDialogTable table = container.Forms.get(0).Table;
                                Graph.instance().start(Void.class, "yf.graph.event.ui.show.form.at", new GraphUiEvent.FormData(table, PnfTable.ID_TYPE.DIALOG));
                            }
                            break;
                    }
                }
            }
            // When the node held only form actions or ignored kinds, no state is propagated, even
            // if a form was opened.
            if (actions.size() == 0) {
                Flow.instance().publish(Distribution.RELOAD_TOURS, null);
                return null;
            }

            final State state = new State.Builder(model.getStateType(), actions).create();
            final ProcessData pd = new ProcessData(state, information);
            // The state and the level info are handed to ProcessingState through the graph as one
            // ProcessData.
            propagate(completer, ProcessingState.PROCESS_STATE, pd);
        }
        return null;
    }
}
