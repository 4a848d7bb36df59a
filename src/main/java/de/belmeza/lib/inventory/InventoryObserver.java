/*
 * Builds and delivers result containers for inventory queries on behalf of a UI client, tied to an
 * AndroidX lifecycle. On resume or a manual recreate, startUpdate creates a Notificator on the UI
 * thread holding a fresh container, the observer's UUID filter and an optional text filter, and
 * Storage.fetchContent then runs in the background with it; the Notificator's insert, sort and
 * delivery methods fill, order and hand over the container. Delivery returns to the UI thread and
 * passes the container to the client callback. mAllowed gates the cycle: it is true between
 * onResume and onPause, or after beyondLifecycle.
 */
package de.belmeza.lib.inventory;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;

import de.belmeza.app.libyfapl.ChainableFuture;
import de.belmeza.lib.common.virtual.IExLogger;
import de.belmeza.lib.common.virtual.fun.BiConsumer;
import de.belmeza.lib.common.virtual.fun.Producer;
import de.belmeza.lib.common.virtual.fun.Supplier;

import java.lang.ref.WeakReference;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;

public class InventoryObserver<T> implements DefaultLifecycleObserver {
    /**
     * Per-update state: owns the container being filled and the SQL fragments for this fetch,
     * while the observer only supplies callbacks.
     */
    static class Notificator<T> {
        /**
         * Held weakly so a running fetch does not keep the observer alive; if it has been
         * collected, delivery does nothing.
         */
        private final WeakReference<InventoryObserver<T>> mMe;
        private T mContainer;
        private final String mSelect;
        private final BiConsumer<T, Entity> mInsert;
        private final Supplier<T, T> mSorter;
        private final String mDynamicSelectAppendix;
        private final boolean mWithProfileDescription;

        private Notificator(@NonNull InventoryObserver<T> who, @NonNull T container,
                            @NonNull BiConsumer<T, Entity> insert,
                            @Nullable Supplier<T, T> sorter,
                            @Nullable String select, @Nullable Object objectSearch) {
            mMe = new WeakReference<>(who);
            mContainer = container;
            mSelect = select;
            mInsert = insert;
            mSorter = sorter;
            mWithProfileDescription = who.mWithProfileDescription;

            String appendix = null;

            try {
                // Only custom data that is a Producer returning a String yields a text filter; any
                // other data, or an exception from the producer, leaves the appendix null.
                if(objectSearch instanceof Producer) {
                    Object re = ((Producer<?>) objectSearch).make();

                    if(re instanceof String) {
                        // quotes are doubled so the search text stays inside the SQL literal
                        String needle = ((String) re).toUpperCase().replace("'", "''");
                        // For the search text o'neil the clause becomes UPPER(title) LIKE
                        // '%O''NEIL%' OR UPPER(bt) LIKE '%O''NEIL%', a case-insensitive substring
                        // match on either column.
                        appendix = "UPPER(title) LIKE '%" + needle + "%' OR UPPER(bt) LIKE '%" + needle + "%'";
                    }
                }
            } catch(Throwable ignored) {
                // ganz unwichtig, ob wir was dranhängen konnten.
            }

            mDynamicSelectAppendix = appendix;
        }

        @Nullable
        String select() {
            return mSelect;
        }

        @Nullable
        String dynamicFilterSelect() { return mDynamicSelectAppendix; }

        boolean withProfileDesc() { return mWithProfileDescription; }

        void insert(@NonNull Entity inv) {
            // Exceptions from the client's insert callback are dropped here and never reach the
            // caller.
            try {
                mInsert.consume(mContainer, inv);
            } catch(Throwable ignored) {
                // here we allow the data crash if not correctly handled.
            }
        }

        void sort() {
            if(mSorter != null) {
                try {
                    // A sorter returning null keeps the current container, so a sorter that only
                    // reorders in place can return null.
                    T sorted = mSorter.supply(mContainer);

                    if(sorted != null) {
                        mContainer = sorted;
                    }
                } catch(Throwable ignored) {
                    // if the sort fails we deliver the original order
                }
            }
        }

        void delivery(boolean discardData) {
            // Nothing is delivered when the observer has already been garbage-collected.
            InventoryObserver<T> real = mMe.get();
            if(real != null) {
                real.performDelivery(this, discardData);
            }
        }
    }
    /**
     * Custom data kept across updates; recreate and startUpdate fall back to it whenever they
     * receive null.
     */
    private final AtomicReference<Object> mPermanentCustomData = new AtomicReference<>(null);
    private final String mClientTag;
    private final Supplier<Object, T> mCreateEmpty;
    private final String mSelect;
    private final BiConsumer<T, Entity> mInsert;
    private final Supplier<T, T> mSorter;
    private final BiConsumer<T, Boolean> mOnReady;
    private final boolean mWithProfileDescription;
    /**
     * Gate checked on the UI thread in startUpdate; while false no Notificator is created.
     */
    private boolean mAllowed = false;

    InventoryObserver(@NonNull String clientTag,
                      @NonNull Supplier<Object, T> createEmptyContainer,
                      @NonNull BiConsumer<T, Entity> insertEntity,
                      @Nullable Supplier<T, T> sorter,
                      @NonNull BiConsumer<T, Boolean> performDelivery,
                      @NonNull UUID... selection) {
        mClientTag = clientTag;
        mCreateEmpty = createEmptyContainer;
        mInsert = insertEntity;
        mSorter = sorter;
        mOnReady = performDelivery;
        // Takes the profile-description flag from the global setting made by init, not from the
        // caller.
        mWithProfileDescription = InvCoreImpl.instance().useFullProfiles();

        if(selection.length == 1) {
            // One UUID becomes an equality on both halves, e.g. "uuid_most = 1 AND uuid_least =
            // 2".
            mSelect = "uuid_most = " + selection[0].getMostSignificantBits()
                      + " AND uuid_least = " + selection[0].getLeastSignificantBits();
        } else if(selection.length > 1) {
            // Several UUIDs become two IN lists, e.g. most bits 1, 3 and least bits 2, 4 give
            // "uuid_most IN (1,3) AND uuid_least IN (2,4)".
            StringBuilder mosts  = new StringBuilder("uuid_most IN (");
            StringBuilder leasts = new StringBuilder("uuid_least IN (");

            boolean first = true;
            for(UUID q : selection) {
                if(!first) {
                    mosts.append(',');
                    leasts.append(',');
                }

                mosts.append(q.getMostSignificantBits());
                leasts.append(q.getLeastSignificantBits());

                first = false;
            }

            mosts.append(')');
            leasts.append(')');

            mSelect = mosts + " AND " + leasts;
        } else {
            // With no UUIDs the observer has no UUID filter at all.
            mSelect = null;
        }
    }

    InventoryObserver(@NonNull String clientTag,
                      boolean withProfileDescription,
                      @NonNull Supplier<Object, T> createEmptyContainer,
                      @NonNull BiConsumer<T, Entity> insertEntity,
                      @Nullable Supplier<T, T> sorter,
                      @NonNull BiConsumer<T, Boolean> performDelivery) {
        mClientTag = clientTag;
        mCreateEmpty = createEmptyContainer;
        mInsert = insertEntity;
        mSorter = sorter;
        mOnReady = performDelivery;
        mSelect = null;
        // Created without a UUID selection; the caller decides the profile-description flag.
        mWithProfileDescription = withProfileDescription;
    }

    // Methode wenn man nicht an LifeCycle hängen kann, sondern außerhalb
    // mit den Select-Paketen arbeiten will (sinnvolel bei singleObserver)
    public void beyondLifecycle() {
        mAllowed = true;
    }

    /**
     * Stores data used by every later update that is started without its own custom data.
     */
    public void setKeepMyData(@Nullable Object data) {
        mPermanentCustomData.set(data);
    }

    public void recreate(@Nullable Object customData) {
        if(customData == null) {
            customData = mPermanentCustomData.get();
        }

        final Object finalCustomData = customData;
        // When the observer is not allowed, startUpdate yields null and requireNonNull throws
        // inside the background task, so fetchContent is never called.
        ChainableFuture.runAsync(()-> Storage.instance().fetchContent(Objects.requireNonNull(startUpdate(finalCustomData))));
    }

    public void recreate() {
        this.recreate(null);
    }

    @Nullable
    Notificator<T> startUpdate(@Nullable Object customData) throws Exception {
        // Explicit custom data wins; otherwise the kept data from setKeepMyData is used for the
        // text filter.
        final Object finalCustomData = customData == null ? mPermanentCustomData.get() : customData;

        // Builds the Notificator on the UI thread and blocks the calling thread with get() until
        // it exists, so mAllowed and the container factory are always used on the UI thread.
        return ChainableFuture.produceAsyncUI(() -> {
            if(mAllowed) return new Notificator<>(this, mCreateEmpty.supply(customData), mInsert, mSorter, mSelect, finalCustomData);
            return null;
        }).get();
    }

    private void performDelivery(@NonNull Notificator<T> notificator, boolean cleanUpData) {
        // The client callback always runs on the UI thread; its failures are logged at ERROR under
        // the client tag instead of propagating.
        ChainableFuture.runAsyncUI(() -> {
            try {
                mOnReady.consume(notificator.mContainer, cleanUpData);
            } catch(Throwable t) {
                InvCoreImpl.instance().logOut(mClientTag, IExLogger.LogLevel.ERROR, "performDelivery() failed", t);
            }
        });
    }

    @Override
    public void onResume(@NonNull LifecycleOwner owner) {
        // Enabling before recreate matters: recreate's startUpdate returns null while the gate is
        // closed.
        mAllowed = true;
        recreate();
    }

    @Override
    public void onPause(@NonNull LifecycleOwner owner) {
        // Updates already running still deliver; only new startUpdate calls are refused until the
        // next resume.
        mAllowed = false;
    }

    @Override
    public void onDestroy(@NonNull LifecycleOwner owner) {
        // Detaches from the owner's lifecycle so no further callbacks arrive for a destroyed
        // owner.
        owner.getLifecycle().removeObserver(this);
    }
}
