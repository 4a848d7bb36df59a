/*
 * Keeps attached observers in a token-keyed map so they stay referenced while their action runs,
 * and gives Observer subclasses a paired attach and dismiss around an ActionManager entry.
 */
package de.belmeza.yellowfleetapp.async.notify;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

public class ObserverStorage {
    public static class Observer {
        public Observer() {
        }

        /**
         * Repeated attaches do nothing while a completer exists; only after dismiss clears it can
         * a new entry begin.
         */
        protected void attach(ModuleIdentifiers module) {
            if(mCompleter == null) {
                mToken.set(ObserverStorage.instance().append(this));
                mCompleter = ActionManager.instance().begin(module);
            }
        }

        /**
         * Without a prior attach this does nothing; otherwise it reports the outcome, forgets the
         * completer so a later attach can begin a new entry, and removes the stored reference.
         */
        protected void dismiss(boolean failed, String reason) {
            if (mCompleter != null) {
                if (failed) {
                    mCompleter.makeFailed(reason);
                } else {
                    mCompleter.makeSuccess();
                }

                mCompleter = null;
                // Tokens start at 1, so zero marks an observer not in storage; getAndSet makes the
                // removal happen at most once.
                final long token = mToken.getAndSet(0);
                if(token != 0) {
                    ObserverStorage.instance().dismiss(token);
                }
            }
        }

        private ActionManager.Completer mCompleter = null;
        private final AtomicLong mToken = new AtomicLong();
    }


    /**
     * Created lazily under the class lock, so concurrent first calls share one storage.
     */
    private static synchronized ObserverStorage instance() {
        if(gInstance == null) {
            gInstance = new ObserverStorage();
        }

        return gInstance;
    }

    private static ObserverStorage gInstance = null;


    private ObserverStorage() {}


    private long append(Observer observer) {
        synchronized (mStorage) {
            // Incremented under the mStorage lock, so each appended observer gets a distinct
            // token.
            ++mNextToken;
            mStorage.put(mNextToken, observer);
            return mNextToken;
        }
    }

    private void dismiss(long token) {
        synchronized (mStorage) {
            mStorage.remove(token);
        }
    }

    private volatile long mNextToken = 0L;

    private final Map<Long, Observer> mStorage = new HashMap<>();
}
