/*
 * Runs a periodic WorkManager job that, while the network is connected, executes
 * EstablishTCPConnection and logs the step it ends with. The static start method enqueues the job
 * as unique periodic work, and cancel removes work carrying the same tag. Both perform the
 * WorkManager operation on a background future, block for its result, and log success or the
 * unwrapped error. doWork is called by WorkManager, and onStopped marks the instance so a later
 * doWork returns at once.
 */
package de.belmeza.yellowfleetapp.communication;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.Constraints;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.Operation;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import de.belmeza.yellowfleetapp.app.YellowFleetApp;
import de.belmeza.yellowfleetapp.async.ChainableFuture;
import de.belmeza.yellowfleetapp.logger.Logger;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/** this worker checks/establish connection to portal */
public class CheckEstablishPortalConnectionWorker extends Worker {

    public static final String TAG = "CommunicationService-ConnectionWorker";

    /**
     * Set by onStopped and checked only at the beginning of doWork, so a run that is already
     * connecting is not interrupted.
     */
    private final AtomicBoolean mCancelled = new AtomicBoolean(false);

    @SuppressWarnings("WeakerAccess")
    public CheckEstablishPortalConnectionWorker(@NonNull Context context, @NonNull WorkerParameters params) {
        super(context, params);
    }

    @NonNull
    @Override
    public Result doWork() {
        // If the work was stopped before it began, it reports success without attempting a
        // connection.
        if (mCancelled.get()) {
            return Result.success();
        }

        try {
            Logger.get().i(TAG, "Start check...");
            // Blocks the worker thread until the connection attempt finishes.
            EstablishTCPConnection.STEP step = EstablishTCPConnection.execute().get();
            Logger.get().i(TAG, "check end with " + step);
            return Result.success();

        } catch (final Throwable e) {
            // Unwraps the future's wrapper exception so the log shows the originating error. The
            // run is then reported as failed.
            final Throwable error = ChainableFuture.extractOriginException(e);
            Logger.get().e(TAG, "Did finish work with an error", error);
            return Result.failure();
        }
    }

    /**
     * This method is called when to WorkManager actively cancels some work.
     */
    @Override
    public void onStopped() {
        mCancelled.set(true);
    }

    /**
     * Starts the ConnectionWorker
     */
    public static void start() {
        ChainableFuture.produceAsync(() -> {
            final Constraints constraints = new Constraints.Builder()
                    .setRequiredNetworkType(NetworkType.CONNECTED)
                    .build();

            // A 16 minute period sits above WorkManager's 15 minute minimum for periodic work.
            final PeriodicWorkRequest request = new PeriodicWorkRequest.Builder(CheckEstablishPortalConnectionWorker.class, 16, TimeUnit.MINUTES)
                    .setConstraints(constraints)
                    .addTag(TAG)
                    .build();

            // The unique work name equals the tag. Calling start again therefore cancels the
            // existing schedule and enqueues a fresh one instead of adding a second job.
            final Operation operation = WorkManager.getInstance(YellowFleetApp.getAppContext()).enqueueUniquePeriodicWork(TAG, ExistingPeriodicWorkPolicy.CANCEL_AND_REENQUEUE, request);

            //Returning state
            return operation.getResult().get();

        }).whenCompleteAsync((result, error) -> {
            if (error != null) {
                final Throwable throwable = ChainableFuture.extractOriginException(error);
                Logger.get().e(TAG, "start() failed " + throwable);
            } else {
                Logger.get().d(TAG, "start() succeeded: " + result);
            }
        });
    }

    /**
     * This cancels all CommunicationWorker
     */
    public static void cancel() {
        ChainableFuture.produceAsync(() -> {
            // Because start adds TAG to its request, this cancels the periodic job it scheduled.
            final Operation operation = WorkManager.getInstance(YellowFleetApp.getAppContext()).cancelAllWorkByTag(TAG);
            return operation.getResult().get();

        }).whenCompleteAsync((result, error) -> {
            if (error != null) {
                final Throwable throwable = ChainableFuture.extractOriginException(error);
                Logger.get().e(TAG, "cancel() failed " + throwable);
            } else {
                Logger.get().d(TAG, "cancel() succeeded: " + result);
            }
        });
    }
}
