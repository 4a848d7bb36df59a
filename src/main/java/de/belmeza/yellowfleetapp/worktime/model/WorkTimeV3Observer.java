/*
 * Watches the work time v3 module under feature flag 8192, the same flag WorkTimeV3 uses. Its
 * init, start, stop and update hooks all do nothing.
 */
package de.belmeza.yellowfleetapp.worktime.model;

import de.belmeza.yellowfleetapp.core.module.ModuleObserver;

@SuppressWarnings({"EmptyMethod", "unused"})
public class WorkTimeV3Observer extends ModuleObserver {

    public WorkTimeV3Observer() {
        // module feature flag for work time v3
        super(8192L);
    }

    @Override
    protected void init() {
    }

    @Override
    public void start() {
    }

    @Override
    public void stop() {
    }

    @Override
    public void update(boolean triggerInAppMsg) {
    }
}
