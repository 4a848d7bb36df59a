/*
 * Process-wide event bus keyed by Occurrence.event(). subscribe stores a consumer under a fresh
 * token, and unsubscribe removes it by that token. publish copies the key's consumers under the
 * map lock, then calls each one on the caller's thread after releasing the lock.
 */
package de.belmeza.yellowfleetapp.async;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import de.belmeza.yellowfleetapp.async.ChainableFuture.Consumer;
import de.belmeza.yellowfleetapp.utils.Pair;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Basic class for sending events.
 */
public class Flow {

    /**
     * Pre-incremented, so the first token is 1; 0 never names a subscription and means nothing was
     * added.
     */
    private final AtomicLong mTokenCounter = new AtomicLong(0);
    /**
     * Maps an event name to its (token, consumer) pairs; every access holds the lock on this map.
     */
    private final Map<String, Set<Pair<Long, Consumer<?>>>> mSubscriptions = new HashMap<>();

    private static Flow gInstance = null;

    public interface Occurrence {
        String event();
    }

    public static synchronized Flow instance() {
        if (gInstance == null) {
            gInstance = new Flow();
        }
        return gInstance;
    }

    private Flow() {
        // Intentionally empty
    }

    /**
     * Called by subscribe and publish with the map lock held; publish passes a null action only to
     * make sure the key exists.
     */
    @SuppressWarnings("SameParameterValue")
    private long addIfSubscription(@NonNull Occurrence occurrence, @Nullable Consumer<?> action) throws IllegalStateException {
        final String key = occurrence.event();
        final Set<Pair<Long, Consumer<?>>> actions;

        if (mSubscriptions.containsKey(key)) {
            if (action == null) {
                return 0;
            }

            actions = mSubscriptions.get(key);
            if (actions != null) {
                for (Pair<Long, Consumer<?>> entry : actions) {
                    // Duplicates are found by reference: the same consumer instance twice under
                    // one key throws, while a distinct instance, or the same one under another
                    // key, is accepted.
                    if  (entry.second == action) {
                        throw new IllegalStateException("The same subscription for the key '" + key + "'.");
                    }
                }
            }
        } else {
            // Created even when publish is called with no subscribers, so every published event
            // name keeps an entry, possibly an empty one.
            actions = new HashSet<>();
            mSubscriptions.put(key, actions);
        }

        long token = 0;
        if (action != null && actions != null) {
            token = mTokenCounter.incrementAndGet();
            actions.add(Pair.create(token, action));
        }
        return token;
    }

    public <T> long subscribe(@NonNull Occurrence occurrence, @NonNull Consumer<T> action) {
        synchronized (mSubscriptions) {
            return addIfSubscription(occurrence, action);
        }
    }

    public Flow unsubscribe(long token) {
        synchronized (mSubscriptions) {
            for (Set<Pair<Long, Consumer<?>>> entries : mSubscriptions.values()) {
                Iterator<Pair<Long, Consumer<?>>> iter = entries.iterator();
                while (iter.hasNext()) {
                    Pair<Long, Consumer<?>> entry = iter.next();
                    // Stops at the first match; the emptied set stays in the map, and an unknown
                    // token changes nothing.
                    if (entry.first == token) {
                        iter.remove();
                        return this;
                    }
                }
            }
        }

        return this;
    }

    public <T> int publish(@NonNull Occurrence occurrence, @Nullable T value) throws Throwable {
        // Consumers run from this copy, so one that subscribes or unsubscribes while running does
        // not change the set being iterated; call order follows HashSet iteration.
        final Set<Consumer<T>> entries = new HashSet<>();
        synchronized (mSubscriptions) {
            // Add the event to the subscription resolver to store which events may have been fired.
            // Otherwise, the subscription list and the event itself would have to be correct in all cases.
            addIfSubscription(occurrence, null);

            Set<Pair<Long, Consumer<?>>> subscriptions = mSubscriptions.get(occurrence.event());
            if (subscriptions != null) {
                for (Pair<Long, Consumer<?>> sub : subscriptions) {
                    @SuppressWarnings("unchecked") Consumer<T> consume = (Consumer<T>) sub.second;
                    entries.add(consume);
                }
            }
        }

        for (Consumer<T> entry : entries) {
            // A throwing consumer ends the loop and the throwable leaves publish, so later
            // consumers are skipped.
            entry.consume(value);
        }
        return entries.size();
    }

    public  <T> int surePublish(@NonNull Occurrence occurrence, @Nullable T value) {
        try {
            // Returns 0 whenever a consumer throws. For example, with three subscribers where the
            // second one called throws, the result is 0 although one consumer already ran.
            return publish(occurrence, value);
        } catch (Throwable ignored) {
            // In general it is not possible that the publisher can throw an exception
            // The consumers bear the "responsibility" for this
        }
        return 0;
    }

}
