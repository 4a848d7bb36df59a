/*
 * Holds the settings of one network request: every IApiRequest setter writes into a single
 * BelmeZaAPIData.Builder, and NetworkHost reads that builder and the parallel flag through the
 * package-private accessors when the request is sent.
 */
package de.belmeza.api.impl;

import androidx.annotation.NonNull;

import de.belmeza.api.BelmeZaAPIData;
import de.belmeza.lib.common.virtual.IApiRequest;

public class ApiRequestHost implements IApiRequest {

    /**
     * Set by enableParallelExecution; the one-argument enqueue in NetworkHost reads it to choose
     * rawEnqueue instead of enqueue.
     */
    private boolean mRawExecution = false;
    private final BelmeZaAPIData.Builder mBuilder = new BelmeZaAPIData.Builder();

    ApiRequestHost() {
        // Intentionally empty
    }

    BelmeZaAPIData.Builder builder() {
        return mBuilder;
    }

    // region Interface IApiRequest

    @Override
    public void setUrl(@NonNull Commands commands) {
        // Only the first three commands map to a path; INVENTORY_BEACONS, INVENTORY_SUBMIT and any
        // other value throw IllegalStateException.
        switch (commands) {
            case INVENTORIES:
                mBuilder.setUrlPath(BelmeZaAPIData.Command.FETCH_INVENTORIES);
                break;
            case INVENTORY_PROFILE:
                mBuilder.setUrlPath(BelmeZaAPIData.Command.FETCH_INV_PROFILES);
                break;
            case INVENTORY_LAST_POS:
                mBuilder.setUrlPath(BelmeZaAPIData.Command.FETCH_INV_LAST_POS);
                break;
            default:
                throw new IllegalStateException("Not implemented right now.");
        }
    }

    @Override
    public void setRawUrl(@NonNull String url) {
        mBuilder.setRawUrl(url);
    }

    @Override
    public void setUrlParameters(@NonNull String... params) {
        mBuilder.setUrlParameters(params);
    }

    @Override
    public void enableParallelExecution(boolean enable) {
        mRawExecution = enable;
    }

    boolean rawExecution() {
        return mRawExecution;
    }

    // endregion

}
