/*
 * Pairs an outgoing event with the reply that comes back on a second event id, so a caller can
 * block until that reply, a cancel or a timeout. Graph events reach onEventProcessing: the
 * outgoing one goes to a consumer, and the incoming one is turned into a T by a supplier, stored
 * in the one-slot mResponse and signalled on mCond. waitForYf waits on the same lock and
 * condition. It first checks a static bucket, shared by all instances with the same incoming id,
 * where replies are also kept when saving unbound messages is on. init must run before any event
 * arrives.
 */
package de.belmeza.yellowfleetapp.upload.event;

import de.belmeza.yellowfleetapp.async.ChainableFuture;
import de.belmeza.yellowfleetapp.async.graph.Graph;
import de.belmeza.yellowfleetapp.async.graph.IEventHandler;
import de.belmeza.yellowfleetapp.logger.Logger;
import de.belmeza.yellowfleetapp.upload.UploadException;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

public abstract class YfMessagePairing<OUT, IN, T> extends IEventHandler<Void> {
    private static final String TAG = "UploadManager";
    /**
     * Buckets are keyed by incoming event id and shared by every instance; access is synchronized
     * on the map itself, and wherever mLock is also held it is taken first.
     */
    private static final Map<String, Set<?>> gUnboundMessages = new HashMap<>();

    private final ReentrantLock mLock = new ReentrantLock();
    private final Condition mCond = mLock.newCondition();
    /**
     * Single reply slot: null means nothing is ready, and a newer reply overwrites one that was
     * never read.
     */
    private final AtomicReference<T> mResponse = new AtomicReference<>(null);
    /**
     * Milliseconds that each await in waitForYf may block.
     */
    private final long mTimeout;
    private final boolean mSaveUnboundMessage;

    /**
     * Weak reference to the completer of the latest event, refreshed on every call to
     * onEventProcessing.
     */
    protected WeakReference<Graph.Completer<?>> mPropagator = null;
    private String mEventOut;
    private String mEventIn;
    private ChainableFuture.Consumer<OUT> mOnOutput;
    private ChainableFuture.Supplier<IN, T> mOnYfMessage;

    protected YfMessagePairing(long timeout, boolean saveUnbound) {
        mTimeout = timeout;
        mSaveUnboundMessage = saveUnbound;
    }

    protected void init(String idToTransmit, ChainableFuture.Consumer<OUT> onOutput, String idFromReceive, ChainableFuture.Supplier<IN, T> onResponse) {
        mEventOut = idToTransmit;
        mEventIn = idFromReceive;
        mOnOutput = onOutput;
        mOnYfMessage = onResponse;

        // A bucket is created once per incoming id and reused by later instances with the same id;
        // keys are only ever added.
        if (mSaveUnboundMessage) {
            synchronized (gUnboundMessages) {
                if (!gUnboundMessages.containsKey(mEventIn)) {
                    gUnboundMessages.put(mEventIn, new HashSet<T>());
                }
            }
        }
    }

    protected void resetResponse() {
        mResponse.set(null);
    }

    /**
     * Clears the slot and drops every bucket entry the predicate accepts.
     */
    protected void resetResponse(ChainableFuture.Supplier<T, Boolean> onUnbountRemove) {
        resetResponse();
        resetUnbound(onUnbountRemove);
    }

    /**
     * Walks the bucket of this incoming id and removes each entry for which the predicate returns
     * true or throws; a throwing predicate counts as a match because result starts as true. Does
     * nothing when saving unbound messages is off.
     */
    @SuppressWarnings("unchecked")
    private void resetUnbound(ChainableFuture.Supplier<T, Boolean> onUnbountRemove) {
        if (mSaveUnboundMessage) {
            synchronized (gUnboundMessages) {
                Set<T> bucket = (Set<T>) gUnboundMessages.get(mEventIn);

                if (bucket != null) {
                    Iterator<T> it = bucket.iterator();
                    boolean result;

                    while (it.hasNext()) {
                        T payload = it.next();
                        result = true;

                        try {
                            result = onUnbountRemove.supply(payload);
                        }
                        catch (Throwable e) {
                            // Nothing
                        }

                        if (result) {
                            it.remove();
                            Logger.get().d(TAG, "Unbound msg removed: " + payload);
                        }
                    }
                }
            }
        }
    }

    /**
     * Routes by id: the outgoing id hands the payload to the output consumer, and the incoming id
     * converts it and publishes the reply. Any other id throws IllegalStateException, including
     * every id before init ran, since the stored ids are still null then.
     */
    @SuppressWarnings("unchecked")
    @Override
    public Void onEventProcessing(Graph.Completer<?> completer, String id, Object payCast) throws Throwable {
        mPropagator = new WeakReference<>(completer);

        if (id.equals(mEventOut)) {
            OUT data = (OUT) payCast;
            mOnOutput.consume(data);
            return null;
        }

        if (id.equals(mEventIn)) {
            IN payload = (IN) payCast;
            // The createEmpty placeholder stays the reply if the supplier throws, so a waiter
            // still wakes while the exception propagates after the finally block.
            T response = createEmpty();

            try {
                response = mOnYfMessage.supply(payload);
            }
            finally {
                mLock.lockInterruptibly();

                try {
                    if (mSaveUnboundMessage) {
                        synchronized (gUnboundMessages) {
                            Set<T> bucket = (Set<T>) gUnboundMessages.get(mEventIn);

                            if (bucket != null) {
                                // With saving on, the reply lands both in the bucket and in
                                // mResponse, so a waiter may take it from either; remOnExit in
                                // waitForYf can clear the bucket copy.
                                bucket.add(response);
                                Logger.get().d(TAG, "Unbound msg added: " + response);
                            }
                        }
                    }

                    mResponse.set(response);
                    // signal wakes only one waiting thread.
                    mCond.signal();
                }
                finally {
                    mLock.unlock();
                }
            }
            return null;
        }

        throw new IllegalStateException("Unknown event: " + id);
    }

    /**
     * Returns and removes the first bucket entry, in HashSet iteration order, that the predicate
     * accepts or makes throw; null when saving is off or nothing matches.
     */
    @SuppressWarnings("unchecked")
    protected T getIfAny(ChainableFuture.Supplier<T, Boolean> remover) {
        if (mSaveUnboundMessage) {
            synchronized (gUnboundMessages) {
                Set<T> bucket = (Set<T>) gUnboundMessages.get(mEventIn);

                if (bucket != null) {
                    Iterator<T> it = bucket.iterator();
                    boolean result;

                    while (it.hasNext()) {
                        T payload = it.next();
                        result = true;

                        try {
                            result = remover.supply(payload);
                        }
                        catch (Throwable e) {
                            // Nothing
                        }

                        if (result) {
                            it.remove();
                            Logger.get().d(TAG, "Unbound msg retrieved: " + payload);
                            return payload;
                        }
                    }
                }
            }
        }

        return null;
    }

    /**
     * Returns a reply and consumes it from the slot; a bucket match through remover answers at
     * once without waiting. On a cancel of obj, the observer puts a createEmpty placeholder into
     * an empty slot and sets cancelFlag, which becomes a Fatal upload exception. If a real reply
     * already sat in the slot, compareAndSet fails and that reply is returned instead.
     */
    protected T waitForYf(ChainableFuture<?> obj, ChainableFuture.Supplier<T, Boolean> remover, ChainableFuture.Supplier<T, Boolean> remOnExit) throws Throwable {
        final AtomicBoolean cancelFlag = new AtomicBoolean(false);
        final long observerId = obj.registerOnCancelObserver(() -> {
            Logger.get().d(TAG, "MESSAGE PAIRING: cancel detected");
            T err = createEmpty();

            mLock.lockInterruptibly();
            try {
                cancelFlag.set(mResponse.compareAndSet(null, err));
                mCond.signal();
            }
            finally {
                mLock.unlock();
            }
        });
        T response = null;

        mLock.lockInterruptibly();
        try {

            if (remover != null)
                response = getIfAny(remover);

            if (response == null) {
                while (mResponse.get() == null) {
                    // Each wake-up with the slot still empty starts a fresh window: with mTimeout
                    // 5000, a signal at 3 s that leaves the slot null allows up to 5 more seconds.
                    if (!mCond.await(mTimeout, TimeUnit.MILLISECONDS)) {
                        mResponse.set(null); // Reset
                        throw new UploadException.Fatal(new TimeoutException("Missing YF response."));
                    }
                }

                if (cancelFlag.get()) throw new UploadException.Fatal(new TimeoutException("YF response cancelled."));
                // getAndSet empties the slot so the next call waits for a new reply.
                response = mResponse.getAndSet(null);
            }

            // Runs only after a reply was obtained; every exception above skips it.
            if (remOnExit != null) resetUnbound(remOnExit);
        }
        finally {
            // A cancel placeholder is dropped, also when the bucket answered, so the next wait
            // does not take it for a reply.
            if (cancelFlag.get()) mResponse.set(null); // Reset
            mLock.unlock();
            // The observer is removed after unlocking, so a later cancel no longer touches the
            // slot.
            obj.removeOnCancelObserver(observerId);
        }

        return response;
    }

    /**
     * Serves both as the reply when the supplier throws and as the cancel placeholder.
     */
    protected abstract T createEmpty();
}
