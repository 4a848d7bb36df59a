/*
 * Lists the help chapters of the work time area, currently one, whose key must be present in the
 * work time help XML. The shown flag is held in the constant and set by Guide.
 */
package de.belmeza.yellowfleetapp.core.ui.utils;

import java.util.Arrays;
import java.util.List;

public enum GuideWorkTime implements Guide.Chapter
{
	SMART_SORT_ACTIVITIES("smart_sort_activities");

    private final String mKey;
    private boolean mCalled = false;

    GuideWorkTime(final String aKey)
    {
        mKey = aKey;
    }

    @Override
    public List<Guide.Chapter> chapters()
    {
        return Arrays.asList(values());
    }

    @Override
    public String chapter()
    {
        return mKey;
    }

    @Override
    public boolean isCalled()
    {
        return mCalled;
    }

    @Override
    public void makeCalled(final boolean aStatus)
    {
        mCalled = aStatus;
    }
}
