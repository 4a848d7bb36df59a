/*
 * Builds and runs a table-driven state machine in which states and events are matched only by
 * their integer ids. A Builder fills a map from source-state id to event id to Cell, checks it in
 * build(), and hands it to a CoreImpl that holds the current state. Each fire runs the matching
 * Cell on an executor and stores the state it returns. When the Cell throws, the optional LogOut
 * sees the error and the Cell's exception handler may pick a recovery state. Events without an
 * entry for the current state are ignored.
 */
package de.belmeza.yellowfleetapp.core.utils;

import android.util.Pair;

import de.belmeza.app.libyfapl.ChainableFuture;
import de.belmeza.app.libyfapl.QueuedExecutor;
import de.belmeza.lib.common.virtual.fun.BiSupplier;
import de.belmeza.lib.common.virtual.fun.Supplier;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicReference;

@SuppressWarnings({"UnusedReturnValue", "unused"})
public class StateMachine {

    @FunctionalInterface
    public interface State {
        int state();
    }

    @FunctionalInterface
    public interface Event {
        int event();
    }

    public static class Stage<S extends State, E extends Event> extends Pair<S, E> {

        private Stage(final S first, final E second) {
            super(first, second);
        }
    }

    // Called twice per handled event: first before the Cell runs, with dst null, then after it
    // with the new state. After a failure both calls carry the throwable, the first with dst null
    // and the second with the recovered or unchanged state.
    @FunctionalInterface
    public interface LogOut<S extends State, E extends Event> {
        void logOut(S src, E event, S dst, Throwable e);
    }

    public interface Core<E extends Event> {
        int getCurrentState();
        <P> void fire(final E event, final P payload);
        void fire(final E event);
    }

    // Each constructor sets exactly one of mBiExecutor and mExecutor, and fire uses mBiExecutor
    // when it is set, passing it the payload. A null mOnException leaves the source state in place
    // when the Cell throws.
    private static class Cell <S extends State, E extends Event, P> {
        private final BiSupplier<Stage<S, E>, P, S> mBiExecutor;
        private final Supplier<Stage<S, E>, S>      mExecutor;
        private final Supplier<Throwable, S>        mOnException;

        private Cell(final BiSupplier<Stage<S, E>, P, S> biExecutor, final Supplier<Throwable, S> onException) {
            mBiExecutor         = biExecutor;
            mExecutor           = null;
            mOnException        = onException;
        }

        private Cell(final Supplier<Stage<S, E>, S> executor, final Supplier<Throwable, S> onException) {
            mExecutor     = executor;
            mBiExecutor   = null;
            mOnException  = onException;
        }
    }

    private static class CoreImpl<S extends State, E extends Event> implements Core<E> {

        private final Executor mExecutor;
        private final StateMachine.LogOut<S, E> mLogger;
        private final Map<Integer, Map<Integer, Cell<S, E, Object>>> mTransitions;

        private S mCurrentState;

        private CoreImpl(final Executor executor, final StateMachine.LogOut<S, E> logger,
                                   final Map<Integer, Map<Integer, Cell<S, E, Object>>> transitions, final S startState) {

            // Without an executor from Builder.set, transitions run on the queue looked up by
            // FST_QUEUE_THREAD, a name shared by every machine built without one.
            mExecutor       = (executor == null) ? QueuedExecutor.Pool.instance().byName(FST_QUEUE_THREAD) : executor;
            mLogger         = logger;
            mTransitions    = transitions;
            mCurrentState   = startState;
        }

        @Override
        public int getCurrentState() {
            return mCurrentState.state();
        }

        @Override
        public <P> void fire(final E event, final P payload) {
            // Carries the source state to the completion callback. It stays null when no Cell
            // matched or the first log call failed, and the callback then does nothing.
            final AtomicReference<S> reference = new AtomicReference<>(null);
            ChainableFuture.runAsync(() -> {
                // The state is read when the task runs, not when fire was called.
                final Map<Integer, Cell<S, E, Object>> s = mTransitions.get(mCurrentState.state());
                if(s != null) {
                    final Cell<S, E, Object> c = s.get(event.event());
                    if(c != null) {
                        if(mLogger != null)
                            mLogger.logOut(mCurrentState, event, null, null);

                        // Saved before the Cell runs so that a failure can still be traced back to
                        // its source state.
                        reference.set(mCurrentState);
                        // For example, with a Supplier added for (IDLE, START) that returns
                        // RUNNING, fire(START) while in IDLE passes Stage(IDLE, START) and stores
                        // RUNNING.
                        mCurrentState = c.mBiExecutor == null ?
                                        c.mExecutor.supply(new StateMachine.Stage<>(reference.get(), event)) :
                                        c.mBiExecutor.supply(new StateMachine.Stage<>(reference.get(), event), payload);

                        if(mLogger != null)
                            mLogger.logOut(reference.get(), event, mCurrentState, null);
                    }
                }
            }, mExecutor).whenCompleteAsync((v, e) -> {
                if(e != null) {
                    // getAndSet(null) consumes the saved source state. The Cell is looked up again
                    // from that state because the task's locals are out of reach here.
                    final S currentState = reference.getAndSet(null);
                    if(currentState != null) {
                        final Map<Integer, Cell<S, E, Object>> s = mTransitions.get(currentState.state());
                        if(s != null) {
                            if (mLogger != null)
                                mLogger.logOut(currentState, event, null, e);

                            final Cell<S, E, Object> c = s.get(event.event());
                            if (c != null) {
                                if (c.mOnException != null)
                                    mCurrentState = c.mOnException.supply(e);
                            }

                            if(mLogger != null)
                                mLogger.logOut(currentState, event, mCurrentState, e);
                        }
                    }
                }
            }, ChainableFuture.de());
        }

        @Override
        public void fire(final E event) {
            fire(event, null);
        }
    }

    public static class Builder<S extends State, E extends Event> {

        private final Map<Integer, Map<Integer, Cell<S, E, Object>>> mTransitions;
        private final S mStartState;
        private final Collection<S> mStateSet;
        private final Collection<E> mEventSet;

        private Executor mExecutor;
        private LogOut<S, E> mLogger;

        public Builder(final S startState, final Collection<S> stateSet, final Collection<E> eventSet) {
            mTransitions = new HashMap<>();
            mExecutor = null;
            mLogger = null;

            mStartState = startState;
            mStateSet = stateSet;
            mEventSet = eventSet;
        }
        /**
         * Every state in mStateSet needs at least one transition, and every event in mEventSet
         * must be used by one of those states, or build throws. With states {A, B} and events {X,
         * Y}, where A and B handle only X, Y is left over and build fails. Matched events are
         * removed from the caller's collection through its iterator, so that collection must
         * support removal and is empty after a successful build.
         */
        private void validateEventAndState() {
            for (S s : mStateSet) {
                final Map<Integer, Cell<S, E, Object>> map = mTransitions.get(s.state());
                if (map == null || map.isEmpty())
                    throw new IllegalStateException("State not found" + s);

                final Set<Integer> eventSet = map.keySet();
                for (final int eventId : eventSet) {
                    final Iterator<E> it = mEventSet.iterator();
                    while(it.hasNext()) {
                        if(it.next().event() == eventId) {
                            it.remove();
                            break;
                        }
                    }
                }
            }

            if (!mEventSet.isEmpty())
                throw new IllegalStateException("No Events were given");
        }

        /**
         * Creates the inner map on the first add for a source state.
         */
        private Map<Integer, Cell<S, E, Object>> fetchEventMap(final S src) {
            Map<Integer, Cell<S, E, Object>> cellMap = mTransitions.get(src.state());
            if(cellMap == null)
                mTransitions.put(src.state(), (cellMap = new HashMap<>()));
            return cellMap;
        }

        /**
         * A second add for the same source state and event id throws IllegalStateException. The
         * payload given to fire must fit P, since the Cell stores it as Object.
         */
        @SuppressWarnings({"unchecked", "rawtypes"})
        public <P> Builder<S, E> add(final S src, final E event, final BiSupplier<Stage<S, E>, P, S> executor) {
            final Map<Integer, Cell<S, E, Object>> eventMap = fetchEventMap(src);
            // the payload type is stored erased to Object
            if((eventMap.put(event.event(), new Cell<S, E, Object>((BiSupplier) executor, null))) != null)
                throw new IllegalStateException("Attempt to override existing Cell!" + eventMap);

            return this;
        }

        /**
         * onException maps the throwable to the state to move to when the executor throws.
         */
        @SuppressWarnings({"unchecked", "rawtypes"})
        public <P> Builder<S, E> add(final S src, final E event, final BiSupplier<Stage<S, E>, P, S> executor, final Supplier<Throwable, S> onException) {
            final Map<Integer, Cell<S, E, Object>> eventMap = fetchEventMap(src);
            // the payload type is stored erased to Object
            if((eventMap.put(event.event(), new Cell<S, E, Object>((BiSupplier) executor, onException))) != null)
                throw new IllegalStateException("Attempt to override existing Cell!" + eventMap);

            return this;
        }

        public Builder<S, E> add(final S src, final E event, final Supplier<Stage<S, E>, S> executor) {
            final Map<Integer, Cell<S, E, Object>> eventMap = fetchEventMap(src);
            if((eventMap.put(event.event(), new Cell<>(executor, null))) != null)
                throw new IllegalStateException("Attempt to override existing Cell!" + eventMap);

            return this;
        }

        public Builder<S, E> add(final S src, final E event, final Supplier<Stage<S, E>, S> executor, final Supplier<Throwable, S> onException) {
            final Map<Integer, Cell<S, E, Object>> eventMap = fetchEventMap(src);
            if((eventMap.put(event.event(), new Cell<>(executor, onException))) != null)
                throw new IllegalStateException("Attempt to override existing Cell!" + eventMap);

            return this;
        }

        public Builder<S, E> set(final Executor executor) {
            mExecutor = executor;
            return this;
        }

        /**
         * A null logger, the default, skips all logging in fire.
         */
        public Builder<S, E> set(final LogOut<S, E> logger) {
            mLogger = logger;
            return this;
        }

        /**
         * The transition map is passed on without copying, so later add calls on this Builder also
         * change the built machine.
         */
        public Core<E> build() {
            validateEventAndState();
            return new CoreImpl<>(mExecutor, mLogger, mTransitions, mStartState);
        }
    }

    private static final String FST_QUEUE_THREAD = StateMachine.class.getName() + ".fst";
}
