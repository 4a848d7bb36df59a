/*
 * Provides a synchronisation worker for work time v3 whose hooks all stay inert. The static
 * register, unregister and addProject calls do nothing, both reset hooks report false, no database
 * is supplied, and post-sync and incoming messages are ignored.
 */
package de.belmeza.yellowfleetapp.worktime.model;

import android.database.sqlite.SQLiteDatabase;

import de.belmeza.yellowfleetapp.activities.R;
import de.belmeza.yellowfleetapp.core.synchronisation.SynchronisationWorker;
import de.belmeza.yellowfleetapp.ui.BaseActivity;

@SuppressWarnings({"unused", "EmptyMethod", "SameReturnValue"})
public class WorkTimeV3 extends SynchronisationWorker {

    public static final String IDENTIFIER = "";

    // Feature flag 8192 matches the one WorkTimeV3Observer passes, tying the worker and the
    // observer to the same module.
    private WorkTimeV3() {
        // 8192L is the module feature flag for work time v3
        super(R.string.worktime, IDENTIFIER, 8192L,
                R.string.action_worktime_booking,
                BaseActivity.class,
                new int[]{0, 0}, new String[]{""});
    }

    public static void register() {
    }

    public static void unregister() {
    }

    // The project array is neither stored nor read.
    public static void addProject(String[] proj) {
    }

    @Override
    protected boolean resetDatabase() {
        return false;
    }

    @Override
    protected boolean resetHistory() {
        return false;
    }

    @Override
    protected SQLiteDatabase getDatabase() {
        // The worker has no tables of its own to hand out.
        return null;
    }

    @Override
    protected void postSynch(String identifier) {
    }

    @Override
    protected void processMsg(int version, String[] args) {
    }
}
