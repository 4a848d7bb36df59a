/*
 * Starts, tracks and resets the trailer check of a destination, storing its state in the
 * destination's trailercheckresult column through the order content provider.
 * StartfNextWFStepAsCondition reads the destination row. When the destination is idle and its
 * current workflow step has a default link to a trailer-check node, it calls start. start
 * registers the trailers with TrailerMonitoring and marks the row RUNNING. trailerCheckIsFinished
 * reports whether a GOOD or BAD result is stored, and resetRunningTrailerChecks puts rows left
 * RUNNING back to IDLE.
 */
package de.belmeza.yellowfleetapp.workflows.model;

import android.content.ContentValues;
import android.database.Cursor;

import androidx.annotation.NonNull;

import de.belmeza.yellowfleetapp.app.YellowFleetApp;
import de.belmeza.app.libyfapl.ChainableFuture;
import de.belmeza.yellowfleetapp.core.device.TrailerMonitoring;
import de.belmeza.yellowfleetapp.database.DestinationTable;
import de.belmeza.yellowfleetapp.logger.Logger;
import de.belmeza.yellowfleetapp.provider.OrderProvider;
import de.belmeza.yellowfleetapp.workflows.database.WorkFlows;

import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.json.JSONException;

public class TrailerCheck
{
    private final static String TAG = "TrailerCheck";

    /**
     * Wenn für den nächsten WF-Schritt eine Anhängerprüfung notwendig ist, wird diese gestartet
     *
     * @param dest_info {@link Level.Info}
     */
    public static void StartfNextWFStepAsCondition(@NonNull Level.Info dest_info)
    {
        // Only destination levels carry a trailer check; any other level is ignored.
        if (dest_info.Where != Level.WHERE.LEVEL_DESTINATION)
            return;

        try (Cursor dcrs = YellowFleetApp.getAppContext().getContentResolver().query(
                Objects.requireNonNull(dest_info.Where.getUri()),
                null,
                " portalid = ? ",
                new String[]{String.valueOf(dest_info.ID)},
                null))
        {
            if (dcrs != null && dcrs.moveToFirst())
            {
                DestinationTable dest = DestinationTable.getItem(dcrs);

                // Wenn für die Destination kein WF hinterlegt ist, soll hier auch keiner gestartet werden
                if (dest.WorkFlow == -1)
                    return;

                // Only an idle check is started, so a running or finished check is not restarted
                // when the step is shown again.
                if (dest.TrailerCheckState == DestinationTable.TRAILER_CHECK_STATE.IDLE)
                {
                    // TrailerCheck starten, wenn ein Link "trailer_check" in dem Default Umbruch als
                    // nächster Schritt definiert ist

                    for (Map<WorkFlowModel.LINK_TYPE, List<NodeModel>> m : WorkFlows.get(dest.WorkFlow).getLinks(dest.WorkFlowStep).values())
                        for (NodeModel n : m.get(WorkFlowModel.LINK_TYPE.DEFAULT))
                            if (n.getConditionType() == Node.CONDITION_TYPE.TRAILER_CHECK)
                            {
                                // start is called for each trailer-check node found among the
                                // default links of the current step.
                                Logger.get().d(TAG, "start trailer check");
                                start(dest.Trailers, dest_info);
                            }
                }
            }
        }
        catch (Exception e)
        {
            // Any failure while reading the row or the workflow is logged and not rethrown.
            Logger.get().e(TAG, "constructor()", e);
        }
    }

    /**
     * Anhängerprüfung starten
     *
     * @param dest_info {@link Level.Info}
     */
    public static void start(@NonNull final String trailers, @NonNull Level.Info dest_info)
    {
        try
        {
            // Monitoring is registered first; if that throws, the row is not marked RUNNING and
            // keeps its previous state.
            TrailerMonitoring.getInstance().add(trailers, null, dest_info, true);
            updateDbWithState(dest_info, DestinationTable.TRAILER_CHECK_STATE.RUNNING);
        }
        catch (Exception e)
        {
            Logger.get().e(TAG, "trailer check can not be started", e);
        }
    }

    public static void resetRunningTrailerChecks()
    {
        ChainableFuture.runAsync(() -> {
            Logger.get().d(TAG, "resetRunningTrailerChecks()");
            ContentValues cvs = new ContentValues();
            cvs.put("updatetime",         System.currentTimeMillis());
            cvs.put("trailercheckresult", DestinationTable.TRAILER_CHECK_STATE.IDLE.item);
            // Only rows still RUNNING go back to IDLE; finished results are kept.
            // This runs asynchronously and failures are only logged.
            int did_reset = YellowFleetApp.getAppContext().getContentResolver().update(OrderProvider.getUri(OrderProvider.CONTENT_DESTINATION), cvs, "trailercheckresult = ? ", new String[]{String.valueOf(DestinationTable.TRAILER_CHECK_STATE.RUNNING.item)});
            Logger.get().d(TAG, "resetRunningTrailerChecks() - did reset: " + did_reset);
        }).whenCompleteAsync(Logger.onFailedResult(TAG, ""));
    }

    /**
     * Writes a check state and the current time to the destination row with the level's id. The
     * level kind is not checked, so callers must pass a destination.
     */
    public static void updateDbWithState(@NonNull Level.Info dest_info, DestinationTable.TRAILER_CHECK_STATE state)
    {
        final ContentValues cvs = new ContentValues();
        cvs.put("updatetime",         System.currentTimeMillis());
        cvs.put("trailercheckresult", state.item);
        YellowFleetApp.getAppContext().getContentResolver().update(OrderProvider.getUri(OrderProvider.CONTENT_DESTINATION), cvs, "portalid = ? ", new String[]{String.valueOf(dest_info.ID)});
    }

    /**
     * True only when a GOOD or BAD result is stored. A non-destination level, a missing row or a
     * JSON error while reading the row gives false.
     */
    public static boolean trailerCheckIsFinished(@NonNull Level.Info dest_info)
    {
        if (dest_info.Where != Level.WHERE.LEVEL_DESTINATION)
            return false;

        try (Cursor dcrs = YellowFleetApp.getAppContext().getContentResolver().query(
                Objects.requireNonNull(dest_info.Where.getUri()),
                null,
                " portalid = ? ",
                new String[]{String.valueOf(dest_info.ID)},
                null))
        {
            if (dcrs != null && dcrs.moveToFirst())
            {
                DestinationTable dest = DestinationTable.getItem(dcrs);
                return (dest.TrailerCheckState == DestinationTable.TRAILER_CHECK_STATE.GOOD || dest.TrailerCheckState == DestinationTable.TRAILER_CHECK_STATE.BAD);
            }
        }
        catch (JSONException e)
        {
            Logger.get().e(TAG, "constructor()", e);
        }

        return false;
    }
}
