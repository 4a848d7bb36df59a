package de.belmeza.lib.common.virtual;

import androidx.annotation.NonNull;

public interface IApiRequest {

    void setUrl(@NonNull Commands commands);  // Predefined Urls

    /**
     * Commands without a mapped path throw in setUrl, so those requests must use this.
     */
    void setRawUrl(@NonNull String url);  // Use this independent from the predefined Url if not implemented before.
    void setUrlParameters(@NonNull String... params);
    /**
     * When enabled, the request is sent with rawEnqueue instead of enqueue.
     */
    void enableParallelExecution(boolean enable);

    enum Commands {
        INVENTORIES,

        INVENTORY_PROFILE,
        INVENTORY_LAST_POS,
        INVENTORY_BEACONS,
        INVENTORY_SUBMIT,
    }

}
