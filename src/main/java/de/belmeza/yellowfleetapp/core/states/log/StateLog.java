package de.belmeza.yellowfleetapp.core.states.log;

import de.belmeza.yellowfleetapp.core.logging.ModuleLog;
import de.belmeza.yellowfleetapp.core.states.repo.StateRequestData;

/**
 * Log class for state request to the backend.
 */
@SuppressWarnings({"unused"})
public class StateLog extends ModuleLog<StateLogItem>
{
    private static final String TAG = "StateLog";

    // These ids are written as three-digit fields by StateLogItem.toString() and read back at
    // fixed offsets, so every id must stay between 0 and 999.
    private static final int URL_UNKNOWN       = 0;
    private static final int URL_NONE          = 1;
    private static final int URL_TOLL          = 2;
    private static final int URL_TOLL_DRIVER   = 3;
    private static final int URL_D8            = 4;
    private static final int URL_DB            = 5;

    /***********************************************************************************************
     * Contructor
     **********************************************************************************************/
    public StateLog()
    {
        super("state",
              200,
              300000,
              true);
    }

    /***********************************************************************************************
     * Restore item from data string.
     *
     * @param data Data string.
     * @return Item object.
     **********************************************************************************************/
    @Override
    protected StateLogItem restoreItem(String data)
    {
        return new StateLogItem(data);
    }

    /***********************************************************************************************
     * Check if item can be removed by a cleanup.
     *
     * @param item Item to check.
     * @return true if item can be removed.
     **********************************************************************************************/
    @Override
    protected boolean canCleanUp(StateLogItem item)
    {
        // Only items answered with HTTP 200 may be dropped by a cleanup. Items still waiting for a
        // response (code 0) and failed requests are kept.
        return item.getResponseCode() == 200;
    }

    /***********************************************************************************************
     * Find item.
     *
     * @param time State time to search.
     * @param urlId Url ID to search.
     * @return Item if found.
     **********************************************************************************************/
    private StateLogItem find(long time, int urlId)
    {
        // Stored request times have one-second resolution, so two requests to the same URL id
        // within one second match the same item.
        long criteria = StateLogItem.getTimestamp(time);

        for (StateLogItem item : mItems)
        {
            // A match needs both the same second and the same URL id. The same second with a
            // different URL is a separate entry.
            if (item.getRequestTime() == criteria && item.getUrl() == urlId)
                return item;
        }

        return null;
    }

    /***********************************************************************************************
     * Log new mode.
     *
     * @param mode New state mode.
     **********************************************************************************************/
    public synchronized void logMode(int mode)
    {
        if (!mActive)
            return;

        // A mode is logged only when it differs from the mode of the newest item, so repeated
        // calls with one mode add one entry. A request item counts as the newest item too.
        if ((mItems.size() == 0) || (mItems.get(mItems.size() - 1).getMode() != mode))
            insertAndCleanUp(new StateLogItem(System.currentTimeMillis(),
                                              mode));
    }

    /***********************************************************************************************
     * Log special request to backend with no result.
     *
     * @param requestData Request data object.
     * @param mode Operation mode.
     **********************************************************************************************/
    public synchronized void logRequest(StateRequestData requestData,
                                        int mode)
    {
        if (!mActive)
            return;

        // The URL must not be null, because getUrlId calls isEmpty on it.
        int urlId = getUrlId(requestData.getUrl());

        // A request already logged for this second and URL is not added again, so repeated calls
        // do not create duplicate entries.
        if (find(requestData.getRequest(),
                 urlId) == null)
            insertAndCleanUp(new StateLogItem(requestData.getRequest(),
                                              mode,
                                              urlId));
    }

    /***********************************************************************************************
     * Log response of backend request.
     *
     * @param requestData Request data object.
     * @param mode Operation mode.
     **********************************************************************************************/
    public synchronized void logResult(StateRequestData requestData,
                                       int mode)
    {
        if (!mActive)
            return;

        // Log only new style requests
        if (requestData.getRequest() <= 0L)
            return;

        StateLogItem item = find(requestData.getRequest(),
                                 getUrlId(requestData.getUrl()));

        // If item doe not exist
        if (item == null)
        {
            // Only the request part is stored here. Response time and code stay 0 until a later
            // call finds this item.
            insertAndCleanUp(new StateLogItem(requestData.getRequest(),
                                              mode,
                                              getUrlId(requestData.getUrl())));
            return;
        }

        // If new response is after last state
        if (item.getResponseTime() == 0L)
        {
            // A response time of 0 marks an item that has not yet received any response.
            item.setResponseTime(requestData.getReceive());
            item.setResponseCode(requestData.getResponseCode());
        }

        // If already logged
        else if (item.getResponseCode() == requestData.getResponseCode())
        {
            // The same code arriving again only raises the reuse counter; the first response time
            // is kept.
            item.reuse();
        }

        // Duplicate response
        else
        {
            // A different code replaces the stored one, but the response time stays at the first
            // response.
            item.setResponseCode(requestData.getResponseCode());
        }

        // The item was changed in place, bypassing insertAndCleanUp, so the log must be marked
        // changed here or the edit is not saved.
        mChanged = true;
        save(true);
    }

    /***********************************************************************************************
     * Get url ID for url.
     *
     * @param url Source url.
     * @return Url ID.
     **********************************************************************************************/
    @SuppressWarnings({"BooleanMethodIsAlwaysInverted"})
    private int getUrlId(String url)
    {
        // An empty URL maps to URL_NONE. Order matters: "/toll/personal/" must be tested before
        // "/toll", since the shorter pattern also matches driver toll URLs.
        if (url.isEmpty())
            return URL_NONE;

        else if (url.contains("/toll/personal/"))
            return URL_TOLL_DRIVER;

        else if (url.contains("/toll"))
            return URL_TOLL;

        else if (url.contains("/drivertimes/personal/"))
            return URL_D8;

        else if (url.contains("/driverbehaviour/personal/"))
            return URL_DB;

        else
            return URL_UNKNOWN;
    }
}
