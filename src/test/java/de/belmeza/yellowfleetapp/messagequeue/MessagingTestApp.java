/*
 * Replaces the app's start sequence with a small one for Robolectric messaging tests. onCreate
 * loads the graph catalog if it is not there yet, initialises AplCore with a logger and this app,
 * and switches the device to fleet mode. It then publishes the parsed PNA column descriptions as a
 * completed or failed future. Tests call deviceWithImei on their own to store a virtual IMEI and
 * have DeviceIdentification read it.
 */
package de.belmeza.yellowfleetapp.messagequeue;

import androidx.preference.PreferenceManager;

import de.belmeza.app.libyfapl.AplCore;
import de.belmeza.app.libyfapl.ChainableFuture;
import de.belmeza.app.libyfapl.graph.Graph;
import de.belmeza.yellowfleetapp.activities.R;
import de.belmeza.yellowfleetapp.app.DeviceIdentification;
import de.belmeza.yellowfleetapp.app.ParsePnaDescriptionFile;
import de.belmeza.yellowfleetapp.app.YellowFleetApp;
import de.belmeza.yellowfleetapp.logger.impl.LoggerHost;
import de.belmeza.yellowfleetapp.subcontractor.SCRegistration;

import org.robolectric.RuntimeEnvironment;

/**
 * The steps of YellowFleetApp.onCreate() that the portal messaging rests on: the graph catalog
 * (static, so loaded once per test JVM, as once per app process, unless another app instance of
 * the JVM loaded it) and the PNA column descriptions,
 * on a device in fleet mode (messages are stored only in fleet mode or with a subcontractor login).
 */
public class MessagingTestApp extends YellowFleetApp {

    @Override
    public void onCreate() {
        final LoggerHost logHost = new LoggerHost();
        // The check and the load run under one lock on Graph.class, so a thread that takes the
        // same lock cannot load the catalog between them.
        synchronized (Graph.class) {
            // Another app instance of this JVM (this one or YellowFleetApp) may have loaded it.
            boolean loaded;
            try {
                // The catalog counts as loaded when a node is found for event 147, and as not
                // loaded when the lookup throws for any reason.
                loaded = Graph.instance().findFor(PortalMsgIn.graphEvent(147)) != null;
            } catch (Throwable t) {
                loaded = false;
            }
            if (!loaded)
                Graph.instance().initCatalog(this, R.raw.async_graph_nodes, logHost);
        }
        AplCore.init(logHost, () -> this);
        SCRegistration.Mode.FLEET.set(this);
        try {
            // A parse failure becomes a failed future instead of escaping onCreate, so the app
            // still starts and tests that wait on PnaDescriptions get an ExecutionException.
            PnaDescriptions = ChainableFuture.completedFuture(ParsePnaDescriptionFile.execute(null));
        } catch (Throwable t) {
            PnaDescriptions = ChainableFuture.failedFuture(t);
        }
    }

    /** The device has its (virtual) IMEI, as after its first start: without one, a screen restarts the app. */
    public static void deviceWithImei() {
        // commit() writes synchronously, so setImei on the next line already reads the stored
        // IMEI.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("auth_virtual_imei", "356938035643809").commit();
        DeviceIdentification.get().setImei(RuntimeEnvironment.getApplication());
    }
}
