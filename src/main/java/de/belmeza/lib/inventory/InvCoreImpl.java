/*
 * Process-wide holder for the host collaborators and feature flags that InvCore.init passes in,
 * plus the table of inventory API commands. instance() lazily creates the single object; attach
 * fills atomic references and volatile flags and registers a SyncManager.EventHolder with the
 * Graph lifecycle, and the rest of the library reads these back through small getters. Until
 * attach runs, the references stay null and the flags keep their defaults. ApiCmd tells
 * ApiRequest, for each endpoint, its path, base URL and hashing mode.
 */
package de.belmeza.lib.inventory;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import de.belmeza.app.libyfapl.graph.Graph;
import de.belmeza.lib.apicache.ApiRequest;
import de.belmeza.lib.apicache.ApiRequest.HashMethod;
import de.belmeza.lib.common.virtual.IBackgroundNotify;
import de.belmeza.lib.common.virtual.IExLogger;
import de.belmeza.lib.common.virtual.IFileStorage;
import de.belmeza.lib.common.virtual.fun.Producer;

import java.util.Objects;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicReference;

class InvCoreImpl {
    /**
     * Endpoint descriptions consumed by ApiRequest; only the profiles command asks for hashing as
     * an argument.
     */
    enum ApiCmd implements ApiRequest.IApiCommand {
        FETCH_INVENTORIES("/inventory/inventories", InvCoreImpl.BASE_URL, HashMethod.NOTHING),
        FETCH_INV_PROFILES("/inventory/profiles", InvCoreImpl.BASE_URL, HashMethod.AS_ARGUMENT),
        FETCH_INV_LAST_POS ("/inventory/position", InvCoreImpl.BASE_URL, HashMethod.NOTHING),
        FETCH_INV_BEACONS ("/inventory/beacons", InvCoreImpl.BASE_URL, HashMethod.NOTHING),
        ;

        private final String mCommand;
        private final String mBaseUrl;
        private final HashMethod mHashed;

        ApiCmd(String command, String baseUrl, HashMethod hashed) {
            mCommand = command;
            mBaseUrl = baseUrl;
            mHashed = hashed;
        }

        @Override
        public String baseUrl() {
            return mBaseUrl;
        }

        @Override
        public HashMethod isHashed() {
            return mHashed;
        }

        @Override
        public boolean excludeMasterBuddy() {
            // True for every command except FETCH_INV_PROFILES, which is the only one not
            // excluded.
            return this != FETCH_INV_PROFILES;
        }

        @Override
        public String asUrlPath(String... args) throws IllegalArgumentException {
            // A path with a %s placeholder needs at least one argument and is filled by
            // String.format; none of the four paths here contains one, so each is returned
            // unchanged and any arguments are ignored.
            if(mCommand.contains("%s")) {
                if(args.length == 0) throw new IllegalArgumentException("The argument is missing.");
                return String.format(mCommand, (Object[]) args);
            } else {
                return mCommand;
            }
        }

        @Override
        public String asDefaultUrl(String... args) throws IllegalArgumentException {
            // Joins base URL and path, e.g. BASE_URL followed by "/inventory/beacons" for
            // FETCH_INV_BEACONS.
            return mBaseUrl + asUrlPath(args);
        }
    }

    private final static String BASE_URL  = "https://api.inventory-service.example/api/v1";

    /**
     * Shared executor that runs work on the calling thread, handed out by de() for chains that
     * must not switch threads.
     */
    static private final DirectExecutor gDirectExecutor = new InvCoreImpl.DirectExecutor();
    private static InvCoreImpl gInstance = null;

    /**
     * Atomic references let the collaborators be replaced by attach while other threads read them.
     */
    private final AtomicReference<IApiPreCreator> mApiHostCreator = new AtomicReference<>(null);
    private final AtomicReference<IExLogger> mHostLogger = new AtomicReference<>(null);
    private final AtomicReference<IFileStorage> mHostFS = new AtomicReference<>(null);
    private final AtomicReference<IBackgroundNotify> mUiNotificator = new AtomicReference<>(null);
    private final AtomicReference<Producer<Context>> mFetchContext = new AtomicReference<>(null);
    private Graph.ILifecycleManager mGraphEventHolder = null;
    /**
     * Defaults until attach: retries on, beacons off, full profiles on; InventoryObserver reads
     * the profile flag in its constructor.
     */
    private volatile boolean mUseReTry = true;
    private volatile boolean mUseBeacons = false;
    private volatile boolean mUseFullProfiles = true;

    private static class DirectExecutor implements Executor {
        @Override
        public void execute(Runnable command) {
            // Runs synchronously on the caller's thread, so anything scheduled through de()
            // completes before execute returns.
            command.run();
        }
    }

    @NonNull
    static Executor de() {
        return gDirectExecutor;
    }

    /**
     * Synchronized on the class so concurrent first callers all receive the same instance.
     */
    static synchronized InvCoreImpl instance() {
        if (gInstance == null) {
            gInstance = new InvCoreImpl();
        }

        return gInstance;
    }

    /**
     * The flags are assigned before the EventHolder is built because it is constructed from
     * mUseBeacons.
     */
    void attach(@Nullable IApiPreCreator apiHostCreator, @Nullable IBackgroundNotify uiNotify, @Nullable IExLogger logger, @Nullable IFileStorage fs, @NonNull Producer<Context> fetchContext, boolean useReTry, boolean useBeacons, boolean useFullProfiles) {
        mApiHostCreator.set(apiHostCreator);
        mHostLogger.set(logger);
        mHostFS.set(fs);
        mUiNotificator.set(uiNotify);
        mFetchContext.set(fetchContext);

        mUseReTry = useReTry;
        mUseBeacons = useBeacons;
        mUseFullProfiles = useFullProfiles;

        mGraphEventHolder = new SyncManager.EventHolder(mUseBeacons);
        Graph.instance().registerLifeCycle(mGraphEventHolder);
    }

    @NonNull
    public Context ctx() {
        try {
            // Returns the application context of whatever the producer makes; with no producer, or
            // if make() throws, the failure comes back wrapped in a RuntimeException.
            return Objects.requireNonNull(mFetchContext.get()).make().getApplicationContext();
        } catch(Throwable e) {
            throw new RuntimeException(e);
        }
    }

    IApiPreCreator hostApiCreator() {
        return mApiHostCreator.get();
    }
    IBackgroundNotify uiNotificator() { return mUiNotificator.get(); }

    void logOut(@NonNull String from, @NonNull IExLogger.LogLevel level, @NonNull String message, @Nullable Throwable ex) {
        if(ex != null) {
            // The exception text is appended in brackets, e.g. "sync failed [java.io.IOException:
            // timeout]", because the host logger takes only a message string.
            message += " [" + ex + "]";
        }

        mHostLogger.get().log(from, level, message);
    }
    IFileStorage fs() { return mHostFS.get(); }

    boolean useReTry() { return mUseReTry; }
    boolean useBeacons() { return mUseBeacons; }
    boolean useFullProfiles() { return mUseFullProfiles; }
}
