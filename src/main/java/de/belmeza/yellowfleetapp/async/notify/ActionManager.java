/*
 * Keeps a process-wide queue of long-running module actions and reports its head to registered
 * visual adapters on a GUI executor. begin() adds a running entry and returns a Completer; the
 * completer's one-shot success or failure calls back into the shared instance, which removes
 * succeeded entries and moves failed ones to the front. Failed entries stay queued until
 * dismissTop() collects and removes them. Queue access is guarded by the mActions lock, and
 * changes are followed by signal(), which snapshots size, head state and head fail reason.
 */
package de.belmeza.yellowfleetapp.async.notify;

import de.belmeza.app.libyfapl.ChainableFuture;
import de.belmeza.yellowfleetapp.app.DeviceIdentification;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicReference;

public class ActionManager {
    public enum State {
        EMPTY,
        RUNNING,
        FAILED
    }


    /**
     * Each overload routes to instance(Executor, boolean), so only the first call's executor and
     * test flag take effect.
     */
    public static ActionManager instance() {
        return instance(new ChainableFuture.GuiExecutor(), false);
    }

    public static ActionManager instance(boolean unitTest) {
        return instance(new ChainableFuture.GuiExecutor(), unitTest);
    }

    /**
     * The first manager stored wins; later calls still build a manager, running the device check
     * unless unitTest is true, but discard it and return the stored one.
     */
    public static ActionManager instance(Executor gui, boolean unitTest) {
        final ActionManager mgr = new ActionManager(gui, unitTest);
        if(gInstance.compareAndSet(null, mgr)) {
            return mgr;
        }

        return gInstance.get();
    }

    private static final AtomicReference<ActionManager> gInstance = new AtomicReference<>(null);
    private final boolean mDemo;
    private ActionManager(Executor gui, boolean unitTest) {
        // Demo mode is set for a device reporting a valid IMEI equal to one fixed value; in that
        // mode failures are handled as successes and adapters are not notified.
        mDemo = !unitTest && DeviceIdentification.get().isImeiValid()
                && DeviceIdentification.get().getImei().equals("999999999999GGL");
        mMainThread = gui;
    }
    private final Executor mMainThread;


    //region [TASK LOGIC]

    public interface Completer {
        void makeSuccess();
        void makeSuccessUnitTest(boolean unitTest);
        void makeFailed(String failReason);
        void makeFailedUnitTest(String failReason, boolean unitTest);
    }

    public Completer begin(ModuleIdentifiers identifies) {
        final CompleterImpl impl = new CompleterImpl(identifies);

        //region [Append in the list, but adhere failed entries]

        synchronized (mActions) {
            // Failed entries are kept at the front, so the new entry goes after the leading run of
            // FAILED entries. With [FAILED, FAILED, RUNNING] insertPos ends at 2, giving [FAILED,
            // FAILED, new, RUNNING].
            int insertPos = 0;
            while (insertPos < mActions.size() && mActions.get(insertPos).mState.get() == ActionManager.State.FAILED) {
                ++insertPos;
            }

            mActions.add(insertPos, impl);
        }

        //endregion


        signal(null);
        return impl;
    }

    public boolean hasFailed() {
        synchronized (mActions) {
            for (CompleterImpl impl : mActions) {
                if (impl.mState.get() == ActionManager.State.FAILED) {
                    return true;
                }
            }

            return false;
        }
    }

    /**
     * Returns the head state and removes every failed entry, collecting their modules and the
     * first non-null fail reason in queue order; other modules are added only when the head is
     * RUNNING. Example: [FAILED a, RUNNING b] yields FAILED, {a} and a's reason, leaving [RUNNING
     * b]; a second call yields RUNNING, {b} and removes nothing.
     */
    public Now dismissTop() {
        State state;
        Set<ModuleIdentifiers> current = new HashSet<>();
        String failed = null;

        synchronized (mActions) {
            if (mActions.isEmpty()) {
                state = State.EMPTY;
            }
            else {
                state = mActions.get(0).mState.get();
            }

            Iterator<CompleterImpl> it = mActions.iterator();
            while (it.hasNext()) {
                final CompleterImpl impl = it.next();
                if(impl.mState.get() == ActionManager.State.FAILED) {
                    current.add(impl.mModuleID);

                    if(failed == null) {
                        failed = impl.mFailReason.get();
                    }

                    it.remove();
                }
                else if(state == State.RUNNING) {
                    current.add(impl.mModuleID);
                }
            }
        }

        // A signal is sent only when the head was FAILED, so adapters then see the queue after the
        // failed entries were removed.
        if(state == State.FAILED) {
            signal(null);
        }

        return new Now(state, current, failed);
    }

    private final List<CompleterImpl> mActions = new LinkedList<>();

    private static class CompleterImpl implements Completer {
        private CompleterImpl(ModuleIdentifiers identifies) {
            mModuleID = identifies;
        }

        @Override
        public void makeSuccess() {
            makeSuccessUnitTest(false);
        }

        @Override
        public void makeSuccessUnitTest(boolean unitTest) {
            // The compare-and-set lets only the first outcome through: a repeated makeSuccess, or
            // makeSuccess after a failure, does nothing.
            if (mState.compareAndSet(State.RUNNING, State.EMPTY)) {
                ActionManager.instance(unitTest).makeSuccess(this);
            }
        }

        @Override
        public void makeFailed(String failReason) {
            makeFailedUnitTest(failReason, false);
        }

        @Override
        public void makeFailedUnitTest(String failReason, boolean unitTest) {
            // The first reason passed is kept; later reasons never replace it.
            mFailReason.compareAndSet(null, failReason);
            if (mState.compareAndSet(State.RUNNING, State.FAILED)) {
                ActionManager.instance(unitTest).makeFailed(this);
            }
        }

        /**
         * Entries start RUNNING and move at most once, to EMPTY on success or FAILED on failure.
         */
        private final AtomicReference<ActionManager.State> mState = new AtomicReference<>(ActionManager.State.RUNNING);
        private final AtomicReference<String> mFailReason = new AtomicReference<>(null);
        private final ModuleIdentifiers mModuleID;
    }

    private void makeSuccess(CompleterImpl impl) {
        boolean removed;
        synchronized (mActions) {
            // Removal returns false when the entry is no longer queued, and then no signal is
            // sent.
            removed = mActions.remove(impl);
        }

        if(removed) {
            signal(null);
        }
    }

    private void makeFailed(CompleterImpl impl) {
        // In demo mode a failure takes the success path, so the entry is simply removed.
        if(mDemo) {
            makeSuccess(impl);
            return;
        }

        int idx;
        synchronized (mActions) {
            idx = mActions.indexOf(impl);
            // A failed entry moves to the front so it becomes the head shown to adapters; one
            // already at index 0 stays, and an entry no longer queued (index -1) causes no signal.
            if(idx > 0) {
                mActions.remove(idx);
                mActions.add(0, impl);
            }
        }

        if(idx >= 0) {
            signal(null);
        }
    }

    //endregion


    //region [OUTPUT LOGIC]

    public static class Now {
        public final State mCurrentState;
        public final Set<ModuleIdentifiers> mCurrentActivities;
        public final String mFailReason;

        private Now(State state, Set<ModuleIdentifiers> activities, String reason) {
            mCurrentState = state;
            mCurrentActivities = activities;
            mFailReason = reason;
        }
    }

    /**
     * runningActionNumber is the whole queue size, failed entries included.
     */
    public interface VisualAdapter {
        void onChange(int runningActionNumber, State queueState, String failReason);
    }

    /**
     * Tokens start at 1 and grow by one per attach; only the new adapter gets an immediate signal,
     * so it shows the current state without waiting for the next change.
     */
    public long attach(VisualAdapter interp) {
        ++mNextToken;
        mVisuals.put(mNextToken, interp);

        signal(interp);
        return mNextToken;
    }

    public void detach(long token) {
        mVisuals.remove(token);
    }

    /**
     * Size, head state and reason are read together under the lock so the posted callback sees one
     * consistent snapshot; a null adapter means broadcast to every attached adapter.
     */
    private void signal(VisualAdapter interp) {
        final int size;
        final State state;
        final String failed;

        synchronized (mActions) {
            size = mActions.size();
            if(size > 0) {
                state = mActions.get(0).mState.get();
                failed = mActions.get(0).mFailReason.get();
            }
            else {
                state = State.EMPTY;
                failed = null;
            }
        }

        if(!mDemo) {
            mMainThread.execute(() -> {
                if (interp == null) {
                    for (VisualAdapter adp : mVisuals.values()) {
                        adp.onChange(size, state, failed);
                    }
                } else {
                    // Direct notification for new visual
                    interp.onChange(size, state, failed);
                }
            });
        }
    }

    private long mNextToken = 0;
    private final Map<Long,VisualAdapter> mVisuals = new HashMap<>();

    //endregion
}
