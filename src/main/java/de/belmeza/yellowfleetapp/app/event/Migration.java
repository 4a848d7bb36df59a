/*
 * Runs the one-time data migrations when the app starts after a version change, as a graph event
 * handler. It reads the upgrade status and the previously installed version once, then passes both
 * to a fixed sequence of module migration routines, each of which decides for itself whether that
 * upgrade needs work. Only the storage-root migration is guarded; an exception from any other step
 * propagates out of onEventProcessing.
 */
package de.belmeza.yellowfleetapp.app.event;

import android.os.Build;

import de.belmeza.app.libyfapl.graph.Graph;
import de.belmeza.app.libyfapl.graph.IEventHandler;
import de.belmeza.yellowfleetapp.app.YellowFleetApp;
import de.belmeza.yellowfleetapp.configuration.ActionOnEventSetting;
import de.belmeza.yellowfleetapp.configuration.ConfigurationManager;
import de.belmeza.yellowfleetapp.configuration.PropertyManager;
import de.belmeza.yellowfleetapp.core.gps.Gps;
import de.belmeza.yellowfleetapp.core.gps.LocationTrack;
import de.belmeza.yellowfleetapp.core.maps.MapsProvider;
import de.belmeza.yellowfleetapp.core.states.StateManager;
import de.belmeza.yellowfleetapp.core.synchronisation.SynchronisationManager;
import de.belmeza.yellowfleetapp.event.worker.EventSynchronisationWorker;
import de.belmeza.yellowfleetapp.logger.Logger;
import de.belmeza.yellowfleetapp.tours.model.FormatCrafting;
import de.belmeza.yellowfleetapp.upload.UploadManager;
import de.belmeza.yellowfleetapp.utils.StorageUtils;

/*
 * Events, fired to setup the application.
 */
public class Migration extends IEventHandler<Void>{
    @Override
    public Void onEventProcessing(Graph.Completer<?> completer, String event, Object userData) throws Throwable {
        // Nothing to migrate when the installed version equals the previous one; returning null
        // here skips every step below.
        if( YellowFleetApp.upgradeStatus() == YellowFleetApp.UpgradeStatus.SAME_VERSION ) {
            return null;
        }

        // Migrations need a known status to compare against previousVersion, so an UNKNOWN status
        // aborts the event with an exception instead of running them.
        if (YellowFleetApp.upgradeStatus() == YellowFleetApp.UpgradeStatus.UNKNOWN) {
            throw new IllegalStateException("Unknown app version state.");
        }

        // Status and previous version are read once and passed unchanged to every migration step
        // below.
        final YellowFleetApp.UpgradeStatus status = YellowFleetApp.upgradeStatus();
        final int previousVersion = YellowFleetApp.previousAppVersion();

        ActionOnEventSetting.migratePna21ToPna150(PropertyManager.createReader(), PropertyManager.createWriter(), status, previousVersion);

        // The storage-root move is skipped on Google Play builds; on other builds any failure is
        // logged with the device API level and swallowed, so the remaining migrations still run.
        if( ! YellowFleetApp.isGooglePlayVersion() ) {
            try {
                StorageUtils.migrateRoot(status, previousVersion);
            }
            catch(Throwable t) {
                // Ignore, migration must not fail on user devices!
                Logger.get().logAssert("STORAGE", "Migration failed on API level " + Build.VERSION.SDK_INT, t);
            }
        }
        
        // The remaining steps are not guarded: an exception from any of them stops the sequence
        // and leaves the later migrations unrun for this event.
        ConfigurationManager.Worktime.migrateShowBookWithoutCostcenter(status, previousVersion);

        SynchronisationManager.migrate(status, previousVersion);

        ConfigurationManager.Worktime.migrateAutoLoginPersonKey(status, previousVersion);

        UploadManager.resetFailedUploadsDueMigration(status, previousVersion);

        StateManager.migrate(status, previousVersion);

        EventSynchronisationWorker.prepareColoredEvents(status, previousVersion);

        Gps.migrateApproval(status, previousVersion);

        LocationTrack.migrateToProperlyTracking(status, previousVersion);

        FormatCrafting.migration(status, previousVersion);

        MapsProvider.migrateToGoogle(status, previousVersion);

        return null;
    }



    //region [LOGIC]

    public static final String EVENT = "yf.graph.event.global.migration";


    //endregion
}
