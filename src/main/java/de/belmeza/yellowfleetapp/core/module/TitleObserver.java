/*
 * Minimal module tile observer: it stores a title string resource and reports that one string as
 * its only measurement title, while init, start, stop and update stay empty because there is
 * nothing to watch or refresh.
 */
package de.belmeza.yellowfleetapp.core.module;

import java.util.ArrayList;

/**
 * Tile of a module that shows the module's title only: it watches nothing, so its hooks do nothing.
 */
public class TitleObserver extends ModuleObserver
{
    private final int mTitleId;

    public TitleObserver(long module, int title)
    {
        super(module);
        mTitleId = title;
    }

    @Override
    protected void init()
    {
    }

    @Override
    protected ArrayList<String> getMeasurementTitles()
    {
        final ArrayList<String> result = new ArrayList<>();
        // getString comes from the ModuleObserver base; the returned list always holds exactly one
        // entry.
        result.add(getString(mTitleId));
        return result;
    }

    @Override
    public void start()
    {
    }

    @Override
    public void stop()
    {
    }

    @Override
    public void update(boolean forced)
    {
    }
}
