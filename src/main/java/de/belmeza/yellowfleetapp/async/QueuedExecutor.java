package de.belmeza.yellowfleetapp.async;

import de.belmeza.api.ApiExecutor;

import org.jetbrains.annotations.NotNull;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingDeque;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingDeque;

/**
 * Executor implementation based on a <b>half blocking queue</b>. Calls to method {@link #executePriority(Runnable)} are put at the head of the queue.<br>
 * <p>
 * <b>Attention:</b><br>
 * The priority of each thread is a hint only, maybe the thread will not notice any changes.
 */
public class QueuedExecutor implements YfExecutor
{
    /**
     * Implements the 'Singleton Pattern', designed to create and hold a named pool of queued executors.
     */
    public static class Pool
    {
        /**
         * Returns all special configurations of pools.
         */
        public enum Special
        {
            /**
             * The empty prefix is never matched in createIf, so GENERAL serves only as the
             * fallback class when no other prefix is found in a name.
             */
            GENERAL ("", QueuedExecutor.class),
            /**
             * Names containing ".API.pool." anywhere create an ApiExecutor. That class needs a
             * public constructor taking (String, Producer); without it, createIf throws and byName
             * falls back to a plain QueuedExecutor.
             */
            API     (".API.pool.", ApiExecutor.class);

            // ~ private members

            /**
             * Designates the pool name to extract the context.
             */
            private final String             mPrefix;
            /**
             * Designates the class to be instantiated.
             */
            private final Class<? extends Executor> mCreator;

            /**
             * Ctor
             */
            Special(@NotNull String prefix, @NotNull Class<? extends Executor> creator)
            {
                mPrefix  = prefix;
                mCreator = creator;
            }

            /**
             * Returns the pool name customized for this type.
             *
             * @param src
             * A character sequence to be embedded wherever it's possible.
             * @return
             * The pool name, compatible with this type of special pool.
             */
            public String poolName(@NotNull String src)
            {
               // For example, API.poolName("X") gives ".API.pool.X", while GENERAL returns the
               // source unchanged.
               return mPrefix + src;
            }

            // ~ static helper

            /**
             * Returns a new instance that implements the {@link java.util.concurrent.Executor Executor} interface.
             *
             * @param name
             * The name of the pool to return
             * @return
             * Something that is passed as the object to the new pool
             */
            @NotNull
            private static Executor createIf(@NotNull String name, final ChainableFuture.@NotNull Producer<Integer> priority) throws Exception
            {
                Class<? extends Executor> creator = null;
                // .. determine type
                for ( Special sp : Special.values() )
                {
                    // The loop does not break, so if several prefixes occur in one name, the last
                    // matching constant wins.
                    if ( !sp.mPrefix.isEmpty() && name.contains(sp.mPrefix) )
                        creator = sp.mCreator;
                }
                // .. make the instance
                return (creator == null ? GENERAL.mCreator : creator)
                        .getConstructor(new Class[] { String.class, ChainableFuture.Producer.class })
                        .newInstance(new Object[] { name, priority });
            }
        }

        // ~ statics and members

        /**
         * Map of named thread instances
         */
        private final Map<String, Executor> mPool = new HashMap<>();
        /**
         * Provides the singleton instance
         */
        private static Pool gInstance;

        /**
         * Provides the common global instance.
         *
         * @return the one and only pool
         */
        public synchronized static Pool instance()
        {
            // .. check external
            if ( gInstance == null )
                gInstance = new Pool();
            // .. all done
            return gInstance;
        }

        // ~ ctor

        /**
         * Private constructor that prevents external instantiation.
         */
        private Pool() { }

        // ~ public members

        /**
         * Returns a new/existing instance implements the {@link java.util.concurrent.Executor Executor} interface.
         *
         * @param name
         * The name of the pool to return
         * @return
         * Something that is passed as the object to the new pool
         */
        @NotNull
        public Executor byName(@NotNull String name)
        {
            return byName(name, Priority.IGNORE);
        }

        /**
         * Returns a new/existing instance implements the {@link java.util.concurrent.Executor Executor} interface.
         *
         * @param name
         * The name of the pool to return
         * @param priority
         * Defines the priority of the newly created new thread. The priority is ignored if the return value is an existing instance.
         * @return
         * Result depends to given <em>priority</em>
         */
        @NotNull
        public Executor byName(@NotNull String name, final ChainableFuture.@NotNull Producer<Integer> priority)
        {
            // Creation happens under the map lock so that each name gets exactly one executor.
            // Every executor owns a thread that never ends, so duplicates would keep extra threads
            // running.
            synchronized (mPool)
            {
                Executor result = mPool.get(name);
                if ( result == null )
                {
                    try
                    {
                        result = Special.createIf(name, priority);
                        mPool.put(name, result);
                    }
                    catch (Exception e)
                    {
                        // This fallback is put into the map too, so later calls with the same
                        // name reuse it instead of building another executor with another thread.
                        result = new QueuedExecutor(name, priority);
                        mPool.put(name, result);
                    }
                }
                return result;
            }
        }
    }

    // ~ public types

    /**
     * Values for {@literal java.lang.Thread.setPriority}. The value {@link #IGNORE} is treated special to step over the priority setup. 
     */
    public enum Priority implements ChainableFuture.Producer<Integer>
    {
        /**
         * The constructor checks Integer.MIN_VALUE as the marker for skipping setPriority.
         */
        IGNORE  (Integer.MIN_VALUE),    // keep this in priority['Idx' == 0] !!
        MIN     (Thread.MIN_PRIORITY),
        NORM    (Thread.NORM_PRIORITY),
        MAX     (Thread.MAX_PRIORITY);

        /**
         * The value is in fact the native Java thread priority, an underlying JVM implementation may interpret or ignore it.
         */
        private final int mPrio;

        /**
         * Ctor
         */
        Priority(int value) { mPrio = value; }

        // ~ Producer<Integer>

        /**
         * Returns the thread priority value
         */
        @Override
        public Integer make() throws Throwable
        {
            return mPrio;
        }
    }

    // ~ privates

    /**
     * Holds all tasks still to be executed.
     */
    private final BlockingDeque<Runnable> mQueue = new LinkedBlockingDeque<>();

    // ~ ctor

    /**
     * Ctor
     *
     * @param name
     * Name of the thread instance
     * @param priority
     * Priority of the delivered thread
     */
    public QueuedExecutor(@NotNull String name, final ChainableFuture.@NotNull Producer<Integer> priority)
    {
        // The worker thread loops forever and is never stopped. Each executor therefore keeps its
        // thread alive for the life of the process.
        new Thread( () ->
                    {
                        try
                        {
                            // .. special case
                            Integer prio = priority.make();
                            // A value outside Thread.MIN_PRIORITY..MAX_PRIORITY makes setPriority
                            // throw. The exception is swallowed below, and the thread keeps its
                            // default priority.
                            if ( prio != Integer.MIN_VALUE )
                                Thread.currentThread().setPriority(prio);
                        }
                        // .. evaluated exception
                        catch (Throwable ignored) { }
                        // .. endless run
                        for ( ; ; )
                        {
                            try
                            {
                                // take() blocks while the queue is empty. Any Throwable from a
                                // task, including an interrupt, is swallowed so that later tasks
                                // still run.
                                mQueue.take().run();
                            }
                            // .. evaluated exception
                            catch (Throwable ignored) { }
                        }
                    },
                    name)
        .start();
    }

    // ~ Executor

    /**
     * Inserts the given task via {@link LinkedBlockingDeque#put(Object)} into the backing queue.<br>
     * All errors like an exception caused by {@link LinkedBlockingDeque} are ignored.
     *
     * @param r
     * Task to run (execute) when its turn comes
     */
    @Override
    public void execute(@NotNull Runnable r)
    {
        try
        {
            // The deque is unbounded, so put does not block. A null task throws
            // NullPointerException, which is swallowed, and the task is silently dropped.
            mQueue.put(r);
        }
        // .. advance to next piece
        catch (Exception ignored) { }
    }

    // ~ chainable execution support

    /**
     * Inserts the given task via {@link LinkedBlockingDeque#putFirst(Object)} into the backing queue.<br>
     * All errors like an exception caused by {@link LinkedBlockingDeque} are ignored.
     *
     * @param r
     * Task to run (execute) ahead of all queued tasks
     */
    @Override
    public void executePriority(@NotNull Runnable r)
    {
        try
        {
            // Priority tasks go to the head one by one, so they run in reverse order: submitting A
            // and then B runs B before A, and both run before normal tasks.
            mQueue.putFirst(r);
        }
        // .. advance to next piece
        catch (Exception ignored) { }
    }
}
