package de.belmeza.yellowfleetapp.async.graph;

import org.jetbrains.annotations.NotNull;

/**
 * Realizes a handler, able to subscribe for specific subclass of an event.
 *
 * @param <T>
 * 'Self' type, returned when entering these handler from a higher construct.<br>
 * Can be null, for example as result of adding child graph.<br>
 * Return type does not have to correspond to the action!
 *
*/
public abstract class IEventHandler<T>
{
    // ~ interface

    /**
     * Called when the given event occurs.
     * It is important that the implementation leave the state of each desired flow clear.
     *
     * @param completer
     * The completer instance, to which each potential next chain-call has to be get supplied in order to propagate the processing accordingly to the nearest call-hierarchy
     * @param id
     * The event setup up to existing entry
     * @param src
     * Any required argument
     * @return
     * Immediate result of handling processing
     * @throws Throwable
     * Any error, which completes the completer exceptionally
     */
    public abstract T onEventProcessing(@NotNull Graph.Completer<?> completer, String id, Object src) throws Throwable;

    // ~ protected interface

    /**
     * Adds the given event under the given id to the graph's call stack.<br>
     * The state of propagation must be read from the completers future!<br>
     * The completer represents the position (the hierarchy) in the graph where the handler is located.<br>
     * Example:
     * <pre>{@code
     *    event {id="Event.B.1" node="my.package.Handler1" context="DIRECT"}
     *
     *    public class Handler1 extends IEventHandler<String>
     *    {
     *        public String onEventProcessing(Completer<?> completer, String id, Object src) throws Throwable
     *        {
     *             ...
     *             // .. now advance
     *             propagate(completer, "Event.B.1.1", "Data");
     *             return null;
     *        }
     *    }
     *
     *    event {id="Event.B.1.1" node="my.package.Handler2" context="DIRECT"}
     * }</pre>
     *
     * @param src
     * Any argument to processed
     * @param id
     * Identifies the event to be processed
     * @param completer
     * The completer instance, to which each potential next chain-call has to be get supplied in order to propagate the processing accordingly to the nearest call-hierarchy
     */
    protected void propagate(@NotNull Graph.Completer<?> completer, String id, Object src) throws Throwable
    {
        // This always goes through the singleton returned by Graph.instance(). If called after
        // onEventProcessing has returned, the completer may already be done; then the reference is
        // not added and the propagated handler is skipped.
        Graph.instance().propagate(completer, id, src);
    }

    /**
     * By this call the actual processing can define the result which has to be returned by the very first event entry in the graph.<br>
     * The result is temporary and will be used as soon as the completer completes. Without it
     * the value returned by the last completing handler is used.<br>
     * There is no further correction to be dealt with, here i.e. the first result to be attached applies to the entire graph!
     *
     * @param tComplete
     * Value for {@code this} instance.
     * @param completer
     * The completer instance, to which the result has to be attached
     *
     */
    protected void setClearResult(@NotNull Graph.Completer<?> completer, T tComplete)
    {
        // Only the first non-null value counts for the whole graph, and null has no effect. A
        // value that does not match the class given to start makes the future complete with null.
        completer.setClearResult(tComplete);
    }
}
