/*
 * Restarts the communication link, after first storing a new connection type when one is given,
 * and marks the run with local START and STOP broadcasts. processAsync chains three stages:
 * doPreExecute on the UI thread (after the optional inhibitor future, if one is given), doRestart
 * on a background thread, and doPostExecute back on the UI thread. doPostExecute runs even when
 * the restart throws. The static sRunning flag follows the broadcasts, so a screen that missed
 * them can ask isRunning.
 */
package de.belmeza.yellowfleetapp.communication;

import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import de.belmeza.app.libyfapl.ChainableFuture;
import de.belmeza.lib.common.virtual.Pair;
import de.belmeza.yellowfleetapp.app.YellowFleetApp;
import de.belmeza.yellowfleetapp.configuration.ConfigurationManager.Connection;
import de.belmeza.yellowfleetapp.core.driver.Driver;
import de.belmeza.yellowfleetapp.logger.Logger;

import java.util.concurrent.ExecutionException;

@SuppressWarnings({"UnusedReturnValue", "unused"})
public class ConnectionRestartTask {
    public static final String ACTION_RECONNECT_START = "de.belmeza.yellowfleetapp.communication.connection_restart_task.start";
    public static final String ACTION_RECONNECT_STOP  = "de.belmeza.yellowfleetapp.communication.connection_restart_task.stop";

    private static final String TAG = "ConnectionRestartTask";

    // True from the START broadcast until its STOP, for screens that were paused when the STOP came.
    private static volatile boolean sRunning = false;

    public static boolean isRunning() {
        return sRunning;
    }

    private static void doPreExecute() {
        sRunning = true;
        LocalBroadcastManager.getInstance(YellowFleetApp.getAppContext()).sendBroadcast(new Intent(ACTION_RECONNECT_START));
    }

    // A null type keeps the stored type, and the pair reports (type now in use, whether it differs
    // from before). For example, stored TCPIP with null passed gives (TCPIP, false). EXTERNAL
    // stops the service and blocks until the stop completes; any other type only starts a restart
    // without waiting.
    private static Pair<Connection.Type, Boolean> doRestart(Connection.Type type) throws ExecutionException, InterruptedException {
        Context ctx = YellowFleetApp.getAppContext();

        Connection connection   = Connection.getConnection();
        Connection.Type oldType = connection.ConnectionType;

        if(type == null) {
            type = connection.ConnectionType;
        }

        connection.ConnectionType = type;
        Connection.setConnection(connection);

        Logger.get().d(TAG, " is changing to " + type);

        if (type != Connection.Type.EXTERNAL) {
            CommunicationService.actionRestartAsync(ctx);
        } else {
            CommunicationService.actionStopAsync(ctx).get();
        }

        return Pair.create(type, type != oldType);
    }

    // result is null when doRestart failed. The driver is re-activated only on a real switch to
    // TCPIP, and the flag and STOP broadcast happen in every case.
    private static void doPostExecute(Pair<Connection.Type, Boolean> result) {
        if (result != null && result.first == Connection.Type.TCPIP && result.second) {
            Driver.get().reActivate();
        }

        sRunning = false;
        LocalBroadcastManager.getInstance(YellowFleetApp.getAppContext()).sendBroadcast(new Intent(ACTION_RECONNECT_STOP));
    }

    public static<T> ChainableFuture<Pair<Connection.Type, Boolean>> processAsync(ChainableFuture<T> inhibitor, Connection.Type connectionType) {
        // The inhibitor's value is ignored; it only delays the pre-execute stage until it
        // completes.
        return (inhibitor == null ? ChainableFuture.runAsyncUI(ConnectionRestartTask::doPreExecute) : inhibitor.thenAcceptUI(x -> doPreExecute()))
                .thenApplyAsync(x -> doRestart(connectionType))
                .whenCompleteUI((x,e) -> doPostExecute(x));
    }
}
