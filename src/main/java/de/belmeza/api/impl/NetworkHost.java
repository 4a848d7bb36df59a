/*
 * Bridges the library's INetwork contract to BelmeZaAPI. createNew hands out an ApiRequestHost for
 * the caller to fill. enqueue then takes its builder, adds authentication, statistics exclusion
 * and 30-second connect and read timeouts, and wraps the resulting future in a TaskHost.
 * optGetError turns a FailedResult back into a NetworkError.
 */
package de.belmeza.api.impl;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import de.belmeza.api.CacheTTL;
import de.belmeza.api.FailedResult;
import de.belmeza.api.BelmeZaAPI;
import de.belmeza.api.BelmeZaAPIData;
import de.belmeza.lib.common.virtual.IApiRequest;
import de.belmeza.lib.common.virtual.INetwork;
import de.belmeza.lib.common.virtual.ITask;
import de.belmeza.yellowfleetapp.async.ChainableFuture;
import de.belmeza.yellowfleetapp.async.impl.TaskHost;

import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

public class NetworkHost implements INetwork {

    @Nullable
    @Override
    public NetworkError optGetError(@NonNull Throwable throwable) {
        // Only a FailedResult carries a code and a description; any other throwable yields null.
        if (throwable instanceof FailedResult) {
            FailedResult result = (FailedResult) throwable;
            return new NetworkError(result.error(), result.description().toString());
        }
        return null;
    }

    @NonNull
    @Override
    public IApiRequest createNew() {
        return new ApiRequestHost();
    }

    @NonNull
    @Override
    public ITask<JSONObject> enqueue(@NonNull IApiRequest apiRequest) {
        // Only requests made by createNew can be sent; any other IApiRequest falls through to the
        // failed task at the end.
        if (apiRequest instanceof ApiRequestHost) {
            ApiRequestHost host = (ApiRequestHost) apiRequest;
            BelmeZaAPIData.Builder builder = host.builder();
            boolean raw = host.rawExecution();
            try {
                BelmeZaAPI.YfRequest request = BelmeZaAPI.request(ChainableFuture.completedFuture(
                        builder
                            .yfAuthentication(true)
                            .excludeFromStatistics()
                            .create()
                    )).setConnectionTimeout(30, TimeUnit.SECONDS)
                        .setReadTimeout(30, TimeUnit.SECONDS);
                // With parallel execution enabled, the request goes through rawEnqueue(null);
                // otherwise it goes through the regular enqueue.
                return new TaskHost<>(raw ? request.rawEnqueue(null) : request.enqueue());
            } catch (Throwable ignored) {
                // Intentionally empty
            }
        }
        // Also reached when building or enqueuing throws, because the catch swallows the error, so
        // that case reports the same IllegalArgumentException.
        return new TaskHost<>(ChainableFuture.failedFuture(new IllegalArgumentException("Wrong IApiRequest implementation")));
    }

    @Override
    public @NonNull ITask<JSONObject> enqueue(@NonNull IApiRequest apiRequest, long validCacheMillis, long outdatedCacheMillis) {

        if (apiRequest instanceof ApiRequestHost) {
            BelmeZaAPIData.Builder builder = ((ApiRequestHost) apiRequest).builder();

            try {
                // Same setup as the one-argument enqueue, but the flag from
                // enableParallelExecution is not read. Both cache windows are passed in
                // milliseconds, for example 60000 and 600000 for one and ten minutes.
                return new TaskHost<>(
                    BelmeZaAPI.request(ChainableFuture.completedFuture(
                            builder.yfAuthentication(true)
                                    .excludeFromStatistics()
                                    .create()
                            )).setConnectionTimeout(30, TimeUnit.SECONDS)
                        .setReadTimeout(30, TimeUnit.SECONDS)
                        .enqueueWithCache(new CacheTTL.InPlaceCacheUsage(validCacheMillis, outdatedCacheMillis, TimeUnit.MILLISECONDS, TimeUnit.MILLISECONDS))
                );
            } catch (Throwable ignored) {
                // Intentionally empty
            }
        }
        return new TaskHost<>(ChainableFuture.failedFuture(new IllegalArgumentException("Wrong IApiRequest implementation")));
    }
}
