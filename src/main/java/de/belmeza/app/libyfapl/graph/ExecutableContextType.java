package de.belmeza.app.libyfapl.graph;

/**
 * DIRECT runs the task inline in the caller; every other constant hands it to another thread or
 * context.
 */
public enum ExecutableContextType {
    /**
     * Executes the graph node task directly in the current context.
     */
    DIRECT,

    // ------------------
    // Execution contexts
    // ------------------

    /**
     * Executes the graph node task in a thread.
     */
    THREAD,

    /**
     * Executes the graph node task in the main thread (main context).
     */
    MAIN,

    /**
     * Executes the task in a thread of an elastic thread pool.
     */
    ELASTIC_POOL,

    /**
     * Executes the task in a thread of a performance pool.
     */
    PERFORMANCE_POOL

}
