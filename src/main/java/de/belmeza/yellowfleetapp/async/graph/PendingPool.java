package de.belmeza.yellowfleetapp.async.graph;

import androidx.activity.ComponentActivity;

import de.belmeza.yellowfleetapp.async.ChainableFuture;
import de.belmeza.yellowfleetapp.core.utils.GuiUtils;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Das ist eine Manager, die tasks sammelt, für die ein Kontext nicht vorhanden ist, um auch für eventuell zukünftige Verarbeitungen,
 * auch an einen neu zur Verfügung gestellten Kontext zu binden.
 */
public class PendingPool {

    /**
     * Created lazily by the synchronized instance().
     */
    private static PendingPool gInstance = null;

    /** Anlass, für welches Unabhängige Ausführungen verwaltet werden. */
    public enum Occasion {
        /** Start der Haupt-GUI, bezüglich Views etc. */
        MAIN_UI_START
    }

    /**
     * Exactly one of mConsumer or mSupplier is set, depending on the constructor. Only supplier
     * units carry a completer and an event.
     */
    private static class ExecutionUnit {
        // 2 Suppliers of different implementations
        ChainableFuture.BiConsumer<ComponentActivity, ChainableFuture<Void>> mConsumer = null;
        ChainableFuture.BiSupplier<ComponentActivity, ChainableFuture<Void>, ?> mSupplier = null;
        Graph.Completer<?> mCompleter = null;
        String mGraphEvent = null;

        @SuppressWarnings("TypeParameterHidesVisibleType")
        private ExecutionUnit(
                ChainableFuture.BiSupplier<ComponentActivity, ChainableFuture<Void>, ?> supplier,
                Graph.Completer<?> comp,
                String event) {
            mSupplier = supplier;
            mCompleter = comp;
            // The event is stored with a prefix. For example, event
            // "x" is stored as "pending.ui.x". A non-null mGraphEvent marks a supplier unit.
            mGraphEvent = "pending.ui." + event;
        }

        private ExecutionUnit(ChainableFuture.BiConsumer<ComponentActivity, ChainableFuture<Void>> consumer) {
            mConsumer = consumer;
        }

        /**
         * Führt die Einheit im UI-Thread aus, sobald die zuvor gestartete Einheit abgeschlossen ist.
         *
         * @param which        Completing event.
         * @param activity     Activity to work with.
         * @param futureClaim  Atomic future enabling the alternation of the executions
         */
        private void complete(
                Occasion which,
                ComponentActivity activity,
                AtomicReference<ChainableFuture<Void>> futureClaim) {
            ChainableFuture<Void> current = ChainableFuture.incompleteFuture();
            // Every unit becomes the new tail and waits for its predecessor's future. Units
            // therefore run strictly one after another on the UI thread, across all occasions.
            ChainableFuture<Void> pred = futureClaim.getAndSet(current); // Block
            // The first unit ever has no predecessor, so it starts at once.
            if(pred == null) pred = ChainableFuture.completedFuture(null);
            pred.thenAcceptUI((Void v) -> {
                // If the completer is already done, the work is skipped and the chain is released.
                if(mCompleter != null && mCompleter.get().isDone()) {
                    current.complete(null);
                    return;
                }

                // If the activity is no longer usable, the chain is released and the unit is
                // handed back to the pool. It runs again at once if the occasion is enabled with
                // another activity, otherwise it waits in the pool. Its existing reference is kept.
                try {
                    GuiUtils.ensureActivityBy(activity);
                } catch(Throwable th) {
                    current.complete(null);
                    PendingPool.instance().requeue(which, this, activity);
                    return;
                }

                Object value;
                try {
                    // On success this code never completes current. The supplier or consumer must
                    // complete it, or every later unit stays blocked.
                    if(mSupplier != null) value = mSupplier.supply(activity, current);
                    else {
                        mConsumer.consume(activity, current);
                        value = null;
                    }
                } catch(Throwable th) {
                    // After a throw, current is still completed so that later units can proceed.
                    try {
                        if(mCompleter != null) mCompleter.completeExceptional(th);
                        current.complete(null);
                    }
                    finally {
                        if(mCompleter != null) mCompleter.complete(null);
                    }
                    return;
                }
                // Raw cast, because a wildcard completer cannot accept an Object value.
                if(mCompleter != null) ((Graph.Completer) mCompleter).complete(value);
            });
        }
    }

    /**
     * mPool and mActiveExecutors are only touched while holding the mPool lock.
     */
    private final Map<Occasion, Set<ExecutionUnit>> mPool = new HashMap<>();
    private final Map<Occasion, ComponentActivity> mActiveExecutors = new HashMap<>();
    /**
     * Tail of the unit chain, shared by all occasions; null until the first unit runs.
     */
    private final AtomicReference<ChainableFuture<Void>> mUnitCompleter = new AtomicReference<>(null);

    public static synchronized PendingPool instance() {
        if(gInstance == null) gInstance = new PendingPool();
        return gInstance;
    }

    private PendingPool() {}

    private void requeue(Occasion which, ExecutionUnit unit, ComponentActivity stale) {
        final ComponentActivity activity;
        synchronized(mPool) {
            activity = mActiveExecutors.get(which);
            if(activity == null || activity == stale) {
                if( ! mPool.containsKey(which)) {
                    mPool.put(which, new HashSet<>());
                }
                Objects.requireNonNull(mPool.get(which)).add(unit);
                return;
            }
        }
        unit.complete(which, activity, mUnitCompleter);
    }

    /**
     * Nimmt, falls der aktive Kontext noch nicht abgearbeitet ist, die übergebene Funktion mit auf.
     * Anderenfalls wird sie direkt ausgeführt.
     *
     * @param which    Für welchen Anlass.
     * @param consumer Übergabefunktion als UI-Consumer im Kontext der Activity.
     *
     * @return false = Execution pending due to context not available, true = Execution ist ran
     */
    public boolean addOrExecute(Occasion which, ChainableFuture.BiConsumer<ComponentActivity, ChainableFuture<Void>> consumer) {
        final ExecutionUnit entry = new ExecutionUnit(consumer);
        final ComponentActivity activity;
        // The check and the enqueue share the lock with enableExecution, so no unit can slip in
        // between its activity switch and its pool removal.
        synchronized(mPool) {
            if((activity = mActiveExecutors.get(which)) == null) {
                // Das soll noch nicht stattfinden - wir machen es später
                if( ! mPool.containsKey(which)) {
                    // Units use identity equality, so nothing is merged. Pending units run in
                    // HashSet iteration order, which is unspecified.
                    mPool.put(which, new HashSet<>());
                }
                Objects.requireNonNull(mPool.get(which)).add(entry);
                return false;
            }
        }
        // Runs outside the lock. complete() only schedules the work on the chain.
        entry.complete(which, activity, mUnitCompleter);
        return true;
    }

    /**
     * Nimmt, falls der aktive Kontext noch nicht abgearbeitet ist, die übergebene Funktion mit auf.
     * Anderenfalls wird sie direkt ausgeführt zzgl. der entsprechenden Reaktionen auf Completer.
     *
     * @param which      Für welchen Anlass.
     * @param completer  Completer als Abbild des aktuell in der Bearbeitung steckenden Handlers.
     * @param supplier   Supplier im Kontext der Activity.
     * @param pendingEvt Verbatium-Ereignis, weshalb pausiert.
     *
     * @return false = Execution pending due to context not available, true = Execution ist ran
     */
    @SuppressWarnings("TypeParameterHidesVisibleType")
    public <T> boolean addOrExecute(Occasion which, Graph.Completer<?> completer,
                             String pendingEvt,
                             ChainableFuture.BiSupplier<ComponentActivity, ChainableFuture<Void>, T> supplier) {
        // A reference is added on every call, whether the unit is queued or executed.
        completer.addRef();
        final ExecutionUnit entry = new ExecutionUnit(supplier, completer, pendingEvt);
        final ComponentActivity activity;
        synchronized(mPool) {
            if((activity = mActiveExecutors.get(which)) == null) {
                // Das soll noch nicht stattfinden - wir machen es später
                if( ! mPool.containsKey(which)) {
                    mPool.put(which, new HashSet<>());
                }
                Objects.requireNonNull(mPool.get(which)).add(entry);
                return false;
            }
        }
        entry.complete(which, activity, mUnitCompleter);
        return true;
    }

    /**
     * Lässt für den bezeichneten Anlass den Kontext zu.
     */
    public void enableExecution(Occasion which, ComponentActivity activity) {
        final Set<ExecutionUnit> units;
        synchronized(mPool) {
            // The activity is set and the pending units are taken in one step. Calls after this
            // point execute directly.
            mActiveExecutors.put(which, activity);
            units = mPool.remove(which);
        }
        // null when nothing was pending.
        if(units != null) for(ExecutionUnit unit : units) {
            unit.complete(which, activity, mUnitCompleter);
        }
    }

    /**
     * Beendet den bezeichneten Anlass, entfernt aber nicht die später nachzuholenden Ausführungen.
     */
    public void disableExecution(Occasion which) {
        synchronized(mPool) {
            // Queued units are kept. Units already chained still run with the old activity.
            mActiveExecutors.remove(which);
        }
    }

}
