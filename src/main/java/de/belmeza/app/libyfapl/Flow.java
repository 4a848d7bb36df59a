/*
 * Flow is an in-process publish-subscribe hub keyed by the event string of an Occurrence.
 * subscribe registers a Consumer under that string and returns a numeric token, unsubscribe
 * removes an entry by token, and publish hands one message to every consumer currently registered
 * under the string. All reads and writes of the subscription map happen while holding the lock on
 * mSubscriptions. publish copies the consumers under that lock and calls them after releasing it,
 * so a consumer never runs while the lock is held.
 */
package de.belmeza.app.libyfapl;

import de.belmeza.lib.common.virtual.Pair;
import de.belmeza.lib.common.virtual.fun.Consumer;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

@SuppressWarnings({"ClassEscapesDefinedScope", "unused"})
public class Flow {

    private static Flow gInstance = null;
    public static synchronized Flow instance() {
        var lReturn = gInstance;
        if(lReturn == null)
            gInstance = lReturn = new Flow();
        return lReturn;
    }

    // =============================================================================================

    public interface Occurrence {
        String event();
    }

    // =============================================================================================

    private Flow() {
        mTokenCounter = new AtomicLong(0L);
        mSubscriptions = new HashMap<>();
    }

    // =============================================================================================
    // Publish - Subscribe

    private final AtomicLong mTokenCounter;
    private final Map<String, Set<Pair<Long, Consumer<?>>>> mSubscriptions;

    // With a null consumer this only makes sure a set exists for the event and returns 0. With a
    // consumer, the identical instance already registered under the same event is rejected,
    // compared by reference. Otherwise the consumer is added with the next counter value, so the
    // first subscription gets 1 and the second gets 2; 0 is never handed out as a token.
    private long addIfSubscription(Occurrence pEvent, Consumer<?> pConsume) throws IllegalStateException {
        final var event = pEvent.event();
        Set<Pair<Long, Consumer<?>>> lSubscribers;
        if (mSubscriptions.containsKey(event)) {
            if (pConsume == null) return 0L;
            lSubscribers = mSubscriptions.get(event);
            if (lSubscribers != null)
                for (var p : lSubscribers)
                    if (p.second == pConsume)
                        throw new IllegalStateException("The same subscription for the key '" + event + "'.");
        } else
            mSubscriptions.put(event, lSubscribers = new HashSet<>());
        if (pConsume != null && lSubscribers != null) {
            final long t = mTokenCounter.incrementAndGet();
            lSubscribers.add(Pair.create(t, pConsume));
            return t;
        }
        return 0L;
    }

    public <T> long subscribe(Occurrence pEvent, Consumer<T> pConsume) {
        synchronized (mSubscriptions) {
            return addIfSubscription(pEvent, pConsume);
        }
    }

    // Scans every event's set and stops at the first entry with that token, so a token that is
    // unknown or already removed leaves everything unchanged.
    public Flow unsubscribe(long pToken) {
        synchronized (mSubscriptions) {
            for (var subscription : mSubscriptions.values()) {
                Iterator<Pair<Long, Consumer<?>>> it = subscription.iterator();
                Pair<Long, Consumer<?>> entry;
                while (it.hasNext()) {
                    entry = it.next();
                    if (entry.first == pToken) {
                        it.remove();
                        return this;
                    }
                }
            }
        }
        return this;
    }

    @SuppressWarnings("unchecked")
    public <T> int publish(Occurrence pEvent, T pMessage) throws Throwable {
        // If one consumer throws, the consumers after it are skipped and the exception propagates.
        // surePublish then reports 0 even though some consumers may already have run.
        var lHit = new HashSet<Consumer<T>>();
        synchronized (mSubscriptions) {
            // Publishing to an event nobody has subscribed to leaves an empty set registered for
            // it.
            addIfSubscription(pEvent, null);
            var lSubscribers = mSubscriptions.get(pEvent.event());
            if (lSubscribers != null)
                for (var p : lSubscribers)
                    lHit.add((Consumer<T>) p.second);
        }
        for(var c : lHit)
            c.consume(pMessage);
        return lHit.size();
    }

    public <T> int surePublish(Occurrence pOccurrence, T pMessage) {
        try {
            return publish(pOccurrence, pMessage);
        } catch (Throwable thr) {
            return 0;
        }
    }
}
