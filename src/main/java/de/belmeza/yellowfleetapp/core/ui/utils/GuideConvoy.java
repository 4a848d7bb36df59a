/*
 * Lists the help chapters of the convoy area. Each key must appear as a "string" name in the
 * convoy help XML, otherwise Guide fails to load it, and it also serves as the preference key
 * suffix. The shown flag lives in the enum constant itself, so it is shared process-wide and is
 * filled in by Guide when it loads.
 */
package de.belmeza.yellowfleetapp.core.ui.utils;

import java.util.Arrays;
import java.util.List;

public enum GuideConvoy implements Guide.Chapter
{
    FIRST_OPEN("first_open_convoy"),
    OPEN_BY_NFC("open_by_nfc"),
    ADD_PERSON("menu_add_person"),
    ADD_PERSON_OTHER("menu_add_person_other"),
    AUTH_SKIP("menu_auth_skip"),
    BOOKING("menu_book"),
    HISTORY("menu_history"),
    ACTIVATE_ALL("menu_activate_all"),
    PERMANENT_REMOVE("action_delete_or_invalidate"),
    DEACTIVATE_NEXT("action_invalidate_next"),
    OPEN_CONVOY_CONTROL("open_convoy_controlling"),
    DIRECT_BOOKING("booking_direct"),
    HISTORY_RANGE("history_range"),
    HISTORY_LEFT("history_page_left"),
    HISTORY_RIGHT("history_page_right"),
    HISTORY_DB_CONTINUE("history_db_continue"),
    HISTORY_DB_CUT("history_db_cut"),
    HISTORY_DB_RESET("history_db_reset");

    private final String mKey;
    private boolean mCalled = false;

    GuideConvoy(final String aKey)
    {
        mKey = aKey;
    }

    /**
     * Returns every constant in declaration order, built from a fresh values() array on each call.
     */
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
