/*
 * Runs tasks one after another on a single dedicated thread that the constructor starts and that
 * loops forever over a deque. execute appends a task at the tail, while executePriority inserts it
 * at the head so that it runs as soon as the current task finishes. The nested Pool hands out one
 * executor per tag name and creates it on first use. Its Special enum chooses how that executor is
 * built: a plain QueuedExecutor, or an instance of a class named inside the tag.
 */
package de.belmeza.app.libyfapl;

import de.belmeza.lib.common.virtual.CoreUtils;
import de.belmeza.lib.common.virtual.IYfExecutor;
import de.belmeza.lib.common.virtual.fun.Producer;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingDeque;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingDeque;

/**
 * In the queued executor all tasks are collected in a queue and will be
 * executed one after the other. The thread which processes the queue is
 * created in the constructor of the object. The priority of this thread can
 * be passed with the constructor.
 *
 * <p> To add a task to the queue, the methods {@link #execute(Runnable)} or
 * {@link #executePriority(Runnable)} shall be used and the priority of the
 * thread shall be configured with the constructor.
 */
@SuppressWarnings("unused")
public class QueuedExecutor implements IYfExecutor {

    private final BlockingDeque<Runnable> mQueue;

    public QueuedExecutor(String pSafeLogTag, Producer<Integer> pThreadPriority) {
        super();

        mQueue = new LinkedBlockingDeque<>();

        // The priority producer is evaluated on the worker thread itself. Integer.MIN_VALUE keeps
        // the default priority, and a producer that throws, or a value outside the range Thread
        // accepts, is ignored.
        new Thread(() -> {
            try {
                var priority = pThreadPriority.make();
                if (priority != Integer.MIN_VALUE) {
                    Thread.currentThread().setPriority(priority);
                }
            } catch (Throwable ignore) {
            }
            while (true) {
                try {
                    // Catching here means that a failing task, or an interrupt while waiting in
                    // take, does not end the loop.
                    mQueue.take().run();
                } catch (Throwable ignore) {}
            }
        }, pSafeLogTag).start();
    }

    @Override
    public void execute(Runnable pRunnable) {
        // The deque is unbounded, so put does not block. A rejected element, such as null, is
        // silently dropped.
        try {mQueue.put(pRunnable);} catch (Exception ignore) {}
    }

    @Override
    public void executePriority(Runnable pRunnable) {
        // Tasks added this way run in reverse order of arrival: if A and then B are added here, B
        // runs before A.
        try {mQueue.putFirst(pRunnable);} catch (Exception ignore) {}
    }

    // =============================================================================================

    public enum Priority implements Producer<Integer> {
        /**
         * Sentinel that the worker thread recognises as a request to leave its priority unchanged.
         */
        IGNORE(Integer.MIN_VALUE),
        MIN(1),
        NORM(5),
        MAX(10);

        private final int mPrio;

        Priority(int pPriority) {
            mPrio = pPriority;
        }

        @Override
        public Integer make() throws Throwable {
            return mPrio;
        }
    }

    // =============================================================================================
    // Pool definition

    public static class Pool {
        private static final String SPECIAL_GROUP_PREFIX = "external.thread.clazz.";

        /**
         * A tag built this way makes Pool construct the named class instead of a QueuedExecutor,
         * for example "external.thread.clazz." followed by a fully qualified class name.
         */
        public static String createSpecialGroup(Class<?> pClazz) {
            return SPECIAL_GROUP_PREFIX+pClazz.getName();
        }

        private static Pool gInstance = null;
        public static synchronized Pool instance() {
            var lReturn = gInstance;
            if(lReturn == null)
                gInstance = lReturn = new Pool();
            return lReturn;
        }

        private final Map<String, Executor> mPool;
        private Pool() {
            super();
            mPool = new HashMap<>();
        }

        public Executor byName(String pSafeLogTag) {
            return byName(pSafeLogTag, Priority.IGNORE);
        }

        /**
         * The priority is used only when the executor for a tag is first created. A later call
         * with the same tag and a different priority receives the existing executor unchanged.
         */
        public Executor byName(String pSafeLogTag, final Producer<Integer> pThreadPriority) {
            synchronized (mPool) {
                Executor lReturn = mPool.get(pSafeLogTag);
                // If creation fails, a plain QueuedExecutor is returned and stored, so later
                // calls with this tag reuse it.
                if (lReturn == null)
                    try {
                        mPool.put(pSafeLogTag, lReturn = Special.createIf(pSafeLogTag, pThreadPriority));
                    } catch (Exception ex) {
                        mPool.put(pSafeLogTag, lReturn = new QueuedExecutor(pSafeLogTag, pThreadPriority));
                    }
                return lReturn;
            }
        }

        public enum Special {
            GENERAL("", QueuedExecutor.class),
            EXTERNAL_THREAD(SPECIAL_GROUP_PREFIX, null);

            private final String mPrefix;
            private final Class<? extends Executor> mCreator;
            Special(String pPrefix, Class<? extends Executor> pCreator) {
                mPrefix = pPrefix;
                mCreator = pCreator;
            }

            /**
             * GENERAL has an empty prefix, so the loop skips it and it serves only as the default.
             * A tag that contains the external prefix anywhere selects the class named by the text
             * after the first occurrence of that prefix. A failing class lookup or constructor
             * call throws, and byName handles that. Otherwise the creator class is built through
             * its (String, Producer) constructor.
             */
            private static Executor createIf(String pSafeLogTag, Producer<Integer> pThreadPrio) throws Exception {
                Special lSpec = GENERAL;
                Class<? extends Executor> clz = GENERAL.mCreator;
                for (var s : values()) {
                    if (!s.mPrefix.isEmpty() && pSafeLogTag.contains(s.mPrefix)) {
                        lSpec = s;
                        clz = s.mCreator;
                        if (clz == null)
                            //noinspection unchecked
                            clz = (Class<? extends Executor>) Class.forName(
                                    pSafeLogTag.substring(pSafeLogTag.indexOf(lSpec.mPrefix) + lSpec.mPrefix.length()));
                        break;
                    }
                }
                if (lSpec == EXTERNAL_THREAD)
                    return CoreUtils.constructSuperInstance(clz, Executor.class);
                else
                    return clz.getConstructor(String.class, Producer.class).newInstance(pSafeLogTag, pThreadPrio);
            }
        }
    }
}
