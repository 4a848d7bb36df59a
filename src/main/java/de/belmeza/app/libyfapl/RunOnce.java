/*
 * Lets an action run at most once across threads. The first run call atomically takes the stored
 * Executable and clears the slot, and every later call finds null and returns false. The
 * no-argument constructor stores an action that throws IllegalStateException, so the object serves
 * as a one-time gate for run(Executable), where the argument runs in place of the stored action.
 */
package de.belmeza.app.libyfapl;

import de.belmeza.lib.common.virtual.fun.Executable;

import java.util.concurrent.atomic.AtomicReference;

@SuppressWarnings("unused")
public class RunOnce {

    private final AtomicReference<Executable> mRunnable;

    public RunOnce() {
        mRunnable = new AtomicReference<>(() -> {throw new IllegalStateException("Mutual exclusive function call.");});
    }

    @SuppressWarnings("unused")
    public RunOnce(Executable pRunnable) {
        mRunnable = new AtomicReference<>(pRunnable);
    }

    @SuppressWarnings("UnusedReturnValue")
    public boolean run() throws Throwable {
        var r = mRunnable.getAndSet(null);
        if(r != null)
            r.run();
        return r != null;
    }

    /**
     * The slot is already cleared before the action runs, so an action that throws still counts as
     * used, and later calls return false.
     */
    public boolean runSafe() {
        try {
            return run();
        } catch (Throwable ignore) {
            return false;
        }
    }

    @SuppressWarnings("UnusedReturnValue")
    public boolean run(Executable pExecutable) throws Throwable {
        var r = mRunnable.getAndSet(null);
        if(r != null)
            pExecutable.run();
        return r != null;
    }

    @SuppressWarnings("unused")
    public boolean runSafe(Executable pExecutable) {
        try {
            return run(pExecutable);
        } catch (Throwable ignore) {
            return false;
        }
    }
}
