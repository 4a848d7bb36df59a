package de.belmeza.yellowfleetapp.async.graph;

/**
 * Executable context types, for things to be executed concurrently.<br>
 * Executables of the same kind may share an executor context, to proceed the whole actions sequentially.<br>
 * The context types marked as 'pool' will instantiate each node separately, based on their associated pool instance.
*/
public enum ExecutableContextType
{
    /**
     * The processing of the event is immediate and synchronous.
     * The whole flow of the graph is thus also synchronous and shares the context of its source.
     */
    DIRECT,
    /**
     * The processing of the event has its own execution thread per group.
     */
    THREAD,
    /**
     * The processing of the event shares the main context.
     */
    MAIN,
    /**
     * The processing of the event uses an elastic thread pool.
     * Each executable node of graph is treated separately.
     */
    ELASTIC_POOL,
    /**
     * The processing of the event uses a thread pool of best-performance.
     * Each executable node of graph is treated separately.
     */
    PERFORMANCE_POOL,
}
