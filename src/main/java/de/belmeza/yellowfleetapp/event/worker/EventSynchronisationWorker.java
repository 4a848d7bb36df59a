/*
 * Registers the event module with the synchronisation manager, the message registrar and the
 * module manager, and `unregister` removes it again using the same identifier and module mask. The
 * worker handles no messages and does nothing after a sync. Its reset path empties the
 * `event_keys` table, and clearing history is left to the history utilities.
 * `prepareColoredEvents` is an upgrade hook that runs the same cleanup, plus the inherited total
 * cleanup, when upgrading from a database version below 4134.
 */
package de.belmeza.yellowfleetapp.event.worker;

import android.database.sqlite.SQLiteDatabase;

import de.belmeza.yellowfleetapp.activities.R;
import de.belmeza.yellowfleetapp.app.YellowFleetApp;
import de.belmeza.yellowfleetapp.core.messages.MessageRegistrar;
import de.belmeza.yellowfleetapp.core.module.ModuleItem;
import de.belmeza.yellowfleetapp.core.module.ModuleManager;
import de.belmeza.yellowfleetapp.core.synchronisation.SynchronisationManager;
import de.belmeza.yellowfleetapp.core.synchronisation.SynchronisationWorker;
import de.belmeza.yellowfleetapp.database.DatabaseHelper;
import de.belmeza.yellowfleetapp.event.ui.EventActivity;
import de.belmeza.yellowfleetapp.event.ui.EventFragment;
import de.belmeza.yellowfleetapp.history.HISTORY_MODULE;
import de.belmeza.yellowfleetapp.history.Utils;

/**
 * Synchronise-worker for events.
 */
public class EventSynchronisationWorker extends SynchronisationWorker
{
    public static final String IDENTIFIER = "events";

    public EventSynchronisationWorker()
    {
        super(R.string.events, IDENTIFIER, ModuleManager.EModule.EVENT.mask(), R.string.events, null, new int[]{}, new String[]{"version"});
    }

    /**
     * The same instance is registered with both the synchronisation manager and the message
     * registrar, and `unregister` later finds it by `IDENTIFIER` in both.
     */
    public static void register()
    {
        EventSynchronisationWorker m = new EventSynchronisationWorker();
        SynchronisationManager.register(m);
        MessageRegistrar.get().register(m);
        
        ModuleItem mi = new ModuleItem(ModuleManager.EModule.EVENT.mask(),
                90,
                1,
                R.drawable.ic_event,
                R.string.events,
                EventActivity.class,
                EventFragment.class,
                EventActivity.Observer.class,
				null);
        ModuleManager.get().addModule(mi);
    }

    /**
     * Removal is keyed only by the module mask and `IDENTIFIER`, so these must match the values
     * used in the constructor and in `register`.
     */
    public static void unregister()
    {
        ModuleManager.get().removeModule(ModuleManager.EModule.EVENT.mask());
		MessageRegistrar.get().unregister(IDENTIFIER);
        SynchronisationManager.unregister(IDENTIFIER);
    }

    @Override
    protected void processMsg(int id, String[] data)
    {
        // no self/externally implemented msgs
    }

    @Override
    protected void postSynch(String msg)
    {
    }

    @Override
    protected SQLiteDatabase getDatabase()
    {
        return DatabaseHelper.getInstance(getContext()).getReadableDatabase();
    }

    @Override
    protected boolean resetDatabase()
    {
        return internCleanUp();
    }

    /**
     * Static and based on the application context so that the upgrade hook can call it without a
     * worker instance; a null where-clause deletes every row of `event_keys`, and the result is
     * always true.
     */
    private static boolean internCleanUp()
    {
        SQLiteDatabase db = DatabaseHelper.getInstance(YellowFleetApp.getAppContext()).getReadableDatabase();
        {
            db.delete("event_keys", null, null);
            return true;
        }
    }

    @Override
    protected boolean resetHistory()
    {
        return Utils.clearHistoryFromPnaTable(HISTORY_MODULE.EVENT);
    }

    /**
     * Acts only on an upgrade from a version below 4134: for example, an upgrade from 4133 clears
     * `event_keys` and calls `cleanUpTotal`, while an upgrade from 4134 does nothing.
     */
    @SuppressWarnings("SameParameterValue")
    public static void prepareColoredEvents(YellowFleetApp.UpgradeStatus status, int dbVersion)
    {
        if (status == YellowFleetApp.UpgradeStatus.UPGRADE && dbVersion < 4134)
        {
            internCleanUp();
            cleanUpTotal(IDENTIFIER);
        }
    }
}
