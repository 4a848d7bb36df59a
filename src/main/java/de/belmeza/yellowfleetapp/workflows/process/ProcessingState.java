/*
 * Runs all actions of one workflow state for a level and tells the caller how to continue. Every
 * action container of the state goes into one ProcessingActions batch, and the batch runs once.
 * After that, TrailerCheck starts the next workflow step if it is a condition. The batch's
 * responses are then returned in a PResponse together with the propagation action, except for
 * SYS_READ states, which return null after their actions have run.
 */
package de.belmeza.yellowfleetapp.workflows.process;

import de.belmeza.yellowfleetapp.async.graph.Graph;
import de.belmeza.yellowfleetapp.async.graph.IEventHandler;
import de.belmeza.yellowfleetapp.workflows.model.Node;
import de.belmeza.yellowfleetapp.workflows.model.PResponse;
import de.belmeza.yellowfleetapp.workflows.model.TrailerCheck;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Event handler to process a state push.
 */
public class ProcessingState extends IEventHandler<PResponse> {

    /**
     * the ident to process the state
     */
    public static final String PROCESS_STATE = "yf.workflows.process.state";

    private static final String TAG = "ProcessingState";

    @Override
    public PResponse onEventProcessing(Graph.Completer<?> completer, String eventId, Object p) throws Throwable {
        // Stays AC_NONE unless a go-to-child or set-delete action appears; when several appear,
        // the last one in iteration order wins.
        Node.ACTION propagate = Node.ACTION.AC_NONE;
        final ProcessData data = (ProcessData) p;

        // 1. collect the actions
        final ProcessingActions processingActions = new ProcessingActions();
        for (final Map.Entry<Node.ACTION, List<Node.ActionContainer>> item : data.State.Actions.entrySet()) {
            for (final Node.ActionContainer container : item.getValue()) {
                processingActions.add(container.Info,
                        data.ProcessLevelData,
                        container.Action,
                        container.Forms,
                        data.State.Id,
                        data.State.StateType,
                        container.Params);
                switch (container.Action) {
                    case AC_GO_TO_CHILD:
                        propagate = Node.ACTION.AC_GO_TO_CHILD;
                        break;

                    case AC_SET_DELETE:
                        propagate = Node.ACTION.AC_SET_DELETE;
                        break;

                    default:
                }
            }
        }
        // 2. execute
        processingActions.execute();

        //check if next wf step is a condition and if so start it
        TrailerCheck.StartfNextWFStepAsCondition(data.ProcessLevelData);

        // 3. return to act with ui
        List<PResponse.Data> list = processingActions.getProcessingResponse();

        // A null response list is replaced by an empty one, so a PResponse never holds null.
        if (list == null) {
            list = new ArrayList<>();
        }

        // This check comes after execution, so SYS_READ actions still take effect but the caller
        // gets no response.
        if (data.State.StateType == Node.TYPE.SYS_READ) {
            // create nothing
            return null;
        }

        return new PResponse(list, propagate);
    }
}
