/*
 * Network contract: createNew yields a request to fill, enqueue sends it with optional cache
 * windows, and optGetError maps a failure to a NetworkError or null.
 */
package de.belmeza.lib.common.virtual;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import org.json.JSONObject;

public interface INetwork {

    @Nullable
    NetworkError optGetError(@NonNull Throwable throwable);

    @NonNull
    IApiRequest createNew();

    @NonNull
    ITask<JSONObject> enqueue(@NonNull IApiRequest request);

    @NonNull
    ITask<JSONObject> enqueue(@NonNull IApiRequest request, long validCacheMillis, long outdatedCacheMillis);

    record NetworkError(int code, @NonNull String message) {
    }
}
